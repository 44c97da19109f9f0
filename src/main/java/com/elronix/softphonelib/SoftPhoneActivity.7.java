package com.elronix.softphonelib;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import dialog.SoftphoneDialog;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener{

	public static int iLastView = -1;
	public static int iConnectionState = 0;
	public static AppStates apps = null;
	public static SoftPhoneActivity softphoneActivity = null;

	Animation scaleUp;
	Animation slideSide;

	private SoftPhoneApplication app = null;

	RequestQueue ReqQueue;
	String reqURL;
	String reqDom;
	String altReqURL;
	String altReqPair;
	public long provServerId;
	public static int iLogCount = 0;
	void stringRequestResponse(String response) {
		reqURL = null;
		altReqURL = null;
		altReqPair = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			String sIpAddr1 = jsonObject.getString("serverUrl");
			String sRegName = jsonObject.getString("regName");
			String sRegPin  = jsonObject.getString("regPin");
			if (app != null) {
				app.setIpAddr1(sIpAddr1);
				app.setRegName(sRegName);
				app.setRegPin(sRegPin);
				app.setPbxName2("");
				iConnectionState = 4;
				if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(SoftPhoneActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 1005);
				} else {
					if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(SoftPhoneActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1006);
					} else {
						if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(SoftPhoneActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1007);
						} else {
							iConnectionState = 5;
							changeDisplay(-1);
							if (SoftPhoneApplication.telephonyManager != null) {
								int iCallStateRes = SoftPhoneApplication.telephonyManager.getCallState();
								switch (iCallStateRes) {
									case TelephonyManager.CALL_STATE_IDLE:
										SoftPhoneApplication.callState = 0;
										break;

									case TelephonyManager.CALL_STATE_OFFHOOK:
										SoftPhoneApplication.callState = 1;
										break;

									case TelephonyManager.CALL_STATE_RINGING:
										SoftPhoneApplication.callState = 2;
										break;

									default:
										SoftPhoneApplication.callState = 0;
										break;
								}
								SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("SoftPhoneActivity", "json exception " + e.toString());
		}
	}

	public void stringRequestError(final VolleyError error) {
		iLogCount++;
		String s = null;
		if (error.getMessage() != null) {
			if ( altReqURL == null) {
				if (error.getMessage().contains("SSLHandshakeException")) {
					s = new String("Pairing Failed - please check with your service supplier.");
				}else {
					s = new String("Pairing Failed - please check your pairing code & try again.");
				}

				if (iLogCount >= 3) {
					s = s.concat("\n\n" + error.getMessage());
					if (reqDom != null) {
						s = s.concat("\n\n(" + reqDom + ")\n");
						reqDom = null;
					}
				}
			}
		}
		else {
			s = new String("Pairing Failed - please check your pairing code & try again.");
			if (iLogCount >= 3) {
				s = s.concat("\n\nUNKNOWN ERROR for url\n(" + reqURL + ")");
			}
			altReqURL = null;
			altReqPair = null;
		}
		reqURL = null;
		if ( altReqURL != null) {
			// Retry once with the domain taken from the certificate's subjectAltNames
			int iTmp = error.getMessage().lastIndexOf("subjectAltNames");
			int iStart = -1;
			int iEnd = -1;
			if (iTmp != -1) {
				iStart = error.getMessage().indexOf('[', iTmp);
				iEnd = error.getMessage().indexOf(']', iStart);
			}
			if (iStart != -1 && iEnd != -1) {
				int iDomain = error.getMessage().indexOf('.', iStart);
				int iServer;
				for( iServer = iDomain + 1; iServer <= iEnd; iServer++) {
					if ((error.getMessage().charAt(iServer) == ',') || (error.getMessage().charAt(iServer) == ']')) {
						iServer--;
						break;
					}
				}
				if ((iDomain != -1) && (iServer != iEnd) && (iServer > iDomain)) {
					reqURL = new String("https://prov" + provServerId + error.getMessage().substring(iDomain, iServer + 1) + "?provcode=" + altReqPair);
					reqDom = new String(error.getMessage().substring(iDomain, iServer + 1));
				}
			}
			if (reqURL != null) {
				StringRequest stringRequest = new StringRequest(Request.Method.GET, reqURL,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								stringRequestResponse(response);
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stringRequestError(error);
					}
				}) {
					@Override
					public Map<String, String> getHeaders() {
						Map<String, String> params = new HashMap<>();
						params.put("User-agent", "mdssmartphoneapp");
						return params;
					}
				};
				altReqURL = null;
				altReqPair = null;
				ReqQueue.add(stringRequest);
			} else{
				if (error.getMessage().contains("SSLHandshakeException")) {
					s = new String("Pairing Failed - please check your network connection and/or firewall & try again.");
				}else {
					s = new String("Pairing Failed - please check your pairing code & try again.");
				}

				if (iLogCount >= 3) {
					s = s.concat("\n\n" + error.getMessage());
					if (reqDom != null) {
						s = s.concat("\n\n(" + reqDom + ")\n");
						reqDom = null;
					}
				}
				altReqURL = null;
				altReqPair = null;
			}
		}

		if (s != null) {
			Toast toast = Toast.makeText(SoftPhoneActivity.this, s , Toast.LENGTH_LONG);
			toast.show();
		}
		logout();
	}
	
	public static boolean bLoudspeaker = false;

    private void setOnCallViewElements(int layoutId) {

		if (SoftPhoneApplication.bLog3) {
			if (layoutId == R.layout.calling_active) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements calling_active");
			} else if (layoutId == R.layout.call_active) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements call_active");
			} else if (layoutId == R.layout.call_active_x2) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements call_active_x2");
			} else {
				Log.e("SoftPhoneActivity", "setOnCallViewElements NOT call/calling state");
			}
		}
		Button speaker = null;
		Button mute = null;
		Button keypad = null;
		Button swap = null;
		Button tran = null;
		Button conf = null;
		Button pause = null;
		Button unconf = null;
		Button hangup = null;
		ImageView quality = null;

		if (layoutId == R.layout.call_active_x2) {
			keypad = (Button)findViewById(R.id.keypad2);
			speaker = (Button)findViewById(R.id.speaker1);
			mute = (Button)findViewById(R.id.mute1);
			hangup = (Button)findViewById(R.id.hangup);
			swap = (Button)findViewById(R.id.swap);
			tran = (Button)findViewById(R.id.transfer);
			conf = (Button)findViewById(R.id.confer);
		} else if (layoutId != R.layout.calling_active) {
			keypad = (Button)findViewById(R.id.keypad2);
			speaker = (Button)findViewById(R.id.speaker1);
			mute = (Button)findViewById(R.id.mute1);
			hangup = (Button)findViewById(R.id.hangup);
			pause = (Button)findViewById(R.id.pause);
			unconf = (Button)findViewById(R.id.unconfer);
			quality = (ImageView)findViewById(R.id.quality4);
		}

		if (speaker != null) {
			if (SoftPhoneApplication.bBlueAclConnected) {
				if (SoftPhoneApplication.bBlueActive) {
					speaker.setBackgroundResource(R.drawable.speaker_blue);
				} else if (bLoudspeaker){
					speaker.setBackgroundResource(R.drawable.speaker_act);
				} else {
					speaker.setBackgroundResource(R.drawable.speaker_inact);
				}
			} else {
				if (bLoudspeaker) {
					speaker.setBackgroundResource(R.drawable.speaker_pressed);
				} else {
					speaker.setBackgroundResource(R.drawable.speaker_unpressed);
				}
			}
			speaker.setOnClickListener(this);
		}
			
		if (mute != null) {
			mute.setOnClickListener(this);
			if (!SoftphoneDialog.bMuteN) {
				mute.setBackgroundResource(R.drawable.mute_act_2x);
			} else {
				mute.setBackgroundResource(R.drawable.mute_pressed_2x);
			}
		}
		if (keypad != null) {
			keypad.setOnClickListener(this);
		}
		if (pause != null) {
			TextView cbText = (TextView)findViewById(R.id.pauseText);
			  if (apps.GetAllStates(SoftphoneDialog.iCurrentApp, 0) && !SoftphoneDialog.bVoicemailCall) {
					if (apps.GetConfer(SoftphoneDialog.iCurrentApp)) {
						pause.setVisibility(View.GONE);
						cbText.setVisibility(View.GONE);
					} else {
						pause.setVisibility(View.VISIBLE);
						cbText.setVisibility(View.VISIBLE);
							pause.setOnClickListener(this);
							pause.setBackgroundResource(R.drawable.add);
							cbText.setText(SoftPhoneApplication.getAppContext().getString(R.string.add_call));
					}
			  } else {
					 pause.setVisibility(View.GONE);
					 cbText.setVisibility(View.GONE);
			  }
		}
		if (swap != null) {
			TextView cbText = (TextView) findViewById(R.id.swapText);
			if (!apps.GetAllStates(SoftphoneDialog.iCurrentApp, 0)) {
				swap.setOnClickListener(this);
				swap.setBackgroundResource(R.drawable.swap);
			} else {
				swap.setVisibility(View.GONE);
				cbText.setVisibility(View.GONE);
			}
		}
		if (tran != null) {
			TextView cbText = (TextView)findViewById(R.id.transferText);
			tran.setOnClickListener(this);
			tran.setBackgroundResource(R.drawable.transfer);
			cbText.setText(SoftPhoneApplication.getAppContext().getString(R.string.tran_call));
		}
		if (conf != null) {
			TextView cbText = (TextView)findViewById(R.id.conferText);
			conf.setOnClickListener(this);
	   		conf.setBackgroundResource(R.drawable.merge);
	   		cbText.setText(SoftPhoneApplication.getAppContext().getString(R.string.conf_call));
		}

		if (unconf != null) {
			TextView cbText = (TextView) findViewById(R.id.unconferText);
			if (apps.GetConfer(SoftphoneDialog.iCurrentApp)) {
				unconf.setOnClickListener(this);
				unconf.setBackgroundResource(R.drawable.unmerge);
				cbText.setText(SoftPhoneApplication.getAppContext().getString(R.string.unconf_call));
			} else {
				unconf.setVisibility(View.GONE);
				cbText.setVisibility(View.GONE);
			}
		}
		if (hangup != null) {
	   		hangup.startAnimation(scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in));
	   		hangup.setOnClickListener(this);
		}
		if (quality != null) {
			quality.setVisibility(View.VISIBLE);
   			switch (SoftphoneDialog.rxQuality) {
   			case 0:
   				quality.setImageBitmap(
   						BitmapFactory.decodeResource(this.getResources(), 
	            			  R.drawable.ic_signal_cellular_0_bar_black_24dp) 
	            			);		// "no signal"
   				break;
   			case 1:
   				quality.setImageBitmap(
   						BitmapFactory.decodeResource(this.getResources(), 
	            			  R.drawable.ic_signal_cellular_1_bar_black_24dp) 
	            			);
   				break;
   			case 2:
   				quality.setImageBitmap(
   						BitmapFactory.decodeResource(this.getResources(), 
	            			  R.drawable.ic_signal_cellular_2_bar_black_24dp) 
	            			);
   				break;
   			case 3:
   				quality.setImageBitmap(
   						BitmapFactory.decodeResource(this.getResources(), 
	            			  R.drawable.ic_signal_cellular_3_bar_black_24dp) 
	            			);
   				break;
   			default:
   				quality.setImageBitmap(
		             BitmapFactory.decodeResource(this.getResources(), 
		            		 	  R.drawable.ic_signal_cellular_4_bar_black_24dp)
		            	);
   				break;
   			}
		}
	}
    

	private void setDialpadViewElements() {
   		Button b = null;
   		b = (Button)findViewById(R.id.ddigit1);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit2);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit3);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit4);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit5);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit6);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit7);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit8);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit9);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit0);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigits);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigith);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.hangup1);
   		b.setOnClickListener(this);
   		b.startAnimation(scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in));
        b = (Button)findViewById(R.id.keypad4);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
	}

	private void setActivateViewElements() {
		Button b = null;
		b = (Button)findViewById(R.id.activateButton);
		b.setOnClickListener(this);

	}

	private void setPairViewElements() {

		EditText editTxt = findViewById(R.id.pairText);
   		if (!Locale.getDefault().getDisplayLanguage().startsWith("Eng")) {
   			editTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
		}

   		editTxt.setOnTouchListener(new View.OnTouchListener() {
   			@Override
   	      	public boolean onTouch(View v, MotionEvent event) {
   	      		EditText edit = findViewById(R.id.pairText);
			   	if (null == edit) {
				   	return false;
			   	}
		   		edit.setHint("");
		     return false;
		   }
		});
   		editTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	
		    	EditText edit = findViewById(R.id.pairText);
			   	if (null == edit) {
				   	return false;
			   	}
			   	edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.0f);
			   	switch (actionId) {
			    case EditorInfo.IME_ACTION_DONE:
			    case EditorInfo.IME_ACTION_GO:
			    	  if (edit.getText().length() == 6) {
			    		  if (edit.getText().toString().contains("MDSmds")) {
			      			if (iLastView != R.layout.provisioning2) {
								setContentView(R.layout.provisioning2);
			      				iLastView = R.layout.provisioning2;
			      			}
			      			setPair2ViewElements();
			    		  } else {
			    			  String pairCode = edit.getText().toString().toUpperCase();
				    		  String provCode = pairCode.substring(0, 3);
				    		  InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);
				    		  imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				    		  imm.hideSoftInputFromWindow( edit.getWindowToken(), 0 );
						  int iprovSvrId = SYS_GetServerIdFromProvCode( provCode);
						  // A known provisioning code selects the fixed provisioning server
				    		  if (iprovSvrId != 0) {
								  provServerId = 999L;
						  }
					if (null == ReqQueue) {
							ReqQueue = Volley.newRequestQueue(SoftPhoneApplication.getAppContext());
				      	}
						reqURL = new String("https://prov" + provServerId + ".voip-provider.example?provcode=" + pairCode);
						// A set altReqURL allows one retry on the certificate's alternative name
						altReqURL = new String("https://prov" + provServerId + ".voip-provider.example?provcode=" + pairCode);

				    		altReqPair = new String(pairCode);

					StringRequest stringRequest = new StringRequest(Request.Method.GET, reqURL,
						    new Response.Listener<String>() {
						        @Override
						        public void onResponse(String response) {
									stringRequestResponse(response);
						       }
						    }, new Response.ErrorListener() {
						        @Override
						        public void onErrorResponse(final VolleyError error) {
						                stringRequestError(error);
						        }
						    }) {
								@Override
								public Map<String, String> getHeaders() {
									Map<String, String> params = new HashMap<String, String>();
									params.put("User-agent", "mdssmartphoneapp");
									return params;
								}
						    };
		    		ReqQueue.add(stringRequest);
			    		  }
			    	  }
				      break;
				    default:
				    	if (actionId != EditorInfo.IME_NULL) {		// IME_NULL (0)
				    		Log.e("SoftPhoneActivity", "Invalid EditorActionId " + actionId);
				    	}
			      		break;
			    }
		      return false;
		    }
		  });
	}
}
