package com.elronix.softphonelib;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity
		implements GestureDetector.OnGestureListener, SensorEventListener,
		View.OnClickListener,
		View.OnLongClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	public static int iPagerPrimaryPosition;
	public static boolean bSearchUse = false;
	private static EditText mSearchEt;
	private static boolean bKeyboardOpened = false;

	public static SoftPhoneActivity softphoneActivity = null;

	static public CommandBuffer commandBuffer;
	static public Handler mHandler;

	static public TimerTask timerTask11;
	private static TimerTask timerTask2;
	static public boolean bLoudspeaker = false;
	public static boolean bForeground = false;
	public static boolean bNormalExit = false;

	private static GestureDetector gestureDetector;
	static ViewPagerAdapter vAdapter;
	private static WebView myWebView = null;
	static private boolean bAccountSettingActive = false;

	static SoftphoneApi softphoneApiDialog = null;
	static SoftphoneDialog softphoneActDialog = null;

	private SoftPhoneApplication app;
	long lTime0;
	private Context context;

	public class SoftphoneApi {
		void doCommand(int val) {
			context.getPackageManager();
			int len = 2;
			if (SoftPhoneApplication.bLog2)
				Log.e("SoftPhoneActivity", "doCommand " + val);


			// Commands are two bytes: an opcode, then one argument byte. The cast keeps only the
			// low 8 bits of val, so doCommand('z') sends {'c', 0x7A}.
			byte[] command = new byte[len];

			command[0] = 'c';
			command[1] = (byte) val;

			sendApiCommand(command);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();


	}

	private class SearchWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable editable) {
			String name = editable.toString();
			if (name == null) return;
			Log.d("SoftPhoneActivity", "afterTextChanged " + name);
			// Page 2 searches contacts and page 3 searches users; text typed on any other page is
			// ignored.
			if (iPagerPrimaryPosition == 2) {
				updateContacts(name);
			} else if (iPagerPrimaryPosition == 3) {
				updateUsers(name);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.phone_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// When chat is disabled the item is hidden. When enabled it is shown but greyed out unless
		// chat is supported.
		if (!SoftPhoneApplication.bChatEnable) {
			menu.findItem(R.id.chatId).setEnabled(false);
			menu.findItem(R.id.chatId).setVisible(false);

		} else {
			menu.findItem(R.id.chatId).setVisible(true);
			menu.findItem(R.id.chatId).setEnabled(SoftPhoneApplication.bChatSupport);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Id 10 is the exit confirmation; any other id yields null.
		if (id == 10) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.exit_msg))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.sayYes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									bNormalExit = true;
									byte[] command = new byte[2];
									command[0] = 'a';
									command[1] = 0;
									sendApiCommand(command);
									// bNormalExit and the 'a' command are set first. timerTask2
									// then runs 500 ms later. Removing it first means repeated
									// taps leave one pending run, not several.
									if ((mHandler != null) && (timerTask2 != null)) {
										mHandler.removeCallbacks(timerTask2);
										mHandler.postDelayed(timerTask2, 500);
									}
								}
							})
					.setNegativeButton(getResources().getString(R.string.sayNo),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									dialog.cancel();
								}
							});
			dialog = builder.create();
		}
		return dialog;

	}

	public void genSettings() {
		Intent i = new Intent(context, PrefActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Each screen uses its own request code (101, 103 to 106) so results can be told apart.
		startActivityForResult(i, 101);
	}

	public void divSettings() {
		Intent i = new Intent(context, DivActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, 103);
	}

	public void dnaSettings() {
		Intent i = new Intent(context, DnaActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, 104);
	}

	public void dobSettings() {
		Intent i = new Intent(context, DobActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, 105);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		ProgressBar progressBar = null;

		if (item.getItemId() == R.id.phsettings) {
			SoftphoneDialog.bInSettings = true;

			SoftPhoneApplication.bCheckSettings = true;
			SoftphoneDialog.lWsSettingsDelay = System.currentTimeMillis();

			// Shows the spinner of the page currently shown. Positions outside 0..3 show none.
			switch (iPagerPrimaryPosition) {
				case 0:
					progressBar = softphoneActivity.findViewById(R.id.progressBar0);
					break;
				case 1:
					progressBar = softphoneActivity.findViewById(R.id.progressBar1);
					break;
				case 2:
					progressBar = softphoneActivity.findViewById(R.id.progressBar2);
					break;
				case 3:
					progressBar = softphoneActivity.findViewById(R.id.progressBar3);
					break;
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// Reposting replaces any pending run, so only one settings task fires 300 ms after the
			// last tap.
			if ((mHandler != null) && (timerTask11 != null)) {
				mHandler.removeCallbacks(timerTask11);
				mHandler.postDelayed(timerTask11, 300);
			}
			return true;
		} else if (item.getItemId() == R.id.asettings) {
			// The old WebView is destroyed so the account page is loaded into a new one, without
			// the cached content or SSL choices of the previous one.
			if (myWebView != null) {
				myWebView.clearSslPreferences();
				myWebView.clearCache(false);
				myWebView.removeAllViews();
				myWebView.destroy();
				myWebView = null;
			}
			SoftphoneDialog.bShowAccountSettingWebpage = true;
			bAccountSettingActive = true;
			return true;
		} else if (item.getItemId() == R.id.help) {
			String help_url = app.getDistributorString("help_url");
			if (help_url != null && help_url.length() > 0) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(help_url));
				startActivity(browserIntent);
			}
			return true;
		} else if (item.getItemId() == R.id.exit_app) {
			showDialog(10, null);
			return true;
		} else if (item.getItemId() == R.id.voicemail) {
			makeCall("1233");
			return true;
		} else if (item.getItemId() == R.id.chatId) {
			if (SoftphoneDialog.mAudioManager != null) {
				if (SoftphoneDialog.mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					// Maps the ring volume onto a 0..70 tone volume. For example, 5 of a maximum 7
					// gives 5 * 70 / 7 = 50. Multiplying before dividing keeps integer division
					// from truncating to 0.
					int volume = SoftphoneDialog.mAudioManager.getStreamVolume(AudioManager.STREAM_RING)
							* 70 / (SoftphoneDialog.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING));

					// A tone generator is created only if none exists and the ring is audible. In
					// silent or vibrate mode any existing one is released.
					if (SoftphoneDialog.mToneGen == null && volume > 0) {
						SoftphoneDialog.mToneGen =
								new ToneGenerator(AudioManager.STREAM_NOTIFICATION, volume);
					}
				} else {
					if (SoftphoneDialog.mToneGen != null) {
						SoftphoneDialog.mToneGen.release();
						SoftphoneDialog.mToneGen = null;
					}
				}
			}
			SoftPhoneApplication.bChatActive = true;
			if (softphoneApiDialog != null)
				softphoneApiDialog.doCommand('z');
			Intent i = new Intent(context, com.elronix.softphonelib.ChatActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, 106);
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	private void updateContacts(String name) {
		ContactListFragment.jumpToName(name);
		// The adapter refresh runs on the UI thread; the flag tells the adapter which list to
		// rebuild.
		runOnUiThread(new Runnable() {
			public void run() {
				if (vAdapter != null) {
					ViewPagerAdapter.bRefreshContacts = true;
					Log.d("SoftPhoneActivity", "contact4 adapterDataSetChanged");
					vAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	private void updateUsers(String name) {
		UsersListFragment.jumpToName(name);
		runOnUiThread(new Runnable() {
			public void run() {
				if (vAdapter != null) {
					ViewPagerAdapter.bRefreshUsers = true;
					vAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	private void openSearchBar(String strEditText) {
		ActionBar CustomActionBar = getSupportActionBar();
		// Throws if the activity has no support action bar.
		Objects.requireNonNull(CustomActionBar).setDisplayShowCustomEnabled(true);
		CustomActionBar.setCustomView(R.layout.search_bar);        //load your layout
		View mCustomeView = CustomActionBar.getCustomView();

		mSearchEt = (EditText) mCustomeView.findViewById(R.id.etSearch);
		// The watcher is attached before setText, so restoring the previous text immediately runs
		// a search with it.
		mSearchEt.addTextChangedListener(new SearchWatcher());
		mSearchEt.setText(strEditText);
		mSearchEt.requestFocus();
		ImageButton im = mCustomeView.findViewById(R.id.btn_back);
		im.setOnClickListener(this);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
		Log.d("SoftPhoneActivity", "toggle openSearch");

	}

	private void closeSearchBar() {
		// Replacing the custom view discards the old views, so the click listeners must be bound
		// again on the new ones.
		getSupportActionBar().setCustomView(R.layout.search_icon);
		ImageButton im = softphoneActivity.findViewById(R.id.btn_search);
		im.setOnClickListener(softphoneActivity);
		TextView tv = softphoneActivity.findViewById(R.id.etSearch0);
		tv.setOnClickListener(softphoneActivity);
		if (bSearchUse) {
			tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));
        }
        else {
            tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));
        }
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when it was recorded as open; the flag is then cleared.
		if (bKeyboardOpened) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
			if (mSearchEt != null) imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
			bKeyboardOpened = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return gestureDetector.onTouchEvent(event);
	}

	public static void setLoudspeaker(boolean value) {
		bLoudspeaker = value;
	}


	public void goToFront() {
		if (!bForeground) {
			Intent intent = new Intent();
			intent.setAction(
					Intent.ACTION_VIEW);
			intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Started from the application context rather than an activity, which is why
			// FLAG_ACTIVITY_NEW_TASK is required.
			intent.setClass(app, com.elronix.softphonelib.SoftPhoneActivity.class);
			try {
				app.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				DBG_LOG("failed to start softphone");
			}

		}

	}

	/**
	 * Wraps the raw bytes without copying. If commandBuffer is null the command is silently
	 * dropped; if writeCommand reports the buffer full, it is only logged and also dropped.
	 */
	void sendApiCommand(byte[] array) {
		ByteBuffer buf = ByteBuffer.wrap(array);
		if (commandBuffer != null && (!commandBuffer.writeCommand(buf))) {
			Log.e("TAG", "cmds full");
			DBG_LOG("cmds full");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		lTime0 = System.nanoTime();
		switch (keyCode) {
			case KeyEvent.KEYCODE_F2:
				softphoneApiDialog.doCommand('\'');
				handled = true;
				break;
			// These keys are always reported as handled, so they never reach super.onKeyDown.
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:

				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				handled = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			// While ringing, these keys are consumed so they only silence the ring and never
			// change volume or reach the default handler.
			case KeyEvent.KEYCODE_POWER:
				// While ringing, these keys silence the ringtone and vibration
				if ((SoftPhoneApplication.bRinging)) {
					if (softphoneActDialog.mediaPlayer != null) {
						try {
							// The semaphore serialises access to mediaPlayer. Stop, release and
							// clearing the reference must happen together under it so no other
							// holder touches a released player. If the acquire is interrupted, the
							// player is left running.
							softphoneActDialog.mediasem.acquire();
							softphoneActDialog.mediaPlayer.stop();
							softphoneActDialog.mediaPlayer.release();
							softphoneActDialog.mediaPlayer = null;
							softphoneActDialog.mediasem.release();
						} catch (java.lang.InterruptedException ee) {
							Log.e("SoftPhoneActivity", "Key1 exception");

						}
					}
					if (SoftphoneDialog.vibrateManager != null) {
						SoftphoneDialog.vibrateManager.cancel();
					}


					handled = true;

				}

				break;
			default:
				break;
		}
		if (handled) {
			return true;
		} else return super.onKeyDown(keyCode, event);
	}


}
