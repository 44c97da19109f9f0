/*
 * Runs the softphone's background service: onCreate builds the SoftphoneDialog and shares it with
 * the application and the activity, then listens for audio device changes and restarts the stream
 * when the Bluetooth SCO devices change. onStartCommand does its setup once per instance: it calls
 * autoConnect, creates the notification channels on API 26 and later, and clears any registration
 * notification. The private display methods post, update or cancel the registration, voicemail,
 * missed-call and chat notifications, and the public change methods call them. The last posted
 * counts and the registration notification are static, so they outlive a single service instance.
 */
package com.elronix.softphonelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dialog.SoftphoneDialog;

/**
 * Started but never bound, since onBind returns null; the dialog receives this instance through
 * passSoftphone1 in onCreate.
 */
public class SoftPhoneService extends Service {

    private static final String TAG = "SoftPhoneService";
    /**
     * Fetched in onCreate and again on every onStartCommand; displayNotification fetches it again
     * if it is still null.
     */
    private NotificationManager mNotificationManagerS;
    private AudioManager mAudioManagerS;
    /** Registered in onCreate, unregistered in onDestroy. */
    private AudioDeviceCallback mAudioDeviceCallback = null;
    /**
     * Each notification builder is kept between calls so later count changes reuse it; null means
     * that notification is not shown, and the next nonzero count then builds a new builder and
     * attaches its PendingIntent.
     */
    private NotificationCompat.Builder mVMBuilder = null;
    private NotificationCompat.Builder mMCBuilder = null;
    private NotificationCompat.Builder mLEDBuilder = null;
    private NotificationCompat.Builder mChatBuilder = null;
    /**
     * Last count posted for each kind; a call with the same count does nothing. These are static,
     * so they persist across service instances while the process lives, unlike the builders.
     */
    private static long VMVoiceMails = 0;
    private static long MCMissedCalls = 0;
    private static long ChatCalls = 0;
    /**
     * Non-null while the no-wifi or no-registration notification is posted. Cases 1 and 2 of
     * displayNotification post only when this is null, so switching from 1 to 2 needs a call with
     * 0 first, otherwise the first notification stays.
     */
    private static Notification connectedNotification = null;
    SoftphoneDialog softphoneServiceDialog = null;
    /**
     * Guards the one-time setup in onStartCommand against repeated start requests; onDestroy
     * resets it.
     */
    private boolean bServiceStarted = false;
    /**
     * Implemented in native code, not in Java.
     */
    public native int pauseStreams();

    public SoftPhoneService() {
    }

    /**
     * Wiring the dialog both ways must come first: onStartCommand and onDestroy call softphoneServiceDialog
     * without a null check.
     */
    public void onCreate() {
        Context cxt = getApplicationContext();
        // Uses the application context rather than the service, so the dialog does not hold the
        // service as its context.
        softphoneServiceDialog = new SoftphoneDialog(cxt);  /* set softphone/dialog */
        SoftPhoneApplication.getAppContext().setDialog(softphoneServiceDialog);
        SoftPhoneActivity.softphoneActDialog = softphoneServiceDialog;
        Log.e(TAG, "softphoneActDialog init");
        // Gives the dialog a link back to this service after it has been published to the
        // application and the activity.
        softphoneServiceDialog.passSoftphone1(this); /* set softphone/dialog */
        mAudioManagerS = (AudioManager) SoftPhoneService.this.getSystemService(Context.AUDIO_SERVICE);
        mNotificationManagerS = (NotificationManager) SoftPhoneService.this.getSystemService (Context.NOTIFICATION_SERVICE);
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "service onCreate");
            softphoneServiceDialog.DBG_LOG("service onCreate");
        }

        // Starts in normal audio mode, with no call or communication mode active.
        mAudioManagerS.setMode(AudioManager.MODE_NORMAL);

        // AudioDeviceCallback and getDevices exist only from API 23, so older devices get no
        // device tracking and mAudioDeviceCallback stays null.
        if (Build.VERSION.SDK_INT >= 23) {

            // The field keeps the callback so onDestroy can unregister it. A null handler makes
            // the callbacks run on the main looper's thread.
            mAudioManagerS.registerAudioDeviceCallback(mAudioDeviceCallback = new AudioDeviceCallback() {

                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {

                    // scanDevices returns true only when the Bluetooth SCO ids changed, so other
                    // device changes never restart the stream. The restart also needs Bluetooth
                    // enabled, a running record thread and bAllow96 set; clearing bAllow96 first
                    // allows one restart until other code sets it again.
                    if (scanDevices()) {
                        if (SoftPhoneApplication.bBlueEnabled && SoftphoneDialog.bRecThreadRunning) {
                            if (SoftphoneDialog.bAllow96) {
                                SoftphoneDialog.bAllow96 = false;
                                softphoneServiceDialog.DOrestartStream();
                            }
                        }
                    }
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    // Same flow as device addition, except that removal tests bBlueActive instead
                    // of bBlueEnabled.
                    if (scanDevices()) {
                        if (SoftPhoneApplication.bBlueActive && SoftphoneDialog.bRecThreadRunning) {
                            if (SoftphoneDialog.bAllow96) {
                                SoftphoneDialog.bAllow96 = false;
                                softphoneServiceDialog.DOrestartStream();
                            }
                        }
                    }
                }
            }, null);
        }
    }

    /**
     * Gets one device id per category from the current outputs and inputs and compares it with the
     * static ids in SoftphoneDialog. The return value is true only when the Bluetooth SCO output
     * or input changed. When any of the eight ids differs, all of them are copied and bDevDisplay
     * is set. Below API 23 every id stays -1. A later device of the same category overwrites an
     * earlier one.
     */
    public boolean scanDevices()
    {
        boolean bRet = false;
        // -1 means no device of that category was found; the same value is compared against the
        // stored ids.
        int audio1_out = -1, audio2_out = -1, blue_out = -1, head_out = -1;
        int audio1_in = -1, audio2_in = -1, blue_in = -1, head_in = -1;

        if (SoftPhoneApplication.bLog9)Log.e(TAG, "scanDevices");

        if (Build.VERSION.SDK_INT >= 23) {
            AudioDeviceInfo[] devList = mAudioManagerS.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for(AudioDeviceInfo dev : devList) {
                int deviceType;
                // Types outside 0 to maxTypeStr minus one are logged and skipped before the
                // switch.
                if (dev.getType() >= SoftphoneDialog.maxTypeStr || dev.getType() < 0) {
                    Log.e(TAG, "DevId " + dev.getId() + " Type " + dev.getType() + " unknown type");
                    continue;
                }

                deviceType = dev.getType();

                switch (deviceType) {
                    // Wired headsets and both USB types all count as the headset route.
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        head_out = dev.getId();
                        break;

                    // Only SCO counts as Bluetooth here; A2DP and other Bluetooth types fall to
                    // the default case and are ignored.
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        blue_out = dev.getId();
                        break;

                    case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                        audio1_out = dev.getId();
                        break;

                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                        audio2_out = dev.getId();
                        break;

                    // All other output types, such as hearing aids or HDMI, do not affect any id.
                    default:

                }
            }

            // The input pass reuses the list variable, and the same range check applies.
            devList = mAudioManagerS.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for(AudioDeviceInfo dev : devList) {
                if (dev.getType() >= SoftphoneDialog.maxTypeStr || dev.getType() < 0) {
                    Log.e(TAG, "DevId " + dev.getId() + " Type " + dev.getType() + " unknown type");
                    continue;
                }
                switch (dev.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        head_in = dev.getId();
                        break;

                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        blue_in = dev.getId();
                        break;

                    case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                        // The first built-in mic goes to audio1_in and each later one overwrites
                        // audio2_in; for mics with ids 7, 9 and 11 the result is audio1_in 7 and
                        // audio2_in 11. The order of the ids depends on the order getDevices
                        // returns them in.
                        if (audio1_in == -1)
                            audio1_in = dev.getId();
                        else audio2_in = dev.getId();
                        break;

                    default:

                }
            }
        }

        // This check must run before the copy block below, because it compares against the
        // previous scan; after the copy the values would always match and no change would be
        // reported.
        if (blue_out != SoftphoneDialog.blue_out ||
                blue_in != SoftphoneDialog.blue_in) {
            // The connected flag is true only when both an SCO output and an SCO input exist; one
            // without the other counts as disconnected.
            if (blue_out != -1 &&  blue_in != -1)
                SoftPhoneApplication.bBlueAclConnected = true;
            else SoftPhoneApplication.bBlueAclConnected = false;
            bRet = true;
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) {
                Log.e(TAG, "BT change scan - Acl " + SoftPhoneApplication.bBlueAclConnected + "  Act " + SoftPhoneApplication.bBlueActive + "  " +
                        blue_out + "/" + blue_in);
                if (softphoneServiceDialog != null)
                    softphoneServiceDialog.DBG_LOG("BT change scan - Acl " + SoftPhoneApplication.bBlueAclConnected + "  Act " + SoftPhoneApplication.bBlueActive + "  " +
                            blue_out + "/" + blue_in);
            }
        }

        // Any change in any category, Bluetooth or not, stores the whole new set and sets
        // bDevDisplay, but only a Bluetooth change makes the return value true.
        if (audio1_out != SoftphoneDialog.audio1_out ||
            audio1_in != SoftphoneDialog.audio1_in ||
            audio2_out != SoftphoneDialog.audio2_out ||
            audio2_in != SoftphoneDialog.audio2_in ||
            blue_out != SoftphoneDialog.blue_out ||
            blue_in != SoftphoneDialog.blue_in ||
            head_out != SoftphoneDialog.head_out ||
            head_in != SoftphoneDialog.head_in) {

            SoftphoneDialog.audio1_out = audio1_out;
            SoftphoneDialog.audio1_in = audio1_in;
            SoftphoneDialog.audio2_out = audio2_out;
            SoftphoneDialog.audio2_in = audio2_in;
            SoftphoneDialog.blue_out = blue_out;
            SoftphoneDialog.blue_in = blue_in;
            SoftphoneDialog.head_out = head_out;
            SoftphoneDialog.head_in = head_in;
            SoftphoneDialog.bDevDisplay = true;
        }

        return(bRet);
    }

    /**
     * Code 0 cancels the registration notification, 1 posts the no-wifi one, and 2 posts the
     * no-registration one; other codes do nothing. Both posting cases use the same notification
     * id, so they can never both be shown.
     */
    private void displayNotification(int code) {
        Context cxt = getApplicationContext();
        if (cxt == null ) return;
        Intent intent2;
        PendingIntent pendingIntent2;
        // Fetches the manager again if it is still null, and returns when it cannot be obtained.
        if (mNotificationManagerS == null)
            mNotificationManagerS = (NotificationManager) SoftPhoneService.this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManagerS == null)
            return;
        switch (code) {
            case 0:
                // The cancel runs only when this service recorded a posted notification in the
                // static field.
                if (connectedNotification != null) {
                    mNotificationManagerS.cancel(SoftPhoneApplication.NOTIFICATION_REG_IDQ);
                    connectedNotification = null;
                    // Dropping the builder makes the next post start from a fresh builder.
                    mLEDBuilder = null;
                }
                break;
            case 1:
                if (connectedNotification == null) {
                    if (mLEDBuilder == null)
                        mLEDBuilder = new NotificationCompat.Builder(cxt);
                    intent2 = new Intent(cxt, SoftPhoneActivity.class);
                    // Reuses an existing activity instance instead of stacking a new one when the
                    // notification is tapped.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent2.setAction(Intent.ACTION_VIEW);
                    intent2.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);
                    // FLAG_IMMUTABLE exists from API 23; older versions pass no flags.
                    if (Build.VERSION.SDK_INT >= 23) {
                        pendingIntent2 = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
                    }
                    else {
                        pendingIntent2 = PendingIntent.getActivity(this, 0, intent2, 0);
                    }
                    // Not auto-cancelled, so tapping it keeps it shown until code 0 is received;
                    // the channel id matches the one onStartCommand creates on API 26 and later.
                    mLEDBuilder.setContentTitle(getResources().getString(R.string.no_wifi))
                            .setSmallIcon(R.drawable.notregistered_notify)
                            .setContentText(getResources().getString(R.string.no_wifi2))
                            .setAutoCancel(false)
                            .setContentIntent(pendingIntent2)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_ERROR)
                            .setChannelId("NOTIFICATION_REG_IDQ");
                    // Stored statically so the check above and the cancel in case 0 still see it
                    // after the service is recreated.
                    connectedNotification = mLEDBuilder.build();
                    mNotificationManagerS.notify(SoftPhoneApplication.NOTIFICATION_REG_IDQ, connectedNotification);
                }
                break;
            case 2:
                // Same steps as case 1, but with the no-registration strings and icon.
                if (connectedNotification == null) {
                    if (mLEDBuilder == null)
                        mLEDBuilder = new NotificationCompat.Builder(cxt);
                    intent2 = new Intent(cxt, SoftPhoneActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent2.setAction(Intent.ACTION_VIEW);
                    intent2.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);
                    if (Build.VERSION.SDK_INT >= 23) {
                        pendingIntent2 = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
                    }
                    else {
                        pendingIntent2 = PendingIntent.getActivity(this, 0, intent2, 0);
                    }
                    mLEDBuilder.setContentTitle(getResources().getString(R.string.no_reg))
                            .setSmallIcon(R.drawable.notregistered_notify2)
                            .setContentText(getResources().getString(R.string.no_reg2))
                            .setAutoCancel(false)
                            .setContentIntent(pendingIntent2)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_ERROR)
                            .setChannelId("NOTIFICATION_REG_IDQ");
                    connectedNotification = mLEDBuilder.build();
                    mNotificationManagerS.notify(SoftPhoneApplication.NOTIFICATION_REG_IDQ, connectedNotification);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Zero cancels the notification and resets the builder and the count. A nonzero count is
     * posted only when it differs from the last posted one. For example, 3 then 3 posts once, and
     * a following 1 reposts the text "1 " plus the singular string on the single-item channel. The
     * PendingIntent is attached only when the builder is new.
     */
    private void displayVoiceMailNotification(long mailCount) {
        // Snapshot of the last posted count, taken before any update below.
        long VMVoiceMailsLoc = VMVoiceMails;
        SoftPhoneApplication cxt = SoftPhoneApplication.getAppContext();
        if (mailCount != 0) {
            String warningString = null;
            String warningString1 = null;
            Boolean bNew = false;
            // The title comes from the application's distributor strings and is looked up on every
            // call, even when nothing is posted.
            warningString1 = cxt.getDistributorString("app_name");
            if (mVMBuilder == null) {
                mVMBuilder = new NotificationCompat.Builder(this);
                bNew = true;
            }

            if (mailCount == 1) {
                warningString = mailCount + " " + getResources().getString(R.string.voice_mail);
            } else {
                warningString = mailCount + " " + getResources().getString(R.string.voice_mails);
            }

            // The texts above are built even when the count is unchanged, but they are only used
            // from here on.
            if (mailCount != VMVoiceMailsLoc) {
                mVMBuilder.setContentTitle(warningString1);
                mVMBuilder.setContentText(warningString);
                mVMBuilder.setSmallIcon(R.drawable.voice_mails);
                mVMBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mVMBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                // One item uses NOTIFICATION_ONE_ID, whose channel is created without setSound and
                // so keeps the default sound; more than one uses NOTIFICATION_MANY_ID, created
                // with no sound. Going from 2 to 3 updates the notification silently.
                if (mailCount == 1)
                    mVMBuilder.setChannelId("NOTIFICATION_ONE_ID");
                else
                    mVMBuilder.setChannelId("NOTIFICATION_MANY_ID");

                if (bNew) {
                    Intent intent = new Intent(SoftPhoneService.this, SoftPhoneActivity.class);
                    // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 13
                    // take this intent's extras. The codes 13, 12 and 17 keep the voicemail,
                    // missed-call and chat intents apart, so they do not replace each other.
                    intent.putExtra("MDS_VMNotif", "VM Message");  /* pass message */
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= 23)
                        pendingIntent = PendingIntent.getActivity(SoftPhoneService.this, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE);
                    else  pendingIntent = PendingIntent.getActivity(SoftPhoneService.this, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mVMBuilder.setContentIntent(pendingIntent);
                }
                // Posting again with the same id replaces the shown notification instead of adding
                // one.
                mNotificationManagerS.notify(SoftPhoneApplication.NOTIFICATION_VM_ID, mVMBuilder.build());
                VMVoiceMails = mailCount;
             }
        } else {
                // Dropping the builder makes the next nonzero count rebuild it and attach the tap
                // intent again.
                mNotificationManagerS.cancel(SoftPhoneApplication.NOTIFICATION_VM_ID);
                mVMBuilder = null;
                VMVoiceMails = 0;
        }
    }

    /**
     * Same flow as voicemail but with an int count and request code 12; the same edge cases apply,
     * with zero cancelling and an unchanged count doing nothing.
     */
    private void displayMissedCallNotification(int mailCount) {
        long MCMissedCallsLoc = MCMissedCalls;
        SoftPhoneApplication cxt = SoftPhoneApplication.getAppContext();
        if (mailCount != 0) {
            String warningString = null;
            String warningString1 = null;
            Boolean bNew = false;
            warningString1 = cxt.getDistributorString("app_name");
            if (mMCBuilder == null) {
                mMCBuilder = new NotificationCompat.Builder(this);
                bNew = true;
            }

            if (mailCount == 1) {
                warningString = mailCount + " "  + getResources().getString(R.string.missed_call);
            } else {
                warningString = mailCount + " "  + getResources().getString(R.string.missed_calls);
            }

            if (mailCount != MCMissedCallsLoc) {
                mMCBuilder.setContentTitle(warningString1);
                mMCBuilder.setContentText(warningString);
                mMCBuilder.setSmallIcon(R.drawable.missed_call);
                mMCBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mMCBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                // Unlike voicemail and chat, missed calls use the many channel even for a count of
                // one, so on API 26 and later they post without sound on the channel created here.
                mMCBuilder.setChannelId("NOTIFICATION_MANY_ID");
                if (bNew) {
                    Intent intent = new Intent(SoftPhoneService.this, SoftPhoneActivity.class);
                    intent.putExtra("MDS_MCNotif", "MC Message");  /* pass message */
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent1;
                    if (Build.VERSION.SDK_INT >= 23)
                        pendingIntent1 = PendingIntent.getActivity(SoftPhoneService.this, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
                    else pendingIntent1 = PendingIntent.getActivity(SoftPhoneService.this, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mMCBuilder.setContentIntent(pendingIntent1);
                }
                mNotificationManagerS.notify(SoftPhoneApplication.NOTIFICATION_MC_ID, mMCBuilder.build());
                MCMissedCalls = mailCount;
            }
        } else {
            mNotificationManagerS.cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);
            mMCBuilder = null;
            MCMissedCalls = 0;
        }
    }

    /**
     * Same flow as voicemail, with request code 17 and the one or many channel chosen by count.
     */
    private void displayChatNotification(long chatCount) {
        long ChatCallsLoc = ChatCalls;
        SoftPhoneApplication cxt = SoftPhoneApplication.getAppContext();
        if (chatCount != 0) {
            String warningString = null;
            String warningString1 = null;
            Boolean bNew = false;
            warningString1 = cxt.getDistributorString("app_name");
            if (mChatBuilder == null) {
                mChatBuilder = new NotificationCompat.Builder(this);
                bNew = true;
            }

            if (chatCount == 1) {
                warningString = chatCount + " "  + getResources().getString(R.string.chat);
            } else {
                warningString = chatCount + " "  + getResources().getString(R.string.chats);
            }

             if (chatCount != ChatCallsLoc) {
                mChatBuilder.setContentTitle(warningString1);
                mChatBuilder.setContentText(warningString);
                mChatBuilder.setSmallIcon(R.drawable.chat);
                mChatBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                 mChatBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                 if (chatCount == 1)
                     mChatBuilder.setChannelId("NOTIFICATION_ONE_ID");
                 else
                     mChatBuilder.setChannelId("NOTIFICATION_MANY_ID");

                 if (bNew) {
                     Intent intent = new Intent(SoftPhoneService.this, SoftPhoneActivity.class);
                     intent.putExtra("MDS_CHATNotif", "CHAT Message");  /* pass message */
                     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                             | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                     PendingIntent pendingIntent2;
                     if (Build.VERSION.SDK_INT >= 23)
                         pendingIntent2 = PendingIntent.getActivity(SoftPhoneService.this, 17, intent, PendingIntent.FLAG_UPDATE_CURRENT
                                 | PendingIntent.FLAG_IMMUTABLE);
                     else pendingIntent2 = PendingIntent.getActivity(SoftPhoneService.this, 17, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                     mChatBuilder.setContentIntent(pendingIntent2);
                 }
                 mNotificationManagerS.notify(SoftPhoneApplication.NOTIFICATION_CHAT_ID, mChatBuilder.build());
                 ChatCalls = chatCount;
             }
        } else {
            mNotificationManagerS.cancel(SoftPhoneApplication.NOTIFICATION_CHAT_ID);
            mChatBuilder = null;
            ChatCalls = 0;
        }
    }

    /**
     * Public entry points used from outside; each passes the count to its private display method,
     * and the missed-call one takes an int while the others take a long.
     */
    public void changeVoiceMailNotification(long newCount) {
        displayVoiceMailNotification(newCount);
    }

    public void changeMissedCallNotification(int newCount) {
        displayMissedCallNotification(newCount);
    }

    public void changeChatNotification(long newCount) {
        displayChatNotification(newCount);
    }

    /**
     * The logging here calls softphoneServiceDialog, which onCreate must already have set. The
     * managers are fetched on every start, but autoConnect, channel creation and clearing the
     * registration notification run only on the first start of this instance.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "SoftphoneService onStart " + bServiceStarted);
            softphoneServiceDialog.DBG_LOG("SoftphoneService onStart " + bServiceStarted);
        }
        mAudioManagerS = (AudioManager) SoftPhoneService.this.getSystemService(Context.AUDIO_SERVICE);
        mNotificationManagerS = (NotificationManager) SoftPhoneService.this.getSystemService (Context.NOTIFICATION_SERVICE);
        if (!bServiceStarted) {
            bServiceStarted = true;
            // The dialog receives the managers fetched just above.
            softphoneServiceDialog.autoConnect(mAudioManagerS, mNotificationManagerS);

            // An app cannot change a channel's sound or vibration after creating it, so each
            // channel is created only when getNotificationChannel returns null; existing channels
            // keep their first settings.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager mChannelManager = this.getSystemService(NotificationManager.class);
                String channelId = "NOTIFICATION_REG_IDQ";
                NotificationChannel channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    CharSequence channelName = "Registration Notification";
                    String channelDescription = "Notification to indicate a problem connecting/registering the app";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    mChannelManager.createNotificationChannel(channel);
                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                        Log.e(TAG, "NOTIFICATION_REG_IDQ create");
                        softphoneServiceDialog.DBG_LOG("NOTIFICATION_REG_IDQ create");
                    }
                }

                channelId = "NOTIFICATION_ONE_ID";
                channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    CharSequence channelName = "Single Notification";
                    String channelDescription = "Notification to indicate a single missed call or voicemail";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    channel.enableLights(true);
                    channel.enableVibration(false);
                    channel.setLightColor(Color.CYAN);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannelManager.createNotificationChannel(channel);
                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                        Log.e(TAG, "NOTIFICATION_ONE_ID create");
                        softphoneServiceDialog.DBG_LOG("NOTIFICATION_ONE_ID create");
                    }
                }

                channelId = "NOTIFICATION_MANY_ID";
                channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    CharSequence channelName = "Many Notification";
                    String channelDescription = "Notification to indicate more than one missed call or voicemail";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    // Passing a null sound makes every notification on this channel silent, which
                    // the count notifications rely on for counts above one.
                    channel.setSound(null, null);
                    channel.enableLights(true);
                    channel.enableVibration(false);
                    channel.setLightColor(Color.MAGENTA);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannelManager.createNotificationChannel(channel);
                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                        Log.e(TAG, "NOTIFICATION_MANY_ID create");
                        softphoneServiceDialog.DBG_LOG("NOTIFICATION_MANY_ID create");
                    }
                }

                channelId = "NOTIFICATION_WAITING_ID";
                channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    CharSequence channelName = "Call Waiting Notification";
                    String channelDescription = "Notification to indicate ringing call is waiting";
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    channel.setSound(null, null);
                    channel.enableVibration(true);
                    // The pattern starts with a delay and then alternates between on and off times
                    // in milliseconds: wait 0, buzz 400, pause 200, buzz 400, then stay off 4000,
                    // for about 5 seconds per cycle.
                    channel.setVibrationPattern(new long[]{ 0, 400, 200, 400, 4000 });
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannelManager.createNotificationChannel(channel);
                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                        Log.e(TAG, "NOTIFICATION_WAITING_ID create");
                        softphoneServiceDialog.DBG_LOG("NOTIFICATION_WAITING_ID create");
                    }
                }

                channelId = "NOTIFICATION_ONCALL_ID";
                channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    CharSequence channelName = "On-call Notification";
                    String channelDescription = "Notification to indicate active call";
                    // Low importance gives a quiet, non-interrupting entry for an active call.
                    int importance = NotificationManager.IMPORTANCE_LOW;

                    channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    channel.setSound(null, null);
                    channel.enableVibration(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannelManager.createNotificationChannel(channel);
                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                        Log.e(TAG, "NOTIFICATION_ONCALL_ID create");
                        softphoneServiceDialog.DBG_LOG("NOTIFICATION_ONCALL_ID create");
                    }
                }

                // Including ringNotifNum in the id means a new number makes these lookups miss, so
                // a fresh set of ring channels is created with the current settings, since
                // existing channels cannot be changed.
                channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum  + "ds";  /* no sound no vibrate */
                channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    CharSequence channelName = "Incoming Call Silent";
                    String channelDescription = "Notification to indicate ringing call no volume";
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    channel.setSound(null, null);
                    channel.enableVibration(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannelManager.createNotificationChannel(channel);
                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                        Log.e(TAG, "NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds create");
                        softphoneServiceDialog.DBG_LOG("NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds create");
                    }
                }

                channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv";
                channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    CharSequence channelName = "Incoming Call Silent with Vibrate";
                    String channelDescription = "Notification to indicate ringing call no volume with vibrate";
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    channel.setSound(null, null);
                    channel.enableVibration(true);
                    // Buzz 800 ms, then off 4200 ms: one 5-second cycle.
                    channel.setVibrationPattern(new long[]{ 0, 800, 4200 });
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannelManager.createNotificationChannel(channel);
                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                        Log.e(TAG, "NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv create");
                        softphoneServiceDialog.DBG_LOG("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv create");
                    }
                }

                channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "d"; // default
                channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    CharSequence channelName = "Incoming Call Default Tone";
                    String channelDescription = "Notification to indicate ringing call default tone";
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    // The default tone channels use the sound at ringUriPath.
                    channel.setSound(Uri.parse(SoftPhoneApplication.ringUriPath), null);
                    channel.enableVibration(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannelManager.createNotificationChannel(channel);
                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                        Log.e(TAG, "NOTIF_" + SoftPhoneApplication.ringNotifNum + "d create");
                        softphoneServiceDialog.DBG_LOG("NOTIF_" + SoftPhoneApplication.ringNotifNum + "d create");
                    }
                }

                channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv";
                channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    CharSequence channelName = "Incoming Call Default Tone with Vibrate";
                    String channelDescription = "Notification to indicate ringing call default tone with vibrate";
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    channel.setSound(Uri.parse(SoftPhoneApplication.ringUriPath), null);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{ 0, 800, 4200 });
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mChannelManager.createNotificationChannel(channel);
                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                        Log.e(TAG, "NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv create");
                        softphoneServiceDialog.DBG_LOG("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv create");
                    }
                }

                channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "x";
                channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    Uri sound = null;
                    Ringtone ringtone = null;
                    // The selected-tone channel is created only when the stored ringtone is
                    // non-empty, RingtoneManager resolves it, and it differs from ringUriPath.
                    // Otherwise no channel is made and the lookup runs again on the next first
                    // start.
                    String ringTone = SoftPhoneApplication.getAppContext().getRingTone();
                    if (ringTone.length() > 0) {
                        sound = Uri.parse(ringTone);
                        ringtone = RingtoneManager.getRingtone(SoftPhoneApplication.getAppContext(), sound);
                    }
                    if (sound != null && ringtone != null &&
                            !(ringTone.equals(SoftPhoneApplication.ringUriPath))) {
                        CharSequence channelName = "Incoming Call Selected Tone";
                        String channelDescription = "Notification to indicate ringing call selected tone";
                        int importance = NotificationManager.IMPORTANCE_HIGH;

                        channel = new NotificationChannel(channelId, channelName, importance);
                        channel.setDescription(channelDescription);
                        channel.setSound(sound, null);
                        channel.enableVibration(false);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        mChannelManager.createNotificationChannel(channel);
                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                            Log.e(TAG, "NOTIF_" + SoftPhoneApplication.ringNotifNum + "x create");
                            softphoneServiceDialog.DBG_LOG("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x create");
                        }
                    }
                }

                // Same conditions as the x channel, with the 800/4200 vibration pattern added.
                channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv";
                channel = mChannelManager.getNotificationChannel(channelId);
                if (channel == null) {
                    Uri sound = null;
                    Ringtone ringtone = null;
                    String ringTone = SoftPhoneApplication.getAppContext().getRingTone();
                    if (ringTone.length() > 0) {
                        sound = Uri.parse(ringTone);
                        ringtone = RingtoneManager.getRingtone(SoftPhoneApplication.getAppContext(), sound);
                    }
                    if (sound != null && ringtone != null &&
                            !(ringTone.equals(SoftPhoneApplication.ringUriPath))) {
                        CharSequence channelName = "Incoming Call Selected Tone with Vibrate";
                        String channelDescription = "Notification to indicate ringing call selected tone with vibrate";
                        int importance = NotificationManager.IMPORTANCE_HIGH;

                        channel = new NotificationChannel(channelId, channelName, importance);
                        channel.setDescription(channelDescription);
                        channel.setSound(sound, null);
                        channel.enableVibration(true);
                        channel.setVibrationPattern(new long[]{0, 800, 4200});
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        mChannelManager.createNotificationChannel(channel);
                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) {
                            Log.e(TAG, "NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv create");
                            softphoneServiceDialog.DBG_LOG("NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv create");
                        }
                    }
                }
            }
            // Clears a registration notification that the static field may still hold from an
            // earlier service instance.
            changeNotification(0);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start request arrives.
        return(START_NOT_STICKY);
    }

    /**
     * Public entry point for the registration state codes 0, 1 and 2 described at
     * displayNotification.
     */
    public void changeNotification(int newState) {
        displayNotification(newState);
    }

    public void onDestroy() {
        // Removes the registration notification so none is left after the service ends.
        displayNotification(0);
        Log.e(TAG, "SoftphoneService onDestroy");
        softphoneServiceDialog.DBG_LOG("SoftphoneService onDestroy");
        // Lets the setup in onStartCommand run again if this instance is started once more.
        bServiceStarted = false;
        // The callback is null below API 23, where onCreate registers none.
        if (mAudioDeviceCallback != null)
            mAudioManagerS.unregisterAudioDeviceCallback(mAudioDeviceCallback);
    }

    /**
     * Returning null rejects binding; the service only runs as a started service.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }
}
