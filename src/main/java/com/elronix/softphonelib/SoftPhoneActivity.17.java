package com.elronix.softphonelib;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.StyledMessagesActivity;

import dialog.SoftphoneDialog;
import java.util.Comparator;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener,SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {
	public static AppStates apps = null;
	public static SoftPhoneActivity softphoneActivity = null;

	public static int iStartupVoicemail = 0;

	public static PowerManager.WakeLock wakeWl = null;
	public static PowerManager.WakeLock wake2Wl = null;

	static SoftphoneDialog softphoneActDialog = null;

	public static int iPagerPrimaryPosition = 0;
	public static int iLastDisplay = -1;
	private Context context;

	static private WebView myWebView = null;

	/**
	 * Timer tasks are posted to mHandler. A null task field means that task is not created or not
	 * pending.
	 */
	public static Handler mHandler;
	public static TimerTask timerTask21;
	public static TimerTask timerTask20;
	public static TimerTask timerTask1;
	public static TimerTask timerTask4;
	private static TimerTask timerTask5;
	public static TimerTask timerTask8;
	private static TimerTask timerTask9;

	public static boolean bShowReconnecting = false;


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public class RecentCallComparator implements Comparator<RecentCall> {

		// Newest call first
		@Override
		public int compare(RecentCall arg0, RecentCall arg1) {
			return (int) (arg1.getlTime()
					- arg0.getlTime());
		}

	}


	/*
	 * Handle an API command
	 */
	public class SoftphoneApi {
		void doCommand(int command){
			context.getPackageManager();

			if(SoftPhoneApplication.bLog2)
				Log.e("SoftPhoneActivity","doCommand " + command);

			byte command_bytes[] = new byte[2];
			// The command is sent as two bytes: a fixed lead byte, then the command narrowed to
			// one byte. Values above 255 wrap, so 300 is sent as 44.
			command_bytes[0] = 99;
			command_bytes[1] = (byte) command;
			sendApiCommand(command_bytes);
		}


	}

	public void flagChatActivity()
	{
		if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog8)
		{
			Log.e("SoftPhoneActivity","flagChatActivity " + SoftPhoneApplication.bChatActive + " " + SoftPhoneApplication.bMsgActive);
			DBG_LOG("flagChatActivity");
		}

		// An active messages screen takes precedence over the chat screen.
		if(SoftPhoneApplication.bMsgActive)
		{
			Intent intent = new Intent(SoftPhoneApplication.getAppContext(), StyledMessagesActivity.class);
			intent.setAction(Intent.ACTION_SEND);
			// CLEAR_TOP with SINGLE_TOP brings an existing instance to the front and hands it this
			// intent, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		else
		{
			if(SoftPhoneApplication.bChatActive)
			{
				Intent intent = new Intent(SoftPhoneApplication.getAppContext(), ChatActivity.class);
				intent.setAction(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
	}

	public void flagChatTyping(String sDev, String sName, String sText)
	{
		Log.e("SoftPhoneActivity","flagChatTyping " + sDev + " " + sText);
		DBG_LOG("flagChatTyping " + sDev + " " + sText);

		if(SoftPhoneApplication.bMsgActive)
		{
			Intent intent = new Intent(SoftPhoneApplication.getAppContext(), StyledMessagesActivity.class);
			intent.setAction(Intent.ACTION_SEND);
			// Without CLEAR_TOP, an existing instance is reused only if it is already on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("sDev",sDev);
			intent.putExtra("sName",sName);
			// String.valueOf passes a null text on as the string "null" rather than null.
			intent.putExtra("sText",String.valueOf(sText));
			startActivity(intent);
		}
		else
		if(SoftPhoneApplication.bChatActive)
		{
		}
	}

	private class TimerTask21 extends TimerTask {

		@Override
		public void run() {
			// Clearing the static reference lets TimerTask20 arm this 5 s window again.
			SoftPhoneActivity.timerTask21 = null;
		}
	}

	private class TimerTask20 extends TimerTask {

		@Override
		public void run() {
			SoftPhoneActivity.timerTask20 = null;

			// The reconnect flags are set before the display refresh so that doDisplay sees them.
			SoftPhoneActivity.bShowReconnecting = true;
			SoftphoneDialog.bRetryConnection = true;

			// While a TimerTask21 window is pending, no second one is posted.
			if( SoftPhoneActivity.timerTask21 == null )
			{
				SoftPhoneActivity.timerTask21 = new TimerTask21();
				if( SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask21 != null )
				{
					// Removing before posting keeps at most one pending copy of the task on
					// mHandler.
					SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask21);
					SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask21, 5000L);
				}
			}
			// View work is sent to the UI thread, whichever thread runs this task.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					doDisplay(true);
				}
			});
		}
	}

	private class TimerTask12 extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					boolean bUpdate = false;
					if( apps != null )
					{
						int app;
						// Drains every app that CheckVerify reports, until it returns -1,
						// resetting each one to state 0.
						while( (app = apps.CheckVerify() ) != -1 )
						{
							if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
							{
								Log.e("SoftPhoneActivity","CheckVerify app " + app);
								DBG_LOG("CheckVerify app " + app);
							}

							// Leave the app of an active call alone
							if( ! SoftphoneDialog.bCallActive || (app != SoftphoneDialog.iCurrentApp) )
							{
								apps.SetState(app,0);
								bUpdate = true;
							}
						}

						if( bUpdate )
						{
							// Redraws only when GetAllStates(-1,0) holds and some display has
							// already been shown. The keypad layout is left as it is.
							if( apps.GetAllStates(-1,0) && (iLastDisplay != -1) )
							{
								apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);

								if( iLastDisplay != R.layout.phone_keypada )
									changeDisplay(-1);
							}


							// timerTask1 is rescheduled only if it exists, 500 ms after a state
							// change.
							if( mHandler != null && timerTask1 != null ) {
								mHandler.removeCallbacks(timerTask1);
								mHandler.postDelayed(timerTask1, 500);
							}
						}
					}
				}
			});

		}
	}

	private class TimerTask9 extends TimerTask {
		public void run() {
			if( softphoneActDialog != null && softphoneActivity != null )
			{
				softphoneActDialog.setDialogActivity(softphoneActivity);
			}

			// Retry until the phone service is started and the dialog is attached
			if( !SoftPhoneApplication.getAppContext().startPhoneService() || ( softphoneActDialog == null ) || ( softphoneActivity == null ) )
			{
				if( mHandler != null && timerTask9 != null )
				{
					mHandler.removeCallbacks(timerTask9);
					mHandler.postDelayed(timerTask9, 500L);
				}
			}
		}
	}


	// Waits for the PBX connection before starting voicemail or chat at startup
	private class TimerTask8 extends TimerTask {
		public void run() {
			// Voicemail startup takes precedence and cancels any pending startup chat. Each count
			// is one 500 ms retry, so a count of 20 waits about 10 s for the PBX connection.
			if( iStartupVoicemail > 0 )
			{
				SoftPhoneApplication.iStartupChat = 0;

				if( ! SoftphoneDialog.bPbxSocketConnected || SoftPhoneApplication.bCheckGroups )
				{
					// When the count reaches zero, waiting stops. A display already shown is reset
					// and redrawn by timerTask4 after 120 ms.
					iStartupVoicemail--;
					if( iStartupVoicemail > 0 )
					{
						if( mHandler != null && timerTask8 != null )
						{
							mHandler.removeCallbacks(timerTask8);
							mHandler.postDelayed(timerTask8, 500L);
						}
					}
					else
					{
						if( iLastDisplay != -1 )
						{
							iLastDisplay = -1;
							if( mHandler != null && timerTask4 != null )
							{
								mHandler.removeCallbacks(timerTask4);
								mHandler.postDelayed(timerTask4, 120L);
							}
						}
					}
				}
				else
				{
					iStartupVoicemail = 0;

					runOnUiThread(new Runnable() {
						public void run() {
							String name = "1233";
							makeCall(name);
						}
					});
				}
			}
			else
			{
				if( SoftPhoneApplication.iStartupChat > 0 )
				{
					// Keeps waiting while the PBX socket is down, chat is unsupported, or chat is
					// still loading.
					if( ! SoftphoneDialog.bPbxSocketConnected || ! SoftPhoneApplication.bChatSupport || SoftphoneDialog.bLoadChat )
					{
						SoftPhoneApplication.iStartupChat--;
						if( SoftPhoneApplication.iStartupChat > 0 )
						{
							ProgressBar pBar = null;
							// Only pager positions 0 to 3 have a progress bar. Any other position
							// leaves pBar null and nothing is shown.
							switch( iPagerPrimaryPosition )
							{
								case 0:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
									break;
								case 1:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
									break;
								case 2:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
									break;
								case 3:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
									break;
							}

							if( pBar != null )
								pBar.setVisibility(View.VISIBLE);

							if( mHandler != null && timerTask8 != null )
							{
								mHandler.removeCallbacks(timerTask8);
								mHandler.postDelayed(timerTask8, 500L);
							}
						}
						else
						{
							if( iLastDisplay != -1 )
							{
								iLastDisplay = -1;
								if( mHandler != null && timerTask4 != null )
								{
									mHandler.removeCallbacks(timerTask4);
									mHandler.postDelayed(timerTask4, 120L);
								}
							}

							ProgressBar pBar = null;
							switch( iPagerPrimaryPosition )
							{
								case 0:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
									break;
								case 1:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
									break;
								case 2:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
									break;
								case 3:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
									break;
							}

							if( pBar != null )
								pBar.setVisibility(View.GONE);
						}
					}
					else
					{
						SoftPhoneApplication.iStartupChat = 0;
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(SoftphoneDialog.mAudioManager != null ) {
									if (SoftphoneDialog.mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
										// Worked example: a ring volume of 5 out of a maximum of 7
										// gives 70*5/7 = 50 in integer math. When the ring stream
										// is at 0, volume is 0 and no tone generator is created.
										int volume = (int) (70 * SoftphoneDialog.mAudioManager.getStreamVolume(AudioManager.STREAM_RING) / SoftphoneDialog.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
										if (SoftphoneDialog.mToneGen == null && volume > 0)
											SoftphoneDialog.mToneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, volume);
									} else {
										if (SoftphoneDialog.mToneGen != null) {
											SoftphoneDialog.mToneGen.release();
											SoftphoneDialog.mToneGen = null;
										}
									}
								}

								// Set before ChatActivity opens, so that flagChatActivity routes
								// later events to it.
								SoftPhoneApplication.bChatActive = true;

								ProgressBar pBar = null;
								switch( iPagerPrimaryPosition )
								{
									case 0:
										pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
										break;
									case 1:
										pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
										break;
									case 2:
										pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
										break;
									case 3:
										pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
										break;
								}

								if( pBar != null )
									pBar.setVisibility(View.GONE);

								Intent intent = new Intent(context, ChatActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivityForResult(intent, 106);
							}
						});
					}
				}
			}
		}
	}

	private static class TimerTask5 extends TimerTask {
		public void run() {
			if( softphoneActivity != null )
			{
				// Refreshes only the page shown: 2 is contacts, 3 is users.
				if( iPagerPrimaryPosition == 2 )
					softphoneActivity.updateContacts(null);
				else
				if( iPagerPrimaryPosition == 3 )
					softphoneActivity.updateUsers(null);
			}
			// Cleared so that a later refresh can schedule a new TimerTask5.
			timerTask5 = null;
		}
	}

	private class TimerTask7 extends TimerTask {
		public void run() {
			changeDisplay(R.layout.exiting);
		}
	}

	private class TimerTask4 extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					// timerChangeDisplay runs on the UI thread.
					timerChangeDisplay();
				}
			});
		}
	}

	//
	//	Break keyguard, release wake locks, stop the phone service and finish
	//
	private class TimerTask2 extends TimerTask {
		public void run() {
			breakKeyguard(0);

			if( SoftPhoneApplication.powerWl != null )
			{
				try
				{
					SoftPhoneApplication.powerWl.release();
				}
				catch (Throwable th)
				{
					Log.e("SoftPhoneActivity","Release powerup wakelock exception");
					DBG_LOG("Release powerup wakelock exception");
				}

				SoftPhoneApplication.powerWl = null;

				if( SoftPhoneApplication.bLog )
				{
					Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
					DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");

					Log.e("SoftPhoneActivity","Release powerWl timer 2");
					DBG_LOG("Release powerWl timer 2");
				}
			}

			if( wakeWl!=null )
			{
				try
				{
					wakeWl.release();
				}
				catch (Throwable th)
				{
					Log.e("SoftPhoneActivity","Release wakelock exception");
					DBG_LOG("Release wakelock exception");
				}

				wakeWl=null;

				if( SoftPhoneApplication.bLog )
				{
					Log.e("SoftPhoneActivity","Release wakelock timer 2");
					DBG_LOG("Release wakelock timer 2");
				}
			}


			if( wake2Wl!=null )
			{
				try
				{
					wake2Wl.release();
				}
				catch (Throwable th)
				{
					Log.e("SoftPhoneActivity","Release wakelock2 exception");
					DBG_LOG("Release wakelock2 exception");
				}

				wake2Wl=null;

				if( SoftPhoneApplication.bLog )
				{
					Log.e("SoftPhoneActivity","Release wakelock2 timer 2");
					DBG_LOG("Release wakelock2 timer 2");
				}
			}

			// The phone service is stopped only after the wake locks are released.
			SoftPhoneApplication.getAppContext().stopPhoneService();

			// The WebView is held in a static field, so it is destroyed and nulled here rather
			// than left to outlive the activity.
			if( myWebView != null )
			{
				myWebView.clearSslPreferences();
				myWebView.clearCache(false);
				myWebView.removeAllViews();
				myWebView.destroy();
				myWebView = null;
			}


			try {
				// finish() runs after a 500 ms pause. An interrupt is only printed and the
				// activity still finishes.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}


			finish();
		}
	}
}
