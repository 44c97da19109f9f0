/*
 * Shows one chat conversation, identified by devNames, from the shared
 * SoftPhoneApplication.chatMsgs list, and lets the user send, delete and signal typing. Work on
 * chatMsgs is done while holding SoftphoneDialog.chatsem. Each change to the chat data or to the
 * typing state sets SoftphoneDialog.bSendChat. onCreate marks the messages through setMsgTick and
 * setReadState and builds the adapter, and onStart reloads the list and sets the title.
 * onNewIntent either shows a remote typing notice or reloads the list. The flags bMsgActive (set
 * in onCreate, cleared in onDestroy) and bMsgStart (set in onStart, cleared in onStop) record
 * whether the screen exists and whether it is started.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elronix.softphonelib.SoftPhoneApplication;
import com.pocketitel.phone.R;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.fixtures.MessagesFixtures;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Message;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.DemoMessagesActivity;

import dialog.SoftphoneDialog;

import java.util.ArrayList;
import java.util.Date;

import tz.co.hosannahighertech.messagekit.messages.MessageInput;
import tz.co.hosannahighertech.messagekit.messages.MessagesList;
import tz.co.hosannahighertech.messagekit.messages.MessagesListAdapter;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

public class StyledMessagesActivity extends DemoMessagesActivity
        implements MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessageInput.TypingListener,
        DateFormatter.Formatter {

    private static final String TAG = "StyleMsgsActivity";

    private MessagesList messagesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean sendChat = false;
        int i;
        SoftPhoneApplication.bMsgActive = true;
        Log.e(TAG, "onCreate");
        // devNames names the conversation. It is the key passed to setMsgTick, setReadState,
        // MessagesFixtures and the typing string.
        devNames = getIntent().getStringExtra("devNames");
        if (SoftPhoneApplication.chatMsgs == null) {
            Log.e(TAG, "CHAT is NULL");
            finish();
        } else {
            try {
                // Each message is ticked for devNames. A message whose setReadState returns true
                // is also marked with setWrite("1"), and sendChat records that at least one
                // message changed.
                SoftphoneDialog.chatsem.acquire();
                for (i = 0; i < SoftPhoneApplication.chatMsgs.size(); i++) {
                    SoftPhoneApplication.chatMsgs.get(i).setMsgTick(true, devNames);
                    if (SoftPhoneApplication.chatMsgs.get(i).setReadState(SoftPhoneApplication.sMyName, devNames, "1")) {
                        SoftPhoneApplication.chatMsgs.get(i).setWrite("1");
                        sendChat = true;
                    }
                }
                SoftphoneDialog.chatsem.release();
            } catch (InterruptedException e) {
                Log.e(TAG, "Chat exception");
            }
            // The layout is set only when chatMsgs exists. When it is null the activity finishes
            // without building any views.
            setContentView(R.layout.activity_styled_messages);

            this.messagesList = (MessagesList) findViewById(R.id.messagesList);
            initAdapter();

            MessageInput input = (MessageInput) findViewById(R.id.input);
            input.setInputListener(this);
            input.setAttachmentsListener(this);
            input.setTypingListener(this);

            // The shared flag is raised once, after the loop, however many messages changed.
            if (sendChat)
                SoftphoneDialog.bSendChat = true;

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean sendChat = false;
        int i;
        String tNames = null;
        Log.e(TAG, "onStart " + SoftPhoneApplication.bMsgActive + " " + devNames);
        // onCreate sets bMsgActive, so the first onStart reloads the list. When the flag is false,
        // onStart only sets it again and leaves the list as it is.
        if (SoftPhoneApplication.bMsgActive) {
            messagesAdapter.clear();
            try {
                SoftphoneDialog.chatsem.acquire();
                for (i = 0; i < SoftPhoneApplication.chatMsgs.size(); i++) {
                    // The loop does not break, so the last message sent to exactly devNames gives
                    // the title names.
                    if (SoftPhoneApplication.chatMsgs.get(i).getToAllDevs().equals(devNames)) {
                        tNames = SoftPhoneApplication.chatMsgs.get(i).buildToAllNames();
                    }
                }
                // With no matching message, the names picked for a new chat are used once, and
                // sNewNames is then set to null.
                if (tNames == null) {
                    tNames = SoftPhoneApplication.sNewNames;
                    SoftPhoneApplication.sNewNames = null;
                }
                for (i = 0; i < SoftPhoneApplication.chatMsgs.size(); i++) {
                    SoftPhoneApplication.chatMsgs.get(i).setMsgTick(true, devNames);
                    if (SoftPhoneApplication.chatMsgs.get(i).setReadState(SoftPhoneApplication.sMyName, devNames, "1")) {
                        SoftPhoneApplication.chatMsgs.get(i).setWrite("1");
                        sendChat = true;
                    }
                }
                SoftphoneDialog.chatsem.release();
            } catch (InterruptedException e) {
                Log.e(TAG, "Chat exception");
            }
            // The adapter was cleared above, so a null result leaves the conversation empty.
            ArrayList<Message> msgs = MessagesFixtures.getMessages(devNames);
            if (msgs != null) {
                messagesAdapter.addToEnd(msgs, false);
            }

            if (sendChat)
                SoftphoneDialog.bSendChat = true;


        } else
            SoftPhoneApplication.bMsgActive = true;
        SoftPhoneApplication.bMsgStart = true;
        if (tNames != null) {
            // Titles longer than 90 characters are cut to 90 and end with "...", so 100 characters
            // become 93.
            if (tNames.length() > 90) {
                tNames = tNames.substring(0, 90).concat("...");
            }
            TextView myTextView = (TextView) findViewById(R.id.msgName);
            if (myTextView != null) {
                myTextView.setText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_app_name)
                        + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.chatOption)
                        + "\n" + tNames);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
        SoftPhoneApplication.bMsgStart = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        SoftPhoneApplication.bMsgActive = false;
        // Clearing bMsgActive means a later onNewIntent on a finished instance skips the reload.
        SoftphoneDialog.sLoadDevs = null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    private void initAdapter() {
        messagesAdapter =
                new MessagesListAdapter<>("0", imageLoader);
        messagesAdapter.enableSelectionMode(this);
        messagesAdapter.setLoadMoreListener(this);
        messagesAdapter.setDateHeadersFormatter(this);
        messagesList.setAdapter(messagesAdapter);

    }

    @Override
    public boolean onSubmit(CharSequence input) {
        Message message = MessagesFixtures.getTextMessage(devNames, input.toString());
        // A null message returns false, so nothing is added and no flag or tone is set.
        if (message == null)
            return false;
        messagesAdapter.addToStart(
                message, true);
        SoftphoneDialog.bSendChat = true;
        if (SoftphoneDialog.mToneGen != null) {
            SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 80);
            SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE, 80);
        }
        return true;

    }

    @Override
    public void onAddAttachments() {
        Log.e(TAG, "onAddAttachments");
    }

    @Override
    public void onStartTyping() {
        // typingDevs holds "1" or "0" followed by devNames, so devNames "D_3D_12" gives
        // "1D_3D_12". Start only fires while typingDevs is null, and the reload path in
        // onNewIntent sets it back to null.
        if (SoftPhoneApplication.typingDevs == null) {
            SoftPhoneApplication.typingDevs = "1" + devNames;
            SoftphoneDialog.bSendChat = true;
        }
    }

    @Override
    public void onStopTyping() {
        // Stop is written when nothing is pending or the pending value concerns this conversation,
        // and it replaces the value with "0" plus devNames.
        if (SoftPhoneApplication.typingDevs == null || SoftPhoneApplication.typingDevs.contains(devNames)) {
            SoftPhoneApplication.typingDevs = "0" + devNames;
            SoftphoneDialog.bSendChat = true;
        }
    }

    @Override
    public String format(Date date) {
        // Date headers show the today or yesterday string, and any other date uses the
        // day-month-year template.
        if (DateFormatter.isToday(date)) {
            return getString(R.string.today_msg);
        } else if (DateFormatter.isYesterday(date)) {
            return getString(R.string.yesterday_msg);
        } else {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bb;
        int j;
        bb = intent.getExtras();
        if (bb != null) {
            if (bb.containsKey("sDev")) {
                String tDev = intent.getStringExtra("sDev");
                // A typing notice is shown only for this conversation and only while no local
                // typing state is pending. Otherwise control falls through to the reload below.
                if (tDev.equals(devNames) && SoftPhoneApplication.typingDevs == null) {
                    String tName = intent.getStringExtra("sName");
                    String tText = intent.getStringExtra("sText");
                    if (tText.length() > 1) {
                        Message message = MessagesFixtures.getTypingMessage(tDev, tName, tText);
                        if (message == null)
                            return;
                        // The entry with id "-1" is deleted before the new notice is added at the
                        // top. Text of zero or one character only deletes it.
                        messagesAdapter.deleteById("-1");
                        messagesAdapter.addToStart(
                                message, true);
                    } else {
                        messagesAdapter.deleteById("-1");
                    }
                    return;
                }
            }
        }

        if (SoftPhoneApplication.bMsgActive) {
            boolean sendChat = false;
            // A reload clears the typing state, so onStartTyping can fire again.
            SoftPhoneApplication.typingDevs = null;
            messagesAdapter.clear();
            try {
                SoftphoneDialog.chatsem.acquire();
                for (j = 0; j < SoftPhoneApplication.chatMsgs.size(); j++) {
                    SoftPhoneApplication.chatMsgs.get(j).setMsgTick(true, devNames);
                    if (SoftPhoneApplication.chatMsgs.get(j).setReadState(SoftPhoneApplication.sMyName, devNames, "1")) {
                        SoftPhoneApplication.chatMsgs.get(j).setWrite("1");
                        sendChat = true;
                    }
                }
                SoftphoneDialog.chatsem.release();
            } catch (InterruptedException e) {
                Log.e(TAG, "Chat exception");
            }
            ArrayList<Message> msgs = MessagesFixtures.getMessages(devNames);
            if (msgs != null) {
                messagesAdapter.addToEnd(msgs, false);
            }
            if (sendChat) {
                SoftphoneDialog.bSendChat = true;
                if (SoftphoneDialog.mToneGen != null) {
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 80);
                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE, 80);
                }
            }
        }
    }

    @Override
    public void onSelectionChanged(int count) {
        Button btn;
        btn = (Button) findViewById(R.id.delmsg1);
        if (btn == null)
            return;
        // The delete button shows only while at least one message is selected. Its listener is set
        // again each time the selection grows.
        if (count == 0) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this::onClick);
        }


    }

    public void onClick(View view) {
        ArrayList<Message> msgs = messagesAdapter.getSelectedMessages();
        for (int i = 0; i < msgs.size(); i++) {
            // Message ids must be numeric text, because parseInt throws otherwise. The semaphore
            // is taken once for each selected message, and setWrite("2") goes to the first chat
            // message with the same id.
            int idm = Integer.parseInt(msgs.get(i).getId());
            try {
                SoftphoneDialog.chatsem.acquire();
                for (int j = 0; j < SoftPhoneApplication.chatMsgs.size(); j++) {
                    if (SoftPhoneApplication.chatMsgs.get(j).getMsgId() == idm) {
                        SoftPhoneApplication.chatMsgs.get(j).setWrite("2");
                        break;
                    }
                }
                SoftphoneDialog.chatsem.release();
            } catch (InterruptedException e) {
                Log.e(TAG, "Chat exception");
            }
        }
        // The shared chat entries are marked first, then the selected messages are removed from
        // the adapter.
        SoftphoneDialog.bSendChat = true;
        messagesAdapter.deleteSelectedMessages();
    }
}
