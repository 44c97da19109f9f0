/*
 * Preference screen that stores one destination setting through the application context's
 * setDOBpref, as a setting code plus a display string. A destination arrives in one of four ways:
 * a typed number that numberCheckListener classifies against the shared internal contact lists,
 * the voicemail or disable entries handled in onPreferenceClick, or a device contact chosen in a
 * picker whose result comes back in onActivityResult. onCreate and onWindowFocusChanged both
 * redraw the "_setting" entry from getSetting() and getDest(), so a stored change shows once the
 * window has focus again. The protected hooks let a subclass reuse the screen with another
 * resource, key prefix and stored setting.
 */
package com.elronix.softphonelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import dialog.SoftphoneDialog;

public class DobActivity extends PreferenceActivity
	implements Preference.OnPreferenceClickListener
{
	private SharedPreferences spref = null;	

	/**
	 * The forwarding this screen sets: busy here, all calls in DivActivity, no answer in
	 * DnaActivity.
	 */
	protected int prefsId() { return R.xml.dob; }
	/**
	 * Every preference key used here is this prefix followed by _number, _setting, _voicemail,
	 * _disable or _contact.
	 */
	protected String prefix() { return "dob"; }
	/**
	 * A value of "0" is read as disabled by the title refresh; any other value counts as enabled,
	 * and getDest() is shown as the summary.
	 */
	protected String getSetting() { return SoftPhoneApplication.getAppContext().getDOBSetting(); }
	protected String getDest() { return SoftPhoneApplication.getAppContext().getDOBDest(); }
	/**
	 * Every call in this class passes suppress as false; setting is a code such as "N_<number>",
	 * "L_0_<number>" or "0", and dest is the text shown in the summary.
	 */
	protected void setPref(String setting, String dest, boolean suppress) { SoftPhoneApplication.getAppContext().setDOBpref(setting, dest, suppress); }
	
	/**
	 * Returns false, so the typed value is not kept, when it is the user's own extension or when
	 * no contact list is loaded; otherwise it stores a setting and returns true. Keys other than
	 * the number key pass through unchecked.
	 */
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener()
	{	
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (preference.getKey().compareTo(prefix()+"_number")==0)
			{
				try
				{
					// The semaphore guards the shared internalContact lists, which
					// ExtendedCursorAdapter also reads; each return path below releases it first
					// so the permit is given back. If acquire is interrupted no permit was taken,
					// so nothing is released.
					SoftphoneDialog.contactsem.acquire();

					int	 i=0;

					// is destination itself
					if (newValue.equals(SoftPhoneApplication.sMyExtn))
					{ 
						SoftphoneDialog.contactsem.release();
						return false;
					}
					// is contacts list missing
					if (SoftphoneDialog.internalContactIdx==null)
					{
						SoftphoneDialog.contactsem.release();
						return false;
					}
					// The Extns, Type and Names lists are indexed with the same i as this size, so
					// each must hold at least size entries.
					int size = SoftphoneDialog.internalContactIdx.size();
					// is destination an internal line
					if (SoftphoneDialog.internalContactExtns!=null&&
					    SoftphoneDialog.internalContactNames!=null)
					{
						// Stops at the first entry whose extension equals the typed value and
						// whose type is extension, group or skill; with no match i ends at size,
						// and when either list is null i is set to size so the value is never
						// treated as internal.
						for (i=0; i<size; i++)
							if (newValue.equals(SoftphoneDialog.internalContactExtns.get(i)) &&
							    (SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_EXTN)||
							     SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_GROUP)||
						             SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_SKILL)))
										break;
					}
					else
						i=size;
					// dest is an internal line
					if (i<size)
					{
						// Internal line: the setting is "N_" plus the number, and the summary
						// shows the contact name stored at the same index.
						setPref("N_"+newValue, SoftphoneDialog.internalContactNames.get(i), false);
					}
					// is an AA service (4 digit extn starting with '7')
					else
					if (newValue.toString().length()==4 && newValue.toString().startsWith("7"))
					{
						// For example "7001" is stored as setting "N_7001" with summary "AA 7001".
						setPref("N_"+newValue, "AA "+newValue, false);
					}
					// is a 'line' prefix with the user's line access code
					else
					{
						// Any other value is external: typed "5550100" with line access code "9"
						// gives setting "L_0_5550100" and summary "(9)5550100".
						setPref("L_0_"+newValue, "("+SoftPhoneApplication.getAppContext().getLineAccessCode()+")"+newValue, false);
					}
					SoftphoneDialog.contactsem.release();
				}
				catch (InterruptedException e)
				{
					Log.e("DOB","ConSema exception");
				}
			}
			// Returning true lets the EditTextPreference keep the typed text.
			return true;
		}
	};	

	@SuppressWarnings("deprecation")
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(prefsId());
		
		spref = SoftPhoneApplication.getAppContext().getPrefs();

		// Same title and summary logic as onWindowFocusChanged; a layout without a "_setting"
		// entry is tolerated.
		EditTextPreference cpref = (EditTextPreference) findPreference(prefix()+"_setting");
		if (cpref!=null)
			if (getSetting().equals("0"))
			{
				cpref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				cpref.setSummary("  ");
			}
			else
			{
				cpref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
				cpref.setSummary("-> "+getDest());
			}

		// Each handler is attached only if the layout defines that key, so a resource lacking some
		// of these entries still loads.
		Preference NumPreference = findPreference(prefix()+"_number");
		if (NumPreference!=null)
			NumPreference.setOnPreferenceChangeListener(numberCheckListener);

		Preference VMPreference = findPreference(prefix()+"_voicemail");
		if (VMPreference!=null)
			VMPreference.setOnPreferenceClickListener(this);

		Preference DISPreference = findPreference(prefix()+"_disable");
		if (DISPreference!=null)
			DISPreference.setOnPreferenceClickListener(this);

		Preference CTPreference = findPreference(prefix()+"_contact");
		if (CTPreference!=null)
			CTPreference.setOnPreferenceClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasfocus)
	{
		super.onWindowFocusChanged(hasfocus);
		// Redrawn each time the window gains focus, so a destination stored while the window was
		// not focused appears in the title and summary.
		if (hasfocus == true)
		{
	    	EditTextPreference cpref = (EditTextPreference) findPreference(prefix()+"_setting");
			if (cpref!=null)
				if (getSetting().equals("0"))
				{
					cpref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
					cpref.setSummary("  ");
				}
				else
				{
					cpref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
					cpref.setSummary("-> "+getDest());
				}
		}
	}
	
	/**
	 * Handles the voicemail, disable and contact keys and returns true for them; any other key
	 * returns false.
	 */
	public boolean onPreferenceClick (Preference preference)
	{
		if (preference.getKey().compareTo(prefix()+"_voicemail")==0)
		{
			// Voicemail is stored as internal target "*99" with summary "Voicemail".
			setPref("N_*99", "Voicemail", false);
			return true;
		}

		else if (preference.getKey().compareTo(prefix()+"_disable")==0)
		{
			// Storing "0" makes the title refresh show the disabled text with a blank summary.
			setPref("0", "disabled", false);
			return true;
		}

		else if (preference.getKey().compareTo(prefix()+"_contact")==0)
		{
	        // Setting the phone content type limits the picker to phone numbers, so the returned
	        // URI points at a phone row that has a NUMBER column.
	        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	        i.setType(Phone.CONTENT_TYPE);
	        // CONTACT_DIV must match the request code checked in onActivityResult.
	        startActivityForResult(i,SoftPhoneActivity.CONTACT_DIV);  // get activity result                                                               
			return true;
		}

		
		return false;
	}

	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		super.onActivityResult(reqCode, resCode, data);

		// Other request codes and cancelled picks (resCode not RESULT_OK) leave the setting
		// unchanged.
		if (reqCode==SoftPhoneActivity.CONTACT_DIV) 
		{
			if (resCode==RESULT_OK) 
			{
				if (data!=null)
				{
					Uri contactData = data.getData();
					if (contactData != null)
					{
						Cursor c = null;
						try
						{
							// Only the first row is read, and column 0 is NUMBER; a picked number
							// is always stored as an external line, without the internal-contact
							// check the typed path does.
							c = getContentResolver().query(contactData, new String[] {Phone.NUMBER, Phone.TYPE }, null, null, null);
							if (c != null && c.moveToFirst())
							{
								String number = c.getString(0);
								setPref("L_0_"+number, "("+SoftPhoneApplication.getAppContext().getLineAccessCode()+")"+number, false);
							}
						} 
						finally 
						{
							// The finally block closes the cursor even when the query or the read
							// throws.
							if (c != null) 
							{
								c.close();
								c = null;
							}
						}
					}
				} 
			}
		}
	}

}
