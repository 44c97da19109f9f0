package com.elronix.softphonelib;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Activity hosting the softphone dialler; makeCall routes a dialled string to a service code, the
 * system dialler, a voicemail path or the PBX as key commands.
 */
public class SoftPhoneActivity extends AppCompatActivity
implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener,
		View.OnLongClickListener , SwipeRefreshLayout.OnRefreshListener {
	
	static SoftphoneApi softphoneApiDialog;
	private SoftPhoneApplication app;
	public static AppStates apps=null;

	public static ArrayList<grpDevices> grpdevices = null;
	public static int memoryClass=0;

	private Context context;

	
    /**
     * Returns false when the string was handled locally (emergency number, service code, settings
     * change) or the PBX socket is down, and true when digits were sent or a voicemail dial was
     * started. Strings shorter than two characters skip lookup and dialling but still update the
     * call state and return true.
     */
    public boolean makeCall(String FullNumber) {
    	String Number=FullNumber;
    	if(SoftPhoneApplication.bLog){
    		DBG_LOG("makeCall "+FullNumber);
    		Log.e("SoftPhoneActivity","makeCall "+FullNumber);
    	}
    	boolean app_internal=false;
    	// Reset on every call so a voicemail label from an earlier call does not carry over.
    	SoftphoneDialog.bVoicemailCall=false;
    	
    	String match=null;
    	if(FullNumber.length()>=2){
//Find Contact
	    	Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(FullNumber) ), new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID,PhoneLookup.PHOTO_THUMBNAIL_URI,PhoneLookup.PHOTO_URI }, null, null, null);
	    	try{
	            if(cursor.moveToNext()){
	            	match=cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
	            	String photoThumbStr=cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_THUMBNAIL_URI));
	            	String photoStr=cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_URI));
	            	if(apps!=null){
		            	if(SoftphoneDialog.iCurrentApp==-1){
		            		apps.SetState(-2,0);
		            		apps.SetNameAndNumber(-2,FullNumber,match);
		            		apps.SetPhoto(-2,photoStr); 
		            		apps.SetPhotoThumb(-2,photoThumbStr); 
		            	}else{
		            		apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,FullNumber,match);
		            		apps.SetPhoto(SoftphoneDialog.iCurrentApp,photoStr); 
		            		apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp,photoThumbStr); 
						}
	            	}
	            	Log.d("SoftPhoneActivity","contactMatch len "+FullNumber.length()+" name: "+match);
	            }
	    	}
	    	finally
	        {
	            // Closed in finally so an exception while reading columns does not leak the
	            // cursor.
	            cursor.close();
	        }
	    
	    	app_internal=false;
	    	// The lists are parallel: the loop bound comes from internalContactIdx while Extns,
	    	// Type and Names are read at the same index, so all must be the same length. Only an
	    	// exact extension match of type "3", "4" or "5" counts as internal.
	    	if(SoftphoneDialog.internalContactNames!=null){
		    	for (int i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++)
		    	{
		    		if(SoftphoneDialog.internalContactExtns.get(i).equals(FullNumber)){
		    			if(SoftphoneDialog.internalContactType.get(i).equals("3")||
		    			   SoftphoneDialog.internalContactType.get(i).equals("4")||
		    			   SoftphoneDialog.internalContactType.get(i).equals("5"))
		    			{
		    					   				
		    			Log.d("SoftPhoneActivity","Internal Match "+SoftphoneDialog.internalContactExtns.get(i)+" "+SoftphoneDialog.internalContactNames.get(i));
					    
					    app_internal=true;
					    break;
		    			}
		    		}
		    	}
	    	}
	    	
	    	if(app_internal==false){
		    	// These three-character emergency numbers go to the system dialler with
		    	// ACTION_DIAL, which only pre-fills the number; false stops anything from being
		    	// sent to the PBX.
		    	if((FullNumber.length()==3 && FullNumber.startsWith("112")) || 
		    		(FullNumber.length()==3 && FullNumber.startsWith("999")) ||
		    		(FullNumber.length()==3 && FullNumber.startsWith("911"))){
		    		String urlBrowser="tel:"+FullNumber.trim();
		    		
		    		Intent intent = new Intent(Intent.ACTION_DIAL);
		    		intent.setData(Uri.parse(urlBrowser));
		    		startActivity(intent);
		    		return false;
		    	}
		    	// Equal length plus startsWith is an exact string match; the same pattern is used
		    	// for every fixed code below.
		    	if("*#0000*#".length()==FullNumber.length() && "*#0000*#".startsWith(FullNumber)){
		    		Toast.makeText(this, "It's life, Jim, but not as we know it!", 0).show();
		    		// Logged to Crashlytics before throwing so the message is attached to the
		    		// crash report.
		    		FirebaseCrashlytics.getInstance().log("It's life, Jim, but not as we know it!");
		    		throw new RuntimeException("It's life, Jim, but not as we know it!");
		    	}
		    	if("*#0*#".length()==FullNumber.length() && "*#0*#".startsWith(FullNumber)){
		    		Toast.makeText(this, "Default Settings", Toast.LENGTH_SHORT).show();
		    		SoftPhoneApplication.getAppContext().setRingTone(SoftPhoneApplication.ringUriPath);
		    		SoftPhoneApplication.getAppContext().setJitterMin(SoftphoneDialog.iJitterMin);
		    		SoftPhoneApplication.getAppContext().setJitterMinWiFi(SoftphoneDialog.iJitterMin);
		    		SoftPhoneApplication.getAppContext().setEncrypt(true);
		    		SoftPhoneApplication.getAppContext().setSwapMode(0);
		    		SoftPhoneApplication.getAppContext().setLoggingPref();
		    		// Command 94 is sent only when the in-memory flag actually changes, so
		    		// repeating a code does not resend it.
		    		if(SoftPhoneApplication.bIsEncrypt==false){
		    			SoftPhoneApplication.bIsEncrypt=true;
    					softphoneApiDialog.doCommand(94);
		    		}
		    		return false;
		    	}
		    	if("*#10*#".length()==FullNumber.length() && "*#10*#".startsWith(FullNumber)){
		    		Toast.makeText(this, "Encryption Disabled", Toast.LENGTH_SHORT).show();
		    		SoftPhoneApplication.getAppContext().setEncrypt(false);

		    		if(SoftPhoneApplication.bIsEncrypt==true){
		    			SoftPhoneApplication.bIsEncrypt=false;
    					softphoneApiDialog.doCommand(94);
		    		}
		    		return false;
		    	}
		    	if("*#11*#".length()==FullNumber.length() && "*#11*#".startsWith(FullNumber)){
		    		Toast.makeText(this, "Encryption Enabled (default)", Toast.LENGTH_SHORT).show();
		    		SoftPhoneApplication.getAppContext().setEncrypt(true);

		    		if(SoftPhoneApplication.bIsEncrypt==false){
		    			SoftPhoneApplication.bIsEncrypt=true;
    					softphoneApiDialog.doCommand(94);
		    		}
		    		return false;
		    	}
		    	if(FullNumber.length()==6 && FullNumber.startsWith("*#2") && FullNumber.endsWith("*#")){
		    		int audioMode=0;
		    		try{
		    			// Character 3 is the mode digit: "*#22*#" gives 2. A non-digit parses as
		    			// 0, and anything outside 1..3 falls back to 0 with the default toast.
		    			audioMode=Integer.parseInt(FullNumber.substring(3, 4));
		    		}catch(NumberFormatException e){
		    			audioMode=0;
		    		}
		    		if(audioMode<1 || audioMode>3){
		    			Toast.makeText(this, "Audio Mode default", Toast.LENGTH_LONG).show();
		    			audioMode=0;
		    		}else{
		    			Toast.makeText(this, "Audio Mode "+audioMode, Toast.LENGTH_LONG).show();
		    		}
		    		SoftPhoneApplication.getAppContext().setSwapMode(audioMode);
		    		return false;
		    	}
		    	
		
		    	if("*#*#".length()==FullNumber.length() && "*#*#".startsWith(FullNumber)){
		    		String menu="*#0*#. Default Settings";
		    		menu+="\n*#10*#. Disable Encryption";
		    		// A trailing "*" marks the current encryption choice.
		    		if(SoftPhoneApplication.getAppContext().getEncrypt()==false)menu+=" *";
		    		menu+="\n*#11*#. Enable Encryption";
		    		if(SoftPhoneApplication.getAppContext().getEncrypt()==true)menu+=" *";
		    		menu+="\n*#2X*#. Audio Mode (spkr/mic/both) ("+SoftPhoneApplication.getAppContext().getSwapMode()+")";
		    		Toast.makeText(this, menu, Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	// "#0#" leaves only bLog and bRtpLog on; "#00#" below turns every flag off. Each
		    	// code persists through setLoggingPref.
		    	if("#0#".length()==FullNumber.length() && "#0#".startsWith(FullNumber)){
		
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bLog1=false;
					SoftPhoneApplication.bLog2=false;
					SoftPhoneApplication.bLog3=false;
					SoftPhoneApplication.bLog4=false;
					SoftPhoneApplication.bLog5=false;
					SoftPhoneApplication.bLog8=false;
					SoftPhoneApplication.bLog9=false;
					SoftPhoneApplication.bRtpLog=true;
					SoftPhoneApplication.bRtpLog1=false;
					SoftPhoneApplication.bRtpLog2=false;
			    	SoftPhoneApplication.getAppContext().setLoggingPref();
			    	Toast.makeText(this, "Debug disabled", Toast.LENGTH_SHORT).show();
		    		return false;
		    	}
		    	if("#00#".length()==FullNumber.length() && "#00#".startsWith(FullNumber)){
		
		    		SoftPhoneApplication.bLog=false;
		    		SoftPhoneApplication.bLog1=false;
					SoftPhoneApplication.bLog2=false;
					SoftPhoneApplication.bLog3=false;
					SoftPhoneApplication.bLog4=false;
					SoftPhoneApplication.bLog5=false;
					SoftPhoneApplication.bLog8=false;
					SoftPhoneApplication.bLog9=false;
					SoftPhoneApplication.bRtpLog=false;
					SoftPhoneApplication.bRtpLog1=false;
					SoftPhoneApplication.bRtpLog2=false;
			    	SoftPhoneApplication.getAppContext().setLoggingPref();
			    	Toast.makeText(this, "ALL Debug disabled", Toast.LENGTH_SHORT).show();
		    		return false;
		    	}
		    	if("#1#".length()==FullNumber.length() && "#1#".startsWith(FullNumber)){
		
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bLog1=true;
			    		SoftPhoneApplication.getAppContext().setLoggingPref();
			    		Toast.makeText(this, "RTP call stats enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#2#".length()==FullNumber.length() && "#2#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog2=true;
		   		 	SoftPhoneApplication.getAppContext().setLoggingPref();
		   		 	Toast.makeText(this, "Debug enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#3#".length()==FullNumber.length() && "#3#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog3=true;
		    		SoftPhoneApplication.bRtpLog=false;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftPhoneApplication.bRtpLog2=false;
			    	SoftPhoneApplication.getAppContext().setLoggingPref();
			    	Toast.makeText(this, "StateMachine debug enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#4#".length()==FullNumber.length() && "#4#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog4=true;
		    		SoftPhoneApplication.bRtpLog=false;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftPhoneApplication.bRtpLog2=false;
			    	SoftPhoneApplication.getAppContext().setLoggingPref();
			    	Toast.makeText(this, "Websockets debug enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#5#".length()==FullNumber.length() && "#5#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog5=true;
		    		SoftPhoneApplication.bRtpLog=false;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftPhoneApplication.bRtpLog2=false;
	    			SoftPhoneApplication.getAppContext().setLoggingPref();
	    			Toast.makeText(this, "Firebase debug enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#6#".length()==FullNumber.length() && "#6#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bRtpLog=true;
		    		SoftPhoneApplication.bRtpLog1=true;
		    		SoftPhoneApplication.getAppContext().setLoggingPref();
		    		Toast.makeText(this, "RTP debug enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#7#".length()==FullNumber.length() && "#7#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bRtpLog2=true;
		    		SoftPhoneApplication.getAppContext().setLoggingPref();
		    		Toast.makeText(this, "RTP bitmap enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#8#".length()==FullNumber.length() && "#8#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bLog3=false;
		    		SoftPhoneApplication.bLog5=false;
		    		SoftPhoneApplication.bLog8=true;
		    		SoftPhoneApplication.bLog9=false;
		    		SoftPhoneApplication.bRtpLog=false;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftPhoneApplication.bRtpLog2=false;
		    		SoftPhoneApplication.getAppContext().setLoggingPref();
		    		Toast.makeText(this, "Chat enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#9#".length()==FullNumber.length() && "#9#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog9=true;
		    		SoftPhoneApplication.bRtpLog=false;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftPhoneApplication.bRtpLog2=false;
		    		SoftPhoneApplication.getAppContext().setLoggingPref();
		    		Toast.makeText(this, "BT enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("###".length()==FullNumber.length() && "###".startsWith(FullNumber)){
		    		Toast.makeText(this, "1. RTP Stats\n2. Extra\n3. SM\n4. WS\n5. Fire\n6. RTP Pkt\n7. RTP Map\n8. Chat\n9. BT", Toast.LENGTH_LONG).show();
		    		apps.PrintStates(true);
		    		return false;
		    	}
		// get system info	
		    	if("#637#".length()==FullNumber.length() && "#637#".startsWith(FullNumber)){
		    		Toast.makeText(this, "url: "+SoftPhoneApplication.getAppContext().getIpAddr1()+"\nreg: "+SoftPhoneApplication.getAppContext().getRegName()+"\nver: "+SoftphoneDialog.sSystemInfo+"\nmem: "+memoryClass+"M", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#127#".length()==FullNumber.length() && "#127#".startsWith(FullNumber)){
		    		SoftphoneDialog.bSendLog=true;
					softphoneApiDialog.doCommand(117); //log file
		    		Toast.makeText(this, "Logfile sent", Toast.LENGTH_SHORT).show();
		    		return false;
		    	}
		    	// Matches any five-character "#12.." code; "#127#" is tested first and returns, so
		    	// this branch gets the rest. It does not return: the log is sent and the code is
		    	// then also dialled to the PBX as an internal number.
		    	if(FullNumber.length()==5 && FullNumber.startsWith("#12")){
		    		SoftPhoneApplication.bLog3=false;
		    		SoftPhoneApplication.bLog2=false;
		    		SoftPhoneApplication.bLog1=false;
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftphoneDialog.bSendLog=true;
			    	SoftPhoneApplication.getAppContext().setLoggingPref();
					softphoneApiDialog.doCommand(117); //log file
		    		Toast.makeText(this, "Logfile sent", Toast.LENGTH_SHORT).show();
		    		app_internal=true;
		    	}else
		    	if("*99".length()==FullNumber.length() && "*99".startsWith(FullNumber)){
		    		SoftphoneDialog.bVoicemailCall=true;
		    		app_internal=true;
		    	}else
		    	if(FullNumber.length()==7 && FullNumber.startsWith("#99#")){
		    		SoftphoneDialog.bVoicemailCall=true;
		    		app_internal=true;
		    	}else
		    	if("1233".length()==FullNumber.length() && "1233".startsWith(FullNumber)){//VoiceMail
		    		if(SoftphoneDialog.bDublineGroupMode){
		    			SoftphoneDialog.bVoicemailCall=true;
		    			if(SoftphoneDialog.iCurrentApp==-1){
				    		apps.SetState(-2,0);
				    		apps.SetNameAndNumber(-2,"#99#"+SoftphoneDialog.sGroupModeNumber,SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
		    			}else{
				    		apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,"#99#"+SoftphoneDialog.sGroupModeNumber,SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
		    			}
		    			directDialStr("#99#"+SoftphoneDialog.sGroupModeNumber);
		    		}else{
			    		boolean bleader=false;
			    		if(grpdevices!=null){
				    		
			    			bleader=true;
				    		// The leader count comes from a static call, not from the grpdevices
				    		// list checked above.
				    		if(grpDevices.getNumLeaders()==0)bleader=false;
			    		}
			    		if(bleader){
			    			SoftphoneDialog.bVoicemailRequest=true;
				    		List<String> items = new ArrayList<String>();
				    		if(SoftPhoneApplication.iMyNewVM==0){
								items.add(SoftPhoneApplication.sMyName);
				    		}else{
					    		items.add(SoftPhoneApplication.sMyName+"  -  "+SoftPhoneApplication.getAppContext().getString(R.string.text_new)+"("+SoftPhoneApplication.iMyNewVM+")");
				    		}
				    		
				    		for (int i = 0; i < grpdevices.size(); i++) {
				    			grpDevices dev = grpdevices.get(i);
				    			if(dev.getLeader()){
				    				if(dev.getNewVM()==0){
					    				items.add(dev.getName());	
				    				}else{
					    				items.add(dev.getName()+"  -  "+SoftPhoneApplication.getAppContext().getString(R.string.text_new)+"("+dev.getNewVM()+")");
				    				}
				    			}
				    		}
				    		
				    		final String[] simpleItems = new String[items.size()];
				    		items.toArray(simpleItems);
				    		//create the alert dialogue builder 
				    		AlertDialog.Builder builder = new AlertDialog.Builder(SoftPhoneActivity.this); 
				    		builder.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.vOption)); 
				    		//create an anonymous inner class to deal with the events 
				    		builder.setItems(simpleItems, new DialogInterface.OnClickListener() { 
				    	        public void onClick(DialogInterface dialog, int which) { 
				    	            // The 'which' argument contains the index position 
				    	            // of the selected item 
				    	        	//which == 0 is the user's own mailbox, dialled as *99; the others are group leaders
				    	        	if(which!=0){
				    	        		int extn=0;
				    	        		int outlen=1;
				    		    		for (int i = 0; i < grpdevices.size(); i++) {
				    		    			grpDevices dev = grpdevices.get(i);
				    		    			if(dev.getLeader()){
				    		    				if(outlen==which){
				    			    	        	extn=i;
				    			    	        	break;
				    		    				}
				    		    				outlen++;			    			
				    		    			}
				    		    		}
				    		    		grpDevices dev = grpdevices.get(extn);
				    	        		SoftphoneDialog.bVoicemailCall=true;
				    	        		if(SoftphoneDialog.iCurrentApp==-1){
				    	        			apps.SetState(-2,0);
				    	        			apps.SetNameAndNumber(-2,"#99#"+dev.getNumber(),SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				    	        		}else{
				    						apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,"#99#"+dev.getNumber(),SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				    	        		}
				                    	directDialStr("#99#"+dev.getNumber());
					            		}else{
				    	        		SoftphoneDialog.bVoicemailCall=true;
				    	        		if(SoftphoneDialog.iCurrentApp==-1){
				    	        			apps.SetState(-2,0);
				    						apps.SetNameAndNumber(-2,"*99",SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				    	        		}else{
				    						apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,"*99",SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				    	        		}
	         		  			  		directDialStr("*99");
					            		
				    	        	}
				    	        } 
				    	    });	
				    		//display the alert
				    		builder.show(); 
			    		}else{
		    				SoftphoneDialog.bVoicemailCall=true;
		    				if(SoftphoneDialog.iCurrentApp==-1){
		    					apps.SetState(-2,0);
		    					apps.SetNameAndNumber(-2,"*99",SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
		    				}else{
		    					apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,"*99",SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
		    				}
		    	        	
		    				directDialStr("*99");
			    		}
		    		}
		    		// Returns before the key-command loop; voicemail for "1233" is dialled only
		    		// through directDialStr or the dialog, and the dialog dials later, after this
		    		// method has returned.
		    		return true;
		    	}else
		    	if(FullNumber.length()==4 && (FullNumber.startsWith("6") || FullNumber.startsWith("7"))){
		    		app_internal=true;//Local Ext (4 digits only, i.e. 6... or 7... )
		    	}else{
			    		// Feature codes, bare or behind the line access code, stay internal and
			    		// get no prefix. The fixed "#" and "*" codes above must stay ahead of this
			    		// rule or they would be dialled instead.
			    		if( FullNumber.startsWith(SoftPhoneApplication.getAppContext().getLineAccessCode()+"*") ||
			    				FullNumber.startsWith("*") || 
			    				FullNumber.startsWith(SoftPhoneApplication.getAppContext().getLineAccessCode()+"#")||
			    				FullNumber.startsWith("#")){
			    			app_internal=true;
			    		}
			    	}
	    	}
    	if(app_internal==false && SoftphoneDialog.internalContactNames==null && FullNumber.length() <=4)app_internal=true;  //force internal if no contacts loaded and length <= 4
    	if(app_internal==false){
    		// Safe to index: this point is reached only when the length is at least 2. With
    		// international code 00, country code 44 and national code 0, "+4412345" becomes
    		// "004412345" and then "012345".
    		if(Number.charAt(0)=='+'){
    			Number=Number.replaceFirst(Pattern.quote("+"),app.getInternationalCode());
    		}
    		if(Number.startsWith(app.getInternationalCode()+app.getCountryCode())){
    			// The concatenated prefix is used as a regex; digit-only codes match literally.
    			Number=Number.replaceFirst(app.getInternationalCode()+app.getCountryCode(),app.getNationalCode());
    		}
    		// With implicit dial off, the line access code is prepended, so "012345" goes out as
    		// the access code followed by "012345".
    		if(SoftPhoneApplication.getAppContext().getImplicitDial()==false)
    		Number=SoftPhoneApplication.getAppContext().getLineAccessCode()+Number;
    	} 
		// Checked after the service codes so those work without a PBX connection. Branches that
		// fall through, such as "#12.." or "*99", still need it.
		if(SoftphoneDialog.bPbxSocketConnected==false){
			Toast.makeText(this, getResources().getString(R.string.no_wifi), Toast.LENGTH_LONG).show();
			return false;
		}
    	if(SoftPhoneApplication.bLog){
    		DBG_LOG("makeCall "+Number);
    		Log.e("SoftPhoneActivity","makeCall "+Number);
    	}

    	// send each dialled character as a key command, then the dial command
    	for (int i=0; i< Number.length();i++) {
    		char ch = Number.charAt(i);
    		switch(ch){
    		case '0' :softphoneApiDialog.doCommand(10);break;
    		case '1' :softphoneApiDialog.doCommand(1);break;
    		case '2' :softphoneApiDialog.doCommand(2);break;
    		case '3' :softphoneApiDialog.doCommand(3);break;
    		case '4' :softphoneApiDialog.doCommand(4);break;
    		case '5' :softphoneApiDialog.doCommand(5);break;
    		case '6' :softphoneApiDialog.doCommand(6);break;
    		case '7' :softphoneApiDialog.doCommand(7);break;
    		case '8' :softphoneApiDialog.doCommand(8);break;
    		case '9' :softphoneApiDialog.doCommand(9);break;
    		case '#': softphoneApiDialog.doCommand(12);break;
    		case '*': softphoneApiDialog.doCommand(11);break;
    		}
    	}
    	softphoneApiDialog.doCommand(16);
    	}
    	// Keeps only digits, '*', '#' and '+': "+44 (20) 79" becomes "+442079".
    	String formattedNumber=FullNumber.replaceAll("[^0-9*#+]", "");
    	if(match!=null){
    		// A contact whose display name is just the bare number is shown in the same formatted
    		// form as the number.
    		if(match.contentEquals(formattedNumber)){
    			match=check_formatting(formattedNumber);
    		}	
    	}
    	FullNumber=check_formatting(formattedNumber);
    	// With no current app, slot -2 is reset with SetState before naming; an existing slot
    	// keeps its state and only gets the new name and number.
    	if(SoftphoneDialog.iCurrentApp==-1){
    		apps.SetState(-2,0);
    		if(match!=null){
    			apps.SetNameAndNumber(-2,FullNumber,match);
    		}else{
    			if(SoftphoneDialog.bVoicemailCall){
    				apps.SetNameAndNumber(-2,FullNumber,SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
    			}else{
    				apps.SetNameAndNumber(-2,FullNumber,null);
    			}
    		}
    	}else{
    		if(match!=null){
    			apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,FullNumber,match);
    		}else{
    			if(SoftphoneDialog.bVoicemailCall){
    				apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,FullNumber,SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
    			}else{
    				apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,FullNumber,null);
    			}
    		}
    	}
    	return true;
	}
}
