package com.elronix.softphonelib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import dialog.SoftphoneDialog;
import java.util.Locale;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class SoftPhoneActivity extends AppCompatActivity implements  GestureDetector.OnGestureListener,
        SensorEventListener,
        View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {


    public static Handler mHandler;

    public static TimerTask timerTask1;

    static SoftphoneApi softphoneApiDialog;

    public static int rivNum = 6;
	
	public long rnum;
	
	
	public static int iConnectionState = 0;
	
	public static AppStates apps = null;
	
    /**
     * 32 symbols; a character's position in this table is its 5-bit value.
     */
    static char b32_enc[] = {'A', 'B', 'C', 'D','E','F','G','H',
    		'J', 'K', 'L', 'M','N','P','Q','R',
    		'S', 'T', 'U', 'V','W','X','Y','Z',
    		'2', '3', '4', '5','6','7','8','9'};

	    
    
    public long val;
    
    public long tempVal;
    
    public long provServerId;
    
    
	
    private SoftPhoneApplication app;
    private Context context;
	
	//****************** handle dialog parts
	
	static SoftphoneDialog softphoneActDialog;
	
	/**
	 * Create the outgoing command byte array and send it
	 *
	 */
	public class SoftphoneApi {
		
		void doCommand(int cmd) {
		        // The command byte carries values 1 to 119, all within a single signed byte.
		        context.getPackageManager();
		        if (SoftPhoneApplication.bLog2) Log.e("SoftPhoneActivity", "doCommand " + cmd);
				// Every command goes out as a two-byte frame: the letter 'c', then the command
				// code as a single byte.
				byte [] cmdByteStream = new byte[2];

				cmdByteStream[0] = 'c';
				cmdByteStream[1] = (byte) cmd;
				sendApiCommand(cmdByteStream);
		}
		
	}
	//*****************************************
    /**
     * Complete the outgoing dialed number with the access code, dialling code
     * and dial it
     *
     */
    public void dialStr(String str) {
    	// Example with international code "00", country code "44" and national code "0": "+44 20
    	// 7946" strips to "+44207946", becomes "0044207946", and then "0207946". If dialling is
    	// not implicit, the line access code is put in front.
    	String val = str.replaceAll("[^0-9*#+]","");
    	if (val.length() > 0) {
    		//replace + with international dialling code
    		char firstChar = val.charAt(0);
    		// Only a leading '+' is replaced. A '+' anywhere else survives the strip but matches
    		// no case below, so it is dropped without sending a command.
    		if (firstChar == '+')
    			val = val.replaceFirst(Pattern.quote("+"), app.getInternationalCode());

			// remove redundancy in international numbers
			String redundant = app.getInternationalCode() + app.getCountryCode();
			if (val.startsWith(redundant)) {
				val = val.replaceFirst(redundant, app.getNationalCode());
			}

    		//Logic value from preference call settings - whether to add dialling code
            boolean impl = SoftPhoneApplication.getAppContext().getImplicitDial();
            if (impl == true) {
            	//internal dailling i.e. No accesscode required
            }
            else {
            	//explicit dialling: we add access code - retrieve from call settings
            	val = SoftPhoneApplication.getAppContext().getLineAccessCode() + val;
            }
    		for (int i = 0; i < val.length(); i++) {
    			char ch = val.charAt(i);
                // Digits 1-9 send their own value, '0' sends 10, '*' sends 11 and '#' sends 12.
                switch (ch) {
                case '1':
                    softphoneApiDialog.doCommand(1);
                    break;
                case '2':
                    softphoneApiDialog.doCommand(2);
                    break;
                case '3':
                    softphoneApiDialog.doCommand(3);
                    break;
                case '4':
                    softphoneApiDialog.doCommand(4);
                    break;
                case '5':
                    softphoneApiDialog.doCommand(5);
                    break;
                case '6':
                    softphoneApiDialog.doCommand(6);
                    break;
                case '7':
                    softphoneApiDialog.doCommand(7);
                    break;
                case '8':
                    softphoneApiDialog.doCommand(8);
                    break;
                case '9':
                    softphoneApiDialog.doCommand(9);
                    break;
                case '*':
                    softphoneApiDialog.doCommand(11);
                    break;
                case '0':
                    softphoneApiDialog.doCommand(10);
                    break;
                case '#':
                    softphoneApiDialog.doCommand(12);
                    break;
                }
    		}
    		// Sent once, after the last digit, only when at least one character survived the
    		// strip.
    		softphoneApiDialog.doCommand(16);
    	}
    }
    
    
    /**
     * Sends the stripped digits as they are, with no access code and no prefix rewriting. A '+'
     * sends nothing.
     */
    static void directDialStr(String str) {
    	String val = str.replaceAll("[^0-9*#+]","");
    	if (val.length() > 0) {
    		for (int i = 0; i < val.length(); i++) {
    			char ch = val.charAt(i);
                switch (ch) {
                case '1':
                    softphoneApiDialog.doCommand(1);
                    break;
                case '2':
                    softphoneApiDialog.doCommand(2);
                    break;
                case '3':
                    softphoneApiDialog.doCommand(3);
                    break;
                case '4':
                    softphoneApiDialog.doCommand(4);
                    break;
                case '5':
                    softphoneApiDialog.doCommand(5);
                    break;
                case '6':
                    softphoneApiDialog.doCommand(6);
                    break;
                case '7':
                    softphoneApiDialog.doCommand(7);
                    break;
                case '8':
                    softphoneApiDialog.doCommand(8);
                    break;
                case '9':
                    softphoneApiDialog.doCommand(9);
                    break;
                case '*':
                    softphoneApiDialog.doCommand(11);
                    break;
                case '0':
                    softphoneApiDialog.doCommand(10);
                    break;
                case '#':
                    softphoneApiDialog.doCommand(12);
                    break;
                }
    		}
    		softphoneApiDialog.doCommand(16);
    	}
    }

    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
		SoftPhoneApplication.bFocusState = hasFocus;
        if ((SoftPhoneApplication.bLog == true) || (SoftPhoneApplication.bLog3 == true)) {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            String timeString = now.format("%c");
            DBG_LOG("onWindowFocusChanged  " + timeString + " " + hasFocus);
            Log.e("SoftPhoneActivity", "onWindowFocusChanged  " + timeString + " " + hasFocus);
        }
        if (hasFocus) {
        	SoftPhoneApplication.bFocusAlive = true;
        	
        	
        	//clear any focus notifications when coming back into focus
			NotificationManager nman = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nman != null) {
				// Notification 15 is cancelled only when the incoming-call flag is set. The ringer
				// is restarted with 119 only if the phone is still ringing. Notification 16 is
				// cancelled on every focus gain.
				if (SoftPhoneApplication.bNotifIncomfire == true) {
					if (SoftPhoneApplication.bLog5) Log.e("FIRE", "CANCEL notif4");
					nman.cancel(15);
					SoftPhoneApplication.bNotifIncomfire = false;
					if (SoftPhoneApplication.bRinging) {
						if (SoftPhoneApplication.bLog5) Log.e("FIRE", "bRinging SET restart ringing");
						if (softphoneApiDialog != null) {
			                softphoneApiDialog.doCommand(119);//119 restart ringer
						}
					}
				}
				nman.cancel(16);
			}
        	
        	
            if (SoftphoneDialog.bInSettings == true) {
            	if (SoftPhoneApplication.bLog == true) Log.e("SoftPhoneActivity", "return from settings");
            }
            if (SoftphoneDialog.bVoicemailRequest == true) {
            	if (SoftPhoneApplication.bLog == true) Log.e("SoftPhoneActivity", "return from VM request");
            }
            if (mHandler != null) {
                //send message to get status
            	if (timerTask1 != null) {
                    // Removing the task first keeps it from being queued twice when focus returns
                    // repeatedly. It then runs one second after focus comes back.
                    mHandler.removeCallbacks(timerTask1);
                    mHandler.postDelayed(timerTask1, 1000); // status call soon
            	}
            }
			checkBattery();

		}
        else {
			if (mHandler != null) {
				if (timerTask1 != null) {
					// Status polling stops while the window has no focus.
					mHandler.removeCallbacks(timerTask1);
				}
			}
		}
        if (softphoneActDialog != null) {
            // Rebinds the shared dialog to this instance on every focus change, even when focus is
            // lost.
            softphoneActDialog.setDialogActivity(this);
			if (hasFocus) {
				softphoneActDialog.handleStart();
			}

        }
    }

    
    public void breakKeyguard(int wl) {
        if ((SoftPhoneApplication.bLog == true) || (SoftPhoneApplication.bLog3 == true)) {
        	switch (wl) {
        	case 0:
        		Log.e("SoftPhoneActivity", "breakKeyguard noWL");
                DBG_LOG("breakKeyguard noWL");
        		break;
        	case 1:
                Log.e("SoftPhoneActivity", "breakKeyguard partialWL");
                DBG_LOG("breakKeyguard partialWL");
        		break;
        	case 2:
        		Log.e("SoftPhoneActivity", "breakKeyguard full");
                DBG_LOG("breakKeyguard full");
        		break;
        	case 3:
        		Log.e("SoftPhoneActivity", "breakKeyguard ringWL");
                DBG_LOG("breakKeyguard ringWL");
        		break;
        	case 4:
        		Log.e("SoftPhoneActivity", "breakKeyguard callWL");
                DBG_LOG("breakKeyguard callWL");
        		break;
    		default:
        		Log.e("SoftPhoneActivity", "breakKeyguard invalid value " + wl);
                DBG_LOG("breakKeyguard invalid value " + wl);
        	}
        }
    	
		// 0, 1 and any unknown level clear all four flags. 2 and 3 set them all. 4 keeps the
		// screen on without turning it on. The keyguard flags are changed only while the device is
		// locked.
		switch (wl) {
		case 0:
		case 1:
		default:
			// Window flags have to be changed on the UI thread, so callers may invoke this from
			// any thread.
			runOnUiThread(new Runnable() {
	            public void run() {
	            	Window window = getWindow();
	        		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
	            	if(keyguardManager.isKeyguardLocked()) {
			            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	            	}
		            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            }
			});
			break;
		case 2:
		case 3:
			runOnUiThread(new Runnable() {
	            public void run() {
	            	Window window = getWindow();
	        		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
	            	if(keyguardManager.isKeyguardLocked()) {
	            		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	            	}
		            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


	            }
			});
			break;
		case 4:
			runOnUiThread(new Runnable() {
	            public void run() {
	            	Window window = getWindow();
					KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
	            	if(keyguardManager.isKeyguardLocked()) {
	            		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	            		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	            	}

		            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	            }
			});
			break;
		}
	}
	

    
    /**
     *
     * decode server id from provisioning code
     *
     */    
    public int SYS_GetServerIdFromProvCode(String str) {
		int i = 0;
		int len = str.length();
		// At least two characters are needed: the first is the key and the rest carry the id.
		// Returns -1 on a short code, -1 on a bad character, and 0 after storing provServerId.
		if (len < 2) {
			Log.e("SoftPhoneActivity", "GetServer: Invalid len - must be at least 2");
			return -1;
		}
		else {
			val = 0;
			// decode server id char
			char serverchar = str.charAt(0);
			// Any nonzero status is returned unchanged. provServerId then keeps its old value, but
			// val may already hold a partial sum.
			int temp = SYS_b32_decode(serverchar);
			if (temp != 0)
			{
				Log.e("SoftPhoneActivity", "GetServer: invalid char in provCode_ServerId");
				return temp;
			}
			int shift = 4;
			// The decoded first character is kept as the key for every later position, so it must
			// be read before the loop.
			rnum = tempVal;
			for (i=0;i<(len-1);i++)
			{
				serverchar = str.charAt(i+1);
				temp = SYS_b32_decode(serverchar);
				if (temp != 0)
				{
					Log.e("SoftPhoneActivity", "GetServer: invalid char in provCode_ServerId");
	                return temp;
				}
				// The key for each position is (i + 4 + first decoded value) % 32. For "BC": B
				// gives 1, so rnum is 1; C gives 2, and 2 ^ ((0 + 4 + 1) % 32) = 2 ^ 5 = 7, so
				// provServerId is 7.
				tempVal ^= (((i + shift + rnum) % 32));
				// Digits are little-endian: the character after the server char weighs 32^0, the
				// next 32^1, and so on. Every weight is a power of two, so the cast from Math.pow
				// is exact.
				val += tempVal * ((long) Math.pow(32, i));
			}
			provServerId = val;

		} //elseif len >=2
		return 0;
	}

	/**
	 * Reports success or failure only through its return value (0, or -1 for a character outside
	 * b32_enc). The decoded value, the table index 0..31, is left in the field tempVal, which
	 * callers read right after the call.
	 */
	int SYS_b32_decode(char machina) {
		int i = 0;
		tempVal = 0;
		while (i<32)
		{
			if (machina == b32_enc[i]) {
				tempVal = i;
				return 0;
			}
			i++;
		}
		Log.e("SoftPhoneActivity", "SYS_b32_decode: Invalid char " + machina);
		return -1; //in case it got to here add an error
	}


	int getProfileThumb(String who) {
		try {
			// The sum of the character codes, skipping spaces, picks the image. For example "Al"
			// gives 65 + 108 = 173, and 173 % 6 = 5, so profile5 is used. A null name throws and
			// falls back to profile1.
			int pronum = getIntPic(who) % rivNum;
			switch (pronum) {
			case 0:
				return R.drawable.profile0;
			case 1:
				return R.drawable.profile1;
			case 2:
				return R.drawable.profile2;
			case 3:
				return R.drawable.profile3;
			case 4:
				return R.drawable.profile4;
			case 5:
				return R.drawable.profile5;
			default:
				return R.drawable.profile6;
			}
		} catch (Exception e) {
			Log.e("SoftPhoneActivity", "exce after photob");
			return R.drawable.profile1;
		}
	}


    private int getIntPic(String who) {
    	int len = who.length();
    	int total = 0;
    	for (int i = 0; i < len; i++) {
    		if (who.charAt(i) != ' ') {
    			total += who.charAt(i);
    		}
    	}
    	return total;
    }
    
    public AsYouTypeFormatter aytf = null;
    
    
    /**
     * Check phonenumbers formatting using Google phoneformatter package.
     *
     */
    public String check_formatting(String ss) {
    	String origed = "";
    	String s = "";
    	String codestr = "";
    	String areastr = "";
    
    	// Returns null for null input, and also for input with no dialable characters when a
    	// formatter is set.
    	if (ss == null)
    	    return null;
    	if (aytf != null) {
        	aytf.clear();
        	origed = ss.replaceAll("[^0-9*#+]","");
        	if (origed.length() == 0)
        		return null;
        	// Digits are fed to the formatter one at a time. Only its output after the last digit
        	// is kept.
        	for (int i = 0; i < origed.length(); i++) {
        		char ch = origed.charAt(i);
        		s = aytf.inputDigit(ch);
        	}
    	}
    	else {
    		s = ss;
    	}

    	try {
    		PhoneNumberUtil phnu = PhoneNumberUtil.getInstance();
			PhoneNumberOfflineGeocoder pnog = PhoneNumberOfflineGeocoder.getInstance();

			Phonenumber.PhoneNumber np = phnu.parse(s, Locale.getDefault().getCountry());
			PhoneNumberUtil.PhoneNumberType pt = phnu.getNumberType(np);
			if (pt != PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
				String location= pnog.getDescriptionForValidNumber(np, Locale.getDefault());
				Toast toast = Toast.makeText(this, location, Toast.LENGTH_SHORT);
				toast.show();
			}
    		else {
    			// A number of 5 to 8 characters that did not match a type is checked again with
    			// the national and area prefixes in front.
    			if (s.length() > 4) {
    				if (s.length() < 9) {
    					pt = phnu.getNumberType(phnu.parse(SoftphoneDialog.sNational + SoftphoneDialog.sArea + s, Locale.getDefault().getCountry()));
    					if (pt != PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
    						String location= pnog.getDescriptionForValidNumber(np, Locale.getDefault());
    						Toast toast = Toast.makeText(this, location, Toast.LENGTH_SHORT);
    						toast.show();
    					}
    				}
    			}
    		}
    		if (np.hasCountryCode() && np.hasNationalNumber()) {
	    		String scode = String.valueOf(np.getCountryCode());
	    		int space1 = s.indexOf(' ');
	    		int space2 = -1;
	    		if (space1 != -1)
	    			space2 = s.indexOf(' ', space1 + 1);
	    		int space3 = -1;
	    		if (space2 != -1)
	    			space3 = s.indexOf(' ', space2 + 1);

	    		if (space1 != -1) codestr += s.substring(0, space1);
	    		if (space2 != -1) areastr = s.substring(space1 + 1, space2);
	    		int findstart;
	    		int findend;
	    		// Brackets go around the group after the one that holds the country code. "+44 20
	    		// 7946 0000" becomes "+44(20)7946 0000". When no group holds it, the first group
	    		// is wrapped: "020 7946 0000" becomes "(020)7946 0000".
	    		if (codestr.contains(scode)) {
	    			findstart = space1;
	    			findend = space2;
	    		}
	    		else {
	    			if (areastr.contains(scode)){
						findstart = space2;
						findend = space3;
	    			}
	    			else
	    			{
	    				findstart = 0;
	    				findend = space1;
	    			}
	    		}
	    		if (findstart != -1) {
	    			if (findend != -1) {
	    				if (findstart == 0) {
	    					// The closing bracket is inserted first, so the index of the opening
	    					// bracket is not shifted.
	    					s = s.substring(0, findend) + ")" + s.substring(findend + 1);
	    					s = "(" + s;
	    				}
	    				else {
	    					s = s.substring(0, findend) + ")" + s.substring(findend + 1);
	    					s = s.substring(0, findstart) + "(" + s.substring(findstart + 1);
	    				}
	    			}
	    		}
    		}
    	} catch (NumberParseException npe) {
    		// On a parse failure the formatter output is returned without brackets.
    		Log.d("SoftPhoneActivity", "No parse " + s);
    	}
    	return s;
    }
    
    
    public void rejectRing() {
        if (softphoneApiDialog != null) {
            softphoneApiDialog.doCommand(18);
        }
    }
    
    public void restartStream() {
        if (softphoneApiDialog != null) {
            softphoneApiDialog.doCommand(118);//118 restart streaming
        }
    }



	public void checkBattery() {
		// Everything below needs API 29+. This includes isBackgroundRestricted and the
		// battery-optimisation query.
		if (Build.VERSION.SDK_INT <= 28) {
			//battery checks only on API 29+
			return;
		}
		if (SoftPhoneActivity.iConnectionState != 5) {
			return;
		}
		PowerManager battOpsPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (battOpsPowerManager != null) {
			// Either an active optimisation or the stored batt2Chk flag switches to the battery
			// screen and stops all further checks.
			if (battOpsPowerManager.isIgnoringBatteryOptimizations(getPackageName()) == false
					|| SoftPhoneApplication.getAppContext().getBatt2Chk()) {
				Log.e("BATT", "Battery Optimisation");
				changeDisplay(R.layout.batteryops);
				return;
			}
			if (SoftPhoneApplication.bPauseConnection) {
				SoftPhoneApplication.bPauseConnection = false;
				changeDisplay(-1);
			}
		}

		if (apps != null) {
			if (apps.GetAllStates(-1, 0) == false)
				return;
			
		}
		// Checked again because GetAllStates may have been called in between.
		if (iConnectionState != 5)
			return;
		
		int resCounter = SoftPhoneApplication.getAppContext().getResCounter();
		
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			// Of the three warnings, only one is raised per call, in this priority. Only the
			// background-restriction dialog appears on every call.
			if (activityManager.isBackgroundRestricted()) {
				// Battery Optimisation/Background process restriction
				Log.e("BATT", "BATT - BackgroundRestricted");
				if (softphoneActDialog != null)
					softphoneActDialog.DBG_LOG("BATT - BackgroundRestricted");

				// Add the buttons
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				String myQuit = app.getString(R.string.sayYes);
				String myBatt = app.getString(R.string.sayNo);
				builder.setMessage(app.getString(R.string.askBackground));
				builder.setTitle(app.getString(R.string.Background));
				builder.setPositiveButton(myQuit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = new Intent();
							intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
							Uri uri = Uri.parse("package:" + getPackageName());
							intent.setData(uri);
							startActivityForResult(intent, 0);
						} catch (Exception e) {
						}
					}
				});
				builder.setNegativeButton(myBatt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//resume
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

			} else if (checkBackgroundDataRestricted()) {
				// Background Data setting
				Log.e("BATT", "BATT - checkBackgroundRestricted");
				if (softphoneActDialog != null)
					softphoneActDialog.DBG_LOG("BATT - checkBackgroundRestricted");

				// Shown when resCounter is 10, 30, 50 and so on, which is once every 20 calls.
				if (resCounter % 20 == 10) {
					// Add the buttons
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String myQuit = app.getString(R.string.sayYes);
					String myBatt = app.getString(R.string.sayNo);
					builder.setMessage(app.getString(R.string.askBackgroundData));
					builder.setTitle(app.getString(R.string.BackgroundData));
					builder.setPositiveButton(myQuit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intent = new Intent();
								intent.setAction("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS");
								Uri uri = Uri.parse("package:" + getPackageName());
								intent.setData(uri);
								startActivityForResult(intent, 0);
							} catch (Exception e) {
							}

						}
					});
					builder.setNegativeButton(myBatt, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//resume
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();

				}
			} else if (SoftPhoneApplication.gsmSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				// No sim card
				if (softphoneActDialog != null)
					softphoneActDialog.DBG_LOG("SIMCARD missing");

				if (resCounter % 20 == 10) {
					// Add the buttons
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(app.getString(R.string.askSimcard));
					builder.setTitle(app.getString(R.string.Simcard));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//resume
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}

			// The counter advances on every call that gets this far, whether or not a dialog is
			// shown. It wraps from 1000 back to 1, and the next dialog then comes at 10.
			resCounter++;
			if (resCounter == 1000)
				resCounter = 1;
			
			SoftPhoneApplication.getAppContext().setResCounter(resCounter);
		} //activity manager

	}

    public boolean checkBackgroundDataRestricted() {
		ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cmgr == null) {
			return false;
		}
		else {
			// Before API 24 the status cannot be queried, so data is reported as unrestricted.
			if (Build.VERSION.SDK_INT >= 24) {
				return cmgr.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED; //background data restricted
			}
		}
    	return false;
    }



	
}
