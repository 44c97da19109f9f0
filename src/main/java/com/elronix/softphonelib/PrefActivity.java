/*
 * Builds the softphone settings screen from the preferences XML and fills each entry's summary
 * from values held by SoftPhoneApplication and the static state of SoftphoneDialog. onCreate dims
 * the PBX-dependent entries when the PBX socket is not connected and wires click handling.
 * onPreferenceClick opens the ringtone picker or the forwarding, advanced and log-out screens.
 * When the window regains focus, onWindowFocusChanged re-reads the forwarding and ringtone values
 * so that edits made in those screens show up. onActivityResult stores the picked ringtone and, on
 * API 26 and later, replaces the numbered pair of notification channels that carry the custom ring
 * sound.
 */
package com.elronix.softphonelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import dialog.SoftphoneDialog;

/**
 * Serves as its own click listener; onCreate registers it on the ringtone, log-out and advanced
 * entries, and on the forwarding entries only while the PBX socket is connected.
 */
public class PrefActivity  extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	/**
	 * Request code passed to the ringtone picker; onActivityResult acts only on results that carry
	 * this code together with RESULT_OK.
	 */
	private static final int GET_RINGTONE_REQ = 0;
	/**
	 * Shared preferences obtained in onCreate; the field stays null until then, and
	 * onWindowFocusChanged checks for that before refreshing summaries.
	 */
	private SharedPreferences spref = null;
    
	/**
	 * Builds the list, then looks up each entry by key and either fills its summary or disables
	 * it; findPreference returns null for a key absent from the XML, and that entry is skipped.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {	
		super.onCreate(savedInstanceState);
		
	    // Flag that the preferences activity is active
		SoftPhoneApplication.bPrefActive = true;
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		
	    spref = SoftPhoneApplication.getAppContext().getPrefs();	
	    
	    // Turn off the "Caller ID" and "Dont Disturb" preferences if in group mode, or if PBX not connected
	    SwitchPreference pref = (SwitchPreference)findPreference("CLI");
	    if (pref != null) 
	    {
	    	// By Java precedence this reads as (not group mode AND a group number set) OR socket
	    	// not connected, so the switch is disabled in either case and stays enabled only when
	    	// connected and not in that group state.
	    	if (!SoftphoneDialog.bDublineGroupMode && SoftphoneDialog.sGroupModeNumber != null || !SoftphoneDialog.bPbxSocketConnected)
	    	{
	    		pref.setEnabled(false);
	    	}
	    }
	    
	    pref = (SwitchPreference)findPreference("DND");
	    if (pref != null) 
	    {
	    	// Same test as for CLI, so both switches are enabled or disabled together.
	    	if (!SoftphoneDialog.bDublineGroupMode && SoftphoneDialog.sGroupModeNumber != null || !SoftphoneDialog.bPbxSocketConnected)
	    	{
	    		pref.setEnabled(false);
	    	}
	    }	    
	    
	    // Show current delay for forward on no answer, or dim if not connected
	    Preference p;
	    p = findPreference("dna_time");
	    if (p != null) 
	    {
	    	if (SoftphoneDialog.bPbxSocketConnected)
	    	{
				// Adds the second ring destination after the delay only when one is set; e.g.
				// delay 15 and destination 205 give "15s -> 205", while an empty destination gives
				// "15s".
				if (SoftPhoneApplication.getAppContext().getRingDest2().length() > 0)
					p.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getRingDest2());
				else
					p.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s");
	    	}
	    	else
	    	{
	    		p.setEnabled(false);
	    	}
	    }

	    // Show current values for forward all calls and forward on no answer, or dim if not connected
	    p = findPreference("forward_all");
	    if (p != null) 
	    {
	    	if (SoftphoneDialog.bPbxSocketConnected)
	    	{
	           	p.setOnPreferenceClickListener(this);
				// A setting string of "0" shows the localized disabled text; any other value shows
				// the destination after an arrow. The no-answer and busy entries below follow the
				// same rule.
				if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0"))
					p.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				else
					p.setSummary("-> " + SoftPhoneApplication.getAppContext().getDIVDest());
	    	}
	    	else
	    	{
	    		p.setEnabled(false);
	    	}
	    }	
	    
	    p = findPreference("forward_noans");
	    if (p != null) 
	    {
	    	if (SoftphoneDialog.bPbxSocketConnected)
	    	{
	           	p.setOnPreferenceClickListener(this);
				// The no-answer summary also carries the delay, e.g. setting "1", delay 20 and
				// destination 300 give "20s -> 300".
				if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0"))
					p.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				else
					p.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s -> " + SoftPhoneApplication.getAppContext().getDNADest());
	    	}
	    	else
	    	{
	    		p.setEnabled(false);
	    	}
	    }
	    
	    p = findPreference("forward_busy");
	    if (p != null) 
	    {
	    	if (SoftphoneDialog.bPbxSocketConnected)
	    	{
	           	p.setOnPreferenceClickListener(this);
				if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0"))
					p.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				else
					p.setSummary("-> " + SoftPhoneApplication.getAppContext().getDOBDest());
	    	}
	    	else
	    	{
	    		p.setEnabled(false);
	    	}
	    }	
	    
	    // Setup tone preference
	    p = findPreference("ringToneKey");
	    if (p != null)
	    {
	    	String ringUriStr, ringUriTitle;
	    	// Falls back to SoftPhoneApplication.ringUriPath when no ringtone string is stored, so
	    	// the default tone's title is shown.
	    	ringUriStr = spref.getString("ringTonePref",  SoftPhoneApplication.ringUriPath);
	    	ringUriTitle = getRingToneTitle(ringUriStr);
	        p.setSummary(ringUriTitle);
			p.setOnPreferenceClickListener(this);
	    }
	    
	    // Setup softphone user number and name
	    p = findPreference("extn_setting");
	    if (p != null)
	    {
	    	// Both extension and name must be known to show the three-part user, name and system
	    	// summary; if either is missing, only the app version is shown.
	    	if (SoftPhoneApplication.sMyExtn != null && SoftPhoneApplication.sMyName != null)
	    	{
	    		p.setSummary(getResources().getString(R.string.user_number) + ": " 
	    				     + SoftPhoneApplication.sMyExtn + "\n" + getResources().getString(R.string.user_name) + ": " 
	    				     + SoftPhoneApplication.sMyName + "\n\n" + getResources().getString(R.string.system_name) + ": " 
	    				     + SoftphoneDialog.sSystemInfo);
	    	} 
	    	else
	    	{
	    		p.setSummary(SoftPhoneApplication.getAppContext().getAppVersion() + "");
	    	}		
	    }
	    
	    // Setup group membership list
	    if (SoftPhoneActivity.grpdevices != null && SoftPhoneActivity.grpdevices.size() != 0)
	    {
		    // Looked up only when the group list is non-empty, so otherwise the entry keeps the
		    // enabled state it has in the XML.
		    p = findPreference("group_setting");
		    if (p != null)
		    {
		    	p.setEnabled(true);
		    	String s1 = "";
		        // Builds one line per group device and marks a leader with an asterisk; e.g. a
		        // leader with number 201 and name Sales yields "    *Grp: 201  [Sales]".
		        for (int j=0; j < SoftPhoneActivity.grpdevices.size(); j++)
		        {
		        	grpDevices gdev = SoftPhoneActivity.grpdevices.get(j);
		    		if (gdev.getLeader())
		    			s1 += ("    *Grp: " + gdev.getNumber() + "  [" + gdev.getName() + "]\n");
		    		else
		    			s1 += ("    Grp: " + gdev.getNumber() + "  [" + gdev.getName() + "]\n");
		        }
		        p.setSummary(s1);				
		    }	
	    }
	   
	    // Setup log out and advanced preferences
	    p = findPreference("logOut");
	    if (p != null)
	    {
	       	// Log-out and advanced are wired regardless of the PBX connection.
	       	p.setOnPreferenceClickListener(this);
	    }
	    
	    p = findPreference("advanced");
	    if (p != null)
	    {
	       	p.setOnPreferenceClickListener(this);
	    }	    
    }

	/**
	 * Runs when the window gains or loses focus, including on return from the picker or the
	 * forwarding screens. The refresh below runs only on gaining focus, and only once onCreate has
	 * set spref. Unlike onCreate, it does not check the connection, so disabled entries get their
	 * summaries updated too.
	 */
	@Override
    public void onWindowFocusChanged(boolean flag)
    {
	     super.onWindowFocusChanged(flag);
	     
	     // Retrieve any updated preference values
	     if (flag == true && spref != null)
	     {
	 	    Preference p;
	 	    p = findPreference("dna_time");
	 	    if (p != null) 
	 	    {
	 	    	// Show current delay for forward on no answer
	 			if (SoftPhoneApplication.getAppContext().getRingDest2().length() > 0)
	 				p.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getRingDest2());
	 			else
	 				p.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s");
	 			
	 			// Set input field to accept only numbers
		    	EditTextPreference etp = (EditTextPreference)p;
		    	// The cast assumes dna_time is declared as an EditTextPreference; the number input
		    	// type limits its dialog's field to digits.
		    	EditText et = etp.getEditText();
	           	et.setInputType(InputType.TYPE_CLASS_NUMBER);	 			
	 	    }
		    
		    p = findPreference("forward_all");
		    if (p != null) 
		    {
				// Show current settings for forward call immediate
				if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0"))
					p.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				else
					p.setSummary("-> " + SoftPhoneApplication.getAppContext().getDIVDest());
		    }
		    
		    p = findPreference("forward_noans");
		    if (p != null) 
		    {
		    	// Show current settings for forward on no answer
				if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0"))
					p.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				else
					p.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s -> " + SoftPhoneApplication.getAppContext().getDNADest());
		    }
		    
		    p = findPreference("forward_busy");
		    if (p != null) 
		    {
		    	// Show current settings for forward on busy or Dont Disturb 
				if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0"))
					p.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				else
					p.setSummary("-> " + SoftPhoneApplication.getAppContext().getDOBDest());
		    }
		    
		    p = findPreference("ringToneKey");
		    if (p != null)
		    {
		    	String ringUriStr, ringUriTitle;
		    	ringUriStr = spref.getString("ringTonePref", SoftPhoneApplication.ringUriPath);
		    	ringUriTitle = getRingToneTitle(ringUriStr);
		        p.setSummary(ringUriTitle);
		    }		    
			
	    }
	     
    }	
	
	/**
	 * Handles only the ringtone picker's result. Results for other request codes, such as the
	 * forwarding screens, are ignored here, and those summaries refresh through
	 * onWindowFocusChanged.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        if (resultCode == RESULT_OK && requestCode == GET_RINGTONE_REQ)
        {
           	// A null URI means the picker's Silent entry was chosen; the else branch handles that
           	// by storing an empty ringtone.
           	Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if( uri != null )
            {
       			// On API 26 and later a channel's sound cannot be changed after creation, so the
       			// old pair is deleted and the number in their IDs is advanced before new ones are
       			// made. Example: with ringNotifNum 3, NOTIF_s3 and NOTIF_s3v are deleted and the
       			// counter becomes 4.
       			if (android.os.Build.VERSION.SDK_INT >= 26) 
    			{
    				// Find and delete the incoming call prior ring tone and prior ring tone with vibrate channel
    	        	NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	        	if (mNotificationManager.getNotificationChannel("NOTIF_s" + SoftPhoneApplication.ringNotifNum) != null)
    	        	{
    	        		mNotificationManager.deleteNotificationChannel("NOTIF_s" + SoftPhoneApplication.ringNotifNum );
    	        		Log.e("TAG", "DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum);
    	        	}
    	        	if (mNotificationManager.getNotificationChannel("NOTIF_s" + SoftPhoneApplication.ringNotifNum + "v") != null)
    	        	{
    	        		mNotificationManager.deleteNotificationChannel("NOTIF_s" + SoftPhoneApplication.ringNotifNum + "v");
    	        		Log.e("TAG", "DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "v");
    	        	}
    				// Advanced on every pick on these versions, including the default tone, even
    				// though no channels are created for the default tone.
    				SoftPhoneApplication.ringNotifNum += 1;
    				
    				// Update app setting
                    SoftPhoneApplication.getAppContext().setRingNotifNum(SoftPhoneApplication.ringNotifNum);
    			}
       			
       			// The default tone is stored as the ringUriPath string itself; any other pick is
       			// stored as the picked URI's text.
       			String ringTone = uri.toString();
            	
    	    	// Save new ring tone string
            	if (uri.equals(Uri.parse(SoftPhoneApplication.ringUriPath)))
            	{
            		// If default, store it
                    SoftPhoneApplication.getAppContext().setRingTone(SoftPhoneApplication.ringUriPath);
            	}
            	else
            	{		
                   	SoftPhoneApplication.getAppContext().setRingTone(ringTone);
            	}
        	    Preference p = findPreference("ringToneKey");
        	    if (p != null)
        	    {
        	    	String ringUriStr, ringUriTitle;
        	    	// The summary is rebuilt from the stored value through getRingToneTitle, not
        	    	// from the picked URI directly.
        	    	ringUriStr = spref.getString("ringTonePref", SoftPhoneApplication.ringUriPath);
        	    	ringUriTitle = getRingToneTitle(ringUriStr);
        	        p.setSummary(ringUriTitle);
        	    }
             
    			// The counter was already advanced above, so the new channels take the next ID;
    			// for the default tone only the deleted pair is gone and nothing replaces it.
    			if (android.os.Build.VERSION.SDK_INT >= 26) 
    			{			
    	        	NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		    		// Now create new prior ring tone notification channel with this custom ring tone, and another with vibrate
		    		if (uri.equals(Uri.parse(SoftPhoneApplication.ringUriPath)))
		    		{
		    			// Default tone needs no custom channels
		    		}
		    		else
		    		{
		    			// Created under the advanced ID, e.g. NOTIF_s4, with the picked sound,
		    			// high importance and no vibration; the "v" channel below matches it
		    			// except for vibration.
		    			NotificationChannel notifChannel = new NotificationChannel("NOTIF_s" + SoftPhoneApplication.ringNotifNum, "Incoming Call Selected Tone", NotificationManager.IMPORTANCE_HIGH);
		    			notifChannel.setDescription("Notification to indicate ringing call selected tone");
		    			notifChannel.setSound(uri, null);
		    			notifChannel.enableVibration(false);
		    			notifChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		    			mNotificationManager.createNotificationChannel(notifChannel);		
		    			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) Log.e("PREFS", "NOTIF_s" + SoftPhoneApplication.ringNotifNum + " create");
		    				
		    			NotificationChannel notifChannelVibe = new NotificationChannel("NOTIF_s" + SoftPhoneApplication.ringNotifNum + "v", "Incoming Call Selected Tone with Vibrate", NotificationManager.IMPORTANCE_HIGH);
		    			notifChannelVibe.setDescription("Notification to indicate ringing call selected tone with vibrate");
		    			notifChannelVibe.setSound(uri, null);
		    			notifChannelVibe.enableVibration(true);
		    			// Pattern in milliseconds: start at once, vibrate for 800, then stay still
		    			// for 4200.
		    			notifChannelVibe.setVibrationPattern(new long[]{0, 800, 4200});
		    			notifChannelVibe.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		    			mNotificationManager.createNotificationChannel(notifChannelVibe);		
		    			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) Log.e("PREFS", "NOTIF_s" + SoftPhoneApplication.ringNotifNum + "v create");
		    		}		    			
    			}

             }
            else
             {
      			// Silent: the current pair is deleted and the counter advanced as above, but no
      			// new channels are created.
      			if (android.os.Build.VERSION.SDK_INT >= 26) 
    			{
        			// Now delete current prior ring tone notification channel
    	        	NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	        	if (mNotificationManager.getNotificationChannel("NOTIF_s" + SoftPhoneApplication.ringNotifNum) != null)
    	        	{
    	        		mNotificationManager.deleteNotificationChannel("NOTIF_s" + SoftPhoneApplication.ringNotifNum );
    	        		Log.e("TAG", "DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum );
    	        	}
    	        	if (mNotificationManager.getNotificationChannel("NOTIF_s" + SoftPhoneApplication.ringNotifNum + "v") != null)
    	        	{
    	        		mNotificationManager.deleteNotificationChannel("NOTIF_s" + SoftPhoneApplication.ringNotifNum + "v");
    	        		Log.e("TAG", "DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "v");
    	        	}
    				SoftPhoneApplication.ringNotifNum += 1;
                    SoftPhoneApplication.getAppContext().setRingNotifNum(SoftPhoneApplication.ringNotifNum);
    			}
    			// An empty ringtone string marks no tone, and onPreferenceClick then skips
    			// preselecting an existing URI in the picker.
    			SoftPhoneApplication.getAppContext().setRingTone("");
        	    Preference p = findPreference("ringToneKey");
        	    if (p != null)
        	    {
        	        p.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.none));
        	    }

    			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) Log.e("PREFS", "ringTonePath set to NONE");
  			}
        }
    }
		
	// Handle click on any items in the list
	@Override
	public boolean onPreferenceClick(Preference preference) 
	{
		// Dispatches on the preference key; only the ringtone, no-answer and busy branches return
		// true, and the others fall through to the final false.
		if (preference.getKey().compareTo("ringToneKey") == 0)
		{
		   	// The picker offers both Silent and Default entries; Silent comes back as a null URI,
		   	// which onActivityResult handles.
		   	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
	    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			// The current tone is preselected only when one is stored, since an empty string marks
			// silent.
			if( !SoftPhoneApplication.getAppContext().getRingTone().equals("") )
			{
				 Uri ringUri = Uri.parse(SoftPhoneApplication.getAppContext().getRingTone());
				 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, true);
				 intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringUri);
			}	
	    	// ringUriPath is given as the picker's default URI, and onActivityResult compares the
	    	// returned URI against it to detect the Default entry.
	    	Uri defUri = Uri.parse(SoftPhoneApplication.ringUriPath);
	    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI , defUri);
	    	startActivityForResult(intent, GET_RINGTONE_REQ);
	    	
	    	return true;

		}
		else if (preference.getKey().compareTo("logOut") == 0)
		{
		   	// FLAG_ACTIVITY_CLEAR_TOP finishes this screen and anything above SoftPhoneActivity if
		   	// it is already in the task; the MDS_Prefs extra carries "logout".
		   	Intent extnActivity = new Intent(getApplicationContext(), SoftPhoneActivity.class);
		   	extnActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   	extnActivity.putExtra("MDS_Prefs", "logout");
		   	startActivity(extnActivity);
		}
		else if (preference.getKey().compareTo("advanced") == 0)
		{
		   	Intent advActivity = new Intent(getApplicationContext(), AdvActivity.class);
		   	advActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   	startActivity(advActivity);
		}
		else if (preference.getKey().compareTo("forward_all") == 0)
		{
		   	// The forwarding screens are started for a result using SoftPhoneActivity's request
		   	// codes, but onActivityResult here ignores those codes; their summaries update through
		   	// onWindowFocusChanged.
		   	Intent divActivity = new Intent(getApplicationContext(), DivActivity.class);
		   	divActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   	startActivityForResult(divActivity, SoftPhoneActivity.DIV_SETTINGS);
		}
		else if (preference.getKey().compareTo("forward_noans") == 0)
		{
		   	Intent dnaActivity = new Intent(getApplicationContext(), DnaActivity.class);
		   	dnaActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   	startActivityForResult(dnaActivity, SoftPhoneActivity.DNA_SETTINGS);
		   	
		   	return true;
		}
		else if (preference.getKey().compareTo("forward_busy") == 0)
		{
		   	Intent dobActivity = new Intent(getApplicationContext(), DobActivity.class);
		   	dobActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   	startActivityForResult(dobActivity, SoftPhoneActivity.DOB_SETTINGS);
		   	
		   	return true;
		}

		return false;
	}
	
	/**
	 * Maps a stored ringtone string to display text. ringUriPath gives the localized default name,
	 * and any other resolvable URI gives the ringtone's own title. An empty string, or one for
	 * which no Ringtone is returned, gives the localized none text.
	 */
	private String getRingToneTitle(String ringUri)
	{
	    Ringtone ringTone = RingtoneManager.getRingtone(this, Uri.parse(ringUri));
	    if (ringTone != null && ringUri.length() > 0)
	    {
	    	if (ringUri.equals(SoftPhoneApplication.ringUriPath))
	    		return getResources().getString(R.string.defRingTone);
	    	else
	    		return (ringTone.getTitle(this));
	    }
	    else
	    	return (SoftPhoneApplication.getAppContext().getResources().getString(R.string.none));
	}
	
}
