/*
 * Lists chat conversations and sends the user either to one conversation or to a contact picker
 * for a new message. It works through shared static state: SoftPhoneApplication.bChatActive and
 * bChatStart record whether the screen exists and is started, and SoftphoneDialog.bLoadChat marks
 * a pending chat load. SoftphoneDialog.chatsem guards the read of chatMsgs in onDialogClick and
 * its clearing in onDestroy. When no messages are loaded, onCreate shows a progress bar. A later
 * intent through onNewIntent rebuilds the list from DialogsFixtures.getDialogs() and hides the
 * bar. Opening a conversation passes its device names on as the devNames extra.
 */
package com.elronix.softphonelib;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tz.co.hosannahighertech.messagekit.sample.common.data.fixtures.DialogsFixtures;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Dialog;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.DemoDialogsActivity;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.StyledMessagesActivity;

import dialog.SoftphoneDialog;

import java.util.Date;

import tz.co.hosannahighertech.messagekit.dialogs.DialogsList;
import tz.co.hosannahighertech.messagekit.dialogs.DialogsListAdapter;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

public class ChatActivity extends DemoDialogsActivity
        implements DateFormatter.Formatter, View.OnClickListener {

    /**
     * List view bound to the inherited dialogsAdapter in initAdapter.
     */
    private DialogsList dialogsList;
    private static final String TAG = "ChatActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that onStart and onNewIntent treat the screen as live; onDestroy clears it.
        SoftPhoneApplication.bChatActive = true;
        Log.e(TAG,"onCreate");
        setContentView(R.layout.activity_styled_dialogs);
        // Cancels the chat notification under NOTIFICATION_CHAT_ID, but only when the shared
        // manager exists.
        if(SoftphoneDialog.mNotificationManager != null) {
            SoftphoneDialog.mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_CHAT_ID);
        }

        TextView tempt = (TextView) findViewById(R.id.dialogsName);
        if(tempt != null)
            tempt.setText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_app_name) + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.chatOption));

        // A null or empty message list means no chats are loaded yet. The progress bar is shown
        // and bLoadChat is set, which blocks the new-message button in onClick while it stays
        // true. Both steps happen only if the layout has the bar.
        if((SoftPhoneApplication.chatMsgs == null) || (SoftPhoneApplication.chatMsgs != null
                && SoftPhoneApplication.chatMsgs.isEmpty())) {
            ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBarDlg);
            if (progBar != null) {
                progBar.setVisibility(View.VISIBLE);
                SoftphoneDialog.bLoadChat = true;
            }
        }

        dialogsList = (DialogsList) findViewById(R.id.dialogsList);
        initAdapter();

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG,"onStart "+ SoftPhoneApplication.bChatActive);

        // On every start of a live screen, all items are replaced with a fresh set from
        // DialogsFixtures.getDialogs().
        if (SoftPhoneApplication.bChatActive) {
            dialogsList = (DialogsList) findViewById(R.id.dialogsList);
            dialogsAdapter.clear();
            dialogsAdapter.setItems(DialogsFixtures.getDialogs());
        }

        SoftPhoneApplication.bChatStart = true;
        Button vwbut = (Button) findViewById(R.id.newmsg1);
        if(vwbut != null) {
            vwbut.setOnClickListener(this);
        }

        // A pending sNewDevs value opens that conversation at once. It is cleared before the
        // start, so the next onStart does not open it again.
        if(SoftPhoneApplication.sNewDevs != null) {
            Log.e(TAG,"New thread "+SoftPhoneApplication.sNewDevs);
            Intent intent = new Intent(this, StyledMessagesActivity.class);
            intent.putExtra("devNames", SoftPhoneApplication.sNewDevs);
            SoftPhoneApplication.sNewDevs = null;

            startActivity(intent);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
        SoftPhoneApplication.bChatStart = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");

        // Teardown order: mark the screen inactive, release the tone generator, then under chatsem
        // empty chatMsgs and reset sLoadDevs and bLoadChat. The next onCreate then finds an empty
        // list and shows the progress bar. If acquire is interrupted, nothing is cleared and only
        // a log line is written.
        SoftPhoneApplication.bChatActive = false;
        if(SoftphoneDialog.mToneGen != null) {
            SoftphoneDialog.mToneGen.release();
            SoftphoneDialog.mToneGen = null;
        }

        try {
            SoftphoneDialog.chatsem.acquire();
            SoftPhoneApplication.chatMsgs.clear();
            SoftphoneDialog.sLoadDevs = null;
            SoftphoneDialog.bLoadChat = true;
            SoftphoneDialog.chatsem.release();
        } catch (InterruptedException e) {
            Log.e(TAG,"Chat exception");
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back always finishes this screen and consumes the key; other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * This activity serves as the click, long-click and date-format handler; dialogsAdapter and
     * imageLoader come from the parent class.
     */
    private void initAdapter() {
        dialogsAdapter = new DialogsListAdapter<>(imageLoader);

        dialogsAdapter.setOnDialogClickListener(this);
        dialogsAdapter.setOnDialogLongClickListener(this);
        dialogsAdapter.setDatesFormatter(this);
        dialogsList.setAdapter(dialogsAdapter);
    }

    @Override
    public void onClick(View v) {

        // Opens the contact picker only when no chat load is pending.
        if(SoftphoneDialog.bLoadChat != true) {
            startActivity(new Intent(this, ActivityStyledContacts.class));
        }

    }

    @Override
    public void onDialogClick(Dialog dialog) {
        Intent sendMsg = null;
        ChatMsg msgRec;

        // The dialog ID is parsed as an index into chatMsgs, so ID "2" selects chatMsgs.get(2).
        // The lookup and the writes to sLoadDevs and bLoadChat happen while chatsem is held.
        try {
            SoftphoneDialog.chatsem.acquire();
            msgRec = SoftPhoneApplication.chatMsgs.get(Integer.parseInt(dialog.getId()));
            Log.e(TAG, "Select Msg  " + msgRec.getToAllDevs() );
            sendMsg = new Intent(this, StyledMessagesActivity.class);
            sendMsg.putExtra("devNames", msgRec.getToAllDevs());
            SoftphoneDialog.sLoadDevs = msgRec.getToAllDevs();
            SoftphoneDialog.bLoadChat = true;
            SoftphoneDialog.chatsem.release();

        } catch (InterruptedException e) {
            Log.e(TAG,"Chat exception");
        }
        startActivity(sendMsg);

    }

    /**
     * Picks the date text by age: a time for today, the yesterday string, day and month within the
     * current year, and otherwise day, month and year. For example, a date from an earlier year
     * uses STRING_DAY_MONTH_YEAR.
     */
    @Override
    public String format(Date date) {
        String rres = null;
        if (DateFormatter.isToday(date)) {
            rres = DateFormatter.format(date, DateFormatter.Template.TIME);
        } else if (DateFormatter.isYesterday(date)) {
            rres = getString(R.string.yesterday_msg);
        } else if (DateFormatter.isCurrentYear(date)) {
            rres = DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH);
        } else {
            rres = DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
        return rres;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only a live screen reacts. An empty list just hides the progress bar. Otherwise the
        // items are rebuilt and, if a tone generator exists, two tones of 80 ms each are started
        // before the bar is hidden.
        if (SoftPhoneApplication.bChatActive) {

            Log.e(TAG, "Update dlg " + SoftPhoneApplication.bChatActive);
            if ((SoftPhoneApplication.chatMsgs == null) || (SoftPhoneApplication.chatMsgs != null
                    && SoftPhoneApplication.chatMsgs.isEmpty())) {
                ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBarDlg);
                if (progBar != null) {
                    progBar.setVisibility(View.GONE);

                }
            } else {
                dialogsAdapter.clear();
                dialogsAdapter.setItems(DialogsFixtures.getDialogs());
                if(SoftphoneDialog.mToneGen != null) {
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK,80);
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE,80);
                }

                ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBarDlg);
                if (progBar != null) {
                    progBar.setVisibility(View.GONE);
                }
            }
        }
    }

}
