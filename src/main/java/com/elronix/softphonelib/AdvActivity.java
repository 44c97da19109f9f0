/*
 * Shows the advanced settings screen built from the advanced preference XML and reacts to clicks
 * on two of its entries. A click on BlueEnabled only copies the application's stored Bluetooth
 * setting into the static flag SoftPhoneApplication.bBlueEnabled. A click on the other listened
 * entry, defaultId, restores default settings. The reset writes values through the application
 * object and the shared preferences, replaces the ringing notification channels under a new number
 * on API 26 and later, relaunches this screen, and wipes the stored internal contacts. Most of the
 * state it changes is static fields on SoftPhoneApplication and SoftphoneDialog.
 */
package com.elronix.softphonelib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import dialog.SoftphoneDialog;

import java.io.File;

public class AdvActivity extends PreferenceActivity
        implements
        Preference.OnPreferenceClickListener {
	/**
	 * Preferences taken from the application object in onCreate; onPreferenceClick skips the whole
	 * reset while this is null.
	 */
	private SharedPreferences spref = null;
	private static final String TAG = "AdvActivity";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advanced);

		spref = SoftPhoneApplication.getAppContext().getPrefs();

		// Listeners are attached only when the key exists in the loaded XML, so a layout that
		// lacks one of the entries still opens.
		Preference toneinfobut = findPreference("defaultId");
		if(toneinfobut != null)
		  toneinfobut.setOnPreferenceClickListener(this);

		Preference blueenabbut = findPreference("BlueEnabled");
		if(blueenabbut != null )
		  blueenabbut.setOnPreferenceClickListener(this);
	}

	/**
	 * Returns true on every path, marking the click as handled. Keys are compared with compareTo,
	 * so only an exact match of BlueEnabled takes the first branch.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().compareTo("BlueEnabled") == 0) {
			// Reads back the stored Bluetooth choice through the application object rather than
			// using the clicked preference's value.
			SoftPhoneApplication.bBlueEnabled = SoftPhoneApplication.getAppContext().getBlueEnabled();
			return true;
		}

		if(spref != null)
		{

			// Stores SoftPhoneApplication.ringUriPath as the current ring tone; the d and dv
			// channels built below use the same path as their sound.
			SoftPhoneApplication.getAppContext().setRingTone(SoftPhoneApplication.ringUriPath);

			// The regular and the Wi-Fi jitter minimum both get the same
			// SoftphoneDialog.iJitterMin value.
			SoftPhoneApplication.getAppContext().setJitterMin(SoftphoneDialog.iJitterMin);
			SoftPhoneApplication.getAppContext().setJitterMinWiFi(SoftphoneDialog.iJitterMin);

			SoftPhoneApplication.getAppContext().setEncrypt(true);
			SoftPhoneApplication.getAppContext().setSwapMode(0);

			SoftPhoneApplication.getAppContext().setLoggingPref();

			// setEncrypt(true) above already stores the preference. The static flag is set and
			// command 94 is sent to the dialog only when encryption was off in memory, so a
			// repeated reset does not send it again.
			if(!SoftPhoneApplication.bIsEncrypt) {
				SoftPhoneApplication.bIsEncrypt = true;
				SoftPhoneApplication.getAppContext().setEncrypt(true);
				SoftPhoneActivity.softphoneApiDialog.doCommand(94);
			}


			// Preference defaults: aecId and agcId false, aecspkrId and BlueEnabled true,
			// aeclevelId 0; apply() writes them asynchronously.
			SharedPreferences.Editor edit = spref.edit();
			edit.putBoolean("aecId", false);
			edit.putBoolean("aecspkrId", true);
			edit.putInt("aeclevelId", 0);
			edit.putBoolean("agcId", false);
			edit.putBoolean("BlueEnabled", true);
			edit.apply();

			// Notification channels exist only from API 26. The app cannot change a channel's
			// sound or vibration after creating it, so the current set is deleted and a new set is
			// made under the next number. Example: with ringNotifNum 3, NOTIF_3ds, NOTIF_3dsv,
			// NOTIF_3d, NOTIF_3dv, NOTIF_3x and NOTIF_3xv are removed if present, then NOTIF_4ds,
			// NOTIF_4dsv, NOTIF_4d and NOTIF_4dv are created.
			if(Build.VERSION.SDK_INT >= 26) {
				NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

				//DELETE CHANNELS
				if(nm.getNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"ds") != null) {
					nm.deleteNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"ds");
					Log.e(TAG,"DELETE NOTIF_"+SoftPhoneApplication.ringNotifNum+"ds");
				}
				if(nm.getNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"dsv") != null) {
					nm.deleteNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"dsv");
					Log.e(TAG,"DELETE NOTIF_"+SoftPhoneApplication.ringNotifNum+"dsv");
				}
				if(nm.getNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"d") != null) {
					nm.deleteNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"d");
					Log.e(TAG,"DELETE NOTIF_"+SoftPhoneApplication.ringNotifNum+"d");
				}
				if(nm.getNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"dv") != null) {
					nm.deleteNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"dv");
					Log.e(TAG,"DELETE NOTIF_"+SoftPhoneApplication.ringNotifNum+"dv");
				}
				if(nm.getNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"x") != null) {
					nm.deleteNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"x");
					Log.e(TAG,"DELETE NOTIF_"+SoftPhoneApplication.ringNotifNum+"x");
				}
				if(nm.getNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"xv") != null) {
					nm.deleteNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"xv");
					Log.e(TAG,"DELETE NOTIF_"+SoftPhoneApplication.ringNotifNum+"xv");
				}

				//CREATE CHANNELS
				SoftPhoneApplication.ringNotifNum++;
				// The static counter is incremented before any channel is built, so every channel
				// below carries the new number; the number is also stored through the application
				// object.
				SoftPhoneApplication.getAppContext().setRingNotifNum(SoftPhoneApplication.ringNotifNum);

				// Each create is guarded by a lookup, so a channel that already has this ID is
				// left untouched. The ds channel has no sound and no vibration, high importance
				// and public lock-screen visibility.
				if(nm.getNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"ds") == null) {
					NotificationChannel channel = new NotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"ds",
							"Incoming Call Silent",
							NotificationManager.IMPORTANCE_HIGH);

					channel.setDescription("Notification to indicate ringing call no volume");
					channel.setSound(null, null);
					channel.enableVibration(false);
					channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
					nm.createNotificationChannel(channel);
					if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5)
						Log.e(TAG, "NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds create");
				}

				if(nm.getNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"dsv") == null) {
					NotificationChannel channel = new NotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"dsv",
							"Incoming Call Silent with Vibrate",
							NotificationManager.IMPORTANCE_HIGH);

					channel.setDescription("Notification to indicate ringing call no volume with vibrate");
					channel.setSound(null, null);
					channel.enableVibration(true);
					// Vibration pattern in milliseconds: no delay, vibrate for 800, then off for
					// 4200.
					channel.setVibrationPattern(new long[]{0,800,4200});
					channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
					nm.createNotificationChannel(channel);
					if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5)
						Log.e(TAG, "NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv create");
				}

				if(nm.getNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"d") == null) {
					NotificationChannel channel = new NotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"d",
							"Incoming Call Default Tone",
							NotificationManager.IMPORTANCE_HIGH);

					channel.setDescription("Notification to indicate ringing call default tone");
					// The d and dv channels play ringUriPath parsed as a Uri; passing null for the
					// audio attributes leaves them at the default.
					channel.setSound(Uri.parse(SoftPhoneApplication.ringUriPath), null);
					channel.enableVibration(false);
					channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
					nm.createNotificationChannel(channel);
					if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5)
						Log.e(TAG, "NOTIF_" + SoftPhoneApplication.ringNotifNum + "d create");
				}

				if(nm.getNotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"dv") == null) {
					NotificationChannel channel = new NotificationChannel("NOTIF_"+SoftPhoneApplication.ringNotifNum+"dv",
							"Incoming Call Default Tone with Vibrate",
							NotificationManager.IMPORTANCE_HIGH);

					channel.setDescription("Notification to indicate ringing call default tone with vibrate");
					channel.setSound(Uri.parse(SoftPhoneApplication.ringUriPath), null);
					channel.enableVibration(true);
					channel.setVibrationPattern(new long[]{0,800,4200});
					channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
					nm.createNotificationChannel(channel);
					if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5)
						Log.e(TAG, "NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv create");
				}
			}

			// Starts this screen again with CLEAR_TOP under the ADV_SETTINGS request code; the new
			// instance's onCreate loads the preferences holding the values written above.
			Intent intent = new Intent(this, AdvActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, SoftPhoneActivity.ADV_SETTINGS);

			// Deletes the contacts file from app-private storage, empties all five in-memory
			// contact lists in SoftphoneDialog, and then raises bCheckGroups. A failed delete,
			// such as for a missing file, is ignored.
			File deletefile = new File(this.getFilesDir(), SoftPhoneApplication.contactsFile);
			deletefile.delete();
			SoftphoneDialog.fInternalContactIdx.clear();
			SoftphoneDialog.fInternalContactNames.clear();
			SoftphoneDialog.fInternalContactExtns.clear();
			SoftphoneDialog.fInternalContactType.clear();
			SoftphoneDialog.fInternalContactPics.clear();

			SoftPhoneApplication.bCheckGroups = true;

			Toast.makeText(this, ("Default Settings"), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

}
