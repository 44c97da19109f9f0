package com.elronix.softphonelib;

/**
 * Screen for the DNA destination (forward on no answer): the same choices as DobActivity, stored through
 * setDNApref.
 */
public class DnaActivity extends DobActivity
{
	@Override
	protected int prefsId() { return R.xml.dna; }
	@Override
	protected String prefix() { return "dna"; }
	@Override
	protected String getSetting() { return SoftPhoneApplication.getAppContext().getDNASetting(); }
	@Override
	protected String getDest() { return SoftPhoneApplication.getAppContext().getDNADest(); }
	@Override
	protected void setPref(String setting, String dest, boolean suppress) { SoftPhoneApplication.getAppContext().setDNApref(setting, dest, suppress); }
}
