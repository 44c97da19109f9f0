package com.elronix.softphonelib;

/**
 * Screen for the DIV destination (forward all calls): the same choices as DobActivity, stored through
 * setDIVpref.
 */
public class DivActivity extends DobActivity
{
	@Override
	protected int prefsId() { return R.xml.div; }
	@Override
	protected String prefix() { return "div"; }
	@Override
	protected String getSetting() { return SoftPhoneApplication.getAppContext().getDIVSetting(); }
	@Override
	protected String getDest() { return SoftPhoneApplication.getAppContext().getDIVDest(); }
	@Override
	protected void setPref(String setting, String dest, boolean suppress) { SoftPhoneApplication.getAppContext().setDIVpref(setting, dest, suppress); }
}
