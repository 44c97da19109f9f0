package com.elronix.softphonelib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.io.UnsupportedEncodingException;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Layout resource id of the current screen, or -1 before any is shown.
     */
    public static int iLastDisplay=-1;
    public static AppStates apps=null;
    static ViewPagerAdapter vAdapter;
    public static int toast1Count=3;
    public static boolean bShowReconnecting=false;
    public static boolean bLoudspeaker = false;
	public static boolean bUnlocked=false;
    private Context context;
    int [][] ST7066_0B_to_UTF8;


    private void appsDisplayUpdate() {
			if(apps!=null) {
				if(apps.GetDisplayUpdate(SoftphoneDialog.iCurrentApp)==true) {
					if(apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 11, false) == true) {
						apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, false);

						int iApp = apps.GetAppearance(11);
						if( iApp != -1) {
							String vmNumber = apps.GetNumber(iApp);
							if(vmNumber != null) {
								if((iLastDisplay == -1) && (toast1Count>0)) {
									Toast.makeText(SoftPhoneActivity.this, getResources().getString(R.string.press_retrieve) + " " + vmNumber, Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else if(apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 6, false) == true) {
						int iOther = apps.GetAppInState(-1, 6, false);
						if(iOther == -1)
							iOther = apps.GetAppInState(-1, 6, true);
						if(iOther != -1) {
							// The alerted flag makes the toast and notification fire once per
							// incoming call. The final branch clears it and cancels notification
							// 14.
							if(apps.GetAlerted(iOther) == -1) {
								apps.SetAlerted(iOther, true);
								String str = apps.GetNumber(iOther);
								if(str != null) {
									// Incoming-call alerts are shown only while the active-call
									// screen is up. A number of length 0 gets a plain toast and no
									// notification.
									if(iLastDisplay == R.layout.call_active) {
										if(str.length() == 0) {
											Toast.makeText(SoftPhoneActivity.this, SoftPhoneApplication.getAppContext().getString(R.string.incoming2), Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(SoftPhoneActivity.this, SoftPhoneApplication.getAppContext().getString(R.string.incoming) + " " + str, Toast.LENGTH_SHORT).show();
											NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
											if (mNotificationManager != null) {
												String softphone_name =SoftPhoneApplication.getAppContext().getDistributorString("app_name");
												NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SoftPhoneActivity.this).setContentTitle(softphone_name);
												String sNot = SoftPhoneApplication.getAppContext().getString(R.string.incoming) + " " + str;
												mBuilder.setSmallIcon(R.drawable.dubline_icon);
												mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.dubline_icon));
												mBuilder.setContentText(sNot);
												mBuilder.setAutoCancel(true);
												mBuilder.setChannelId("NOTIFICATION_WAITING_ID");
												Intent resultIntent = new Intent();
												resultIntent.setAction(Intent.ACTION_VIEW);
												resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
												resultIntent.putExtra("MDS_Incom", "Ignore");
												resultIntent.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);

												PendingIntent pendingIntentIgnore;
												// FLAG_IMMUTABLE exists only from API 23. 134217728
												// is the numeric value of FLAG_UPDATE_CURRENT.
												if (Build.VERSION.SDK_INT >= 23) {
													pendingIntentIgnore = PendingIntent.getActivity(
															SoftPhoneActivity.this,
															14,
															resultIntent,
															PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
												} else {
													pendingIntentIgnore = PendingIntent.getActivity(
															SoftPhoneActivity.this,
															14,
															resultIntent,
															134217728);
												}
												mBuilder.setContentIntent(pendingIntentIgnore);

												Intent anssIntent = new Intent(SoftPhoneActivity.this, SoftPhoneActivity.class);
												anssIntent.putExtra("MDS_Incom", "Positive");
												// All three PendingIntents share request code 14.
												// They stay distinct only because their actions
												// differ; extras do not count when matching
												// PendingIntents.
												anssIntent.setAction("Positive");

												PendingIntent pendingIntentAnswer;
												if (Build.VERSION.SDK_INT >= 23) {
													pendingIntentAnswer = PendingIntent.getActivity(SoftPhoneActivity.this,
															14, anssIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
												} else {
													pendingIntentAnswer = PendingIntent.getActivity(SoftPhoneActivity.this,
															14, anssIntent, 134217728);
												}

												Intent dcnsIntent = new Intent(SoftPhoneActivity.this, SoftPhoneActivity.class);
												dcnsIntent.putExtra("MDS_Incom", "Negative");
												dcnsIntent.setAction("Negative");
												PendingIntent pendingIntentDecline;
												if (Build.VERSION.SDK_INT >= 23) {
													pendingIntentDecline = PendingIntent.getActivity(
															SoftPhoneActivity.this, 14, dcnsIntent,
															PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
												} else {
													pendingIntentDecline = PendingIntent.getActivity(
															SoftPhoneActivity.this, 14, dcnsIntent,
															134217728);
												}

												mBuilder.addAction(R.drawable.answer_icon,
														getApplicationContext().getString(R.string.answer), pendingIntentAnswer);
												mBuilder.addAction(R.drawable.decline_icon,
														getApplicationContext().getString(R.string.decline), pendingIntentDecline);

												mNotificationManager.notify(14, mBuilder.build());
											}
										}
									}
								}
							}
						}
					} else {
						int iOther = apps.GetAlerted(-1);
						if(iOther != -1) {
							apps.SetAlerted(iOther, false);
							NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							if (mNotificationManager != null) {
								mNotificationManager.cancel(14);
							}
						}
						// When all states are 0 after a hold change, every tab is flagged for
						// refresh once and the hold flag is reset.
						if(apps.GetAllStates(-1,0)) {
							if(SoftphoneDialog.bHoldChange==true) {
								SoftphoneDialog.bHoldChange=false;
								if(vAdapter!=null) {
									ViewPagerAdapter.bRefreshContacts=true;
									ViewPagerAdapter.bRefreshFavourites=true;
									ViewPagerAdapter.bRefreshRecents=true;
									ViewPagerAdapter.bRefreshUsers=true;
									vAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			}
			// The speaker icon has a Bluetooth-aware set when an ACL link is connected and a plain
			// pressed/unpressed set otherwise.
			if(iLastDisplay == R.layout.call_active) {
				if(SoftPhoneApplication.bBlueAclConnected == true) {
					Button button;
					button = (Button) findViewById(R.id.speaker1);
					if(button != null) {
						if(SoftPhoneApplication.bBlueActive) {
							button.setBackgroundResource(R.drawable.speaker_blue);
						} else if(bLoudspeaker) {
							// bluetooth not active, loudspeaker on
							button.setBackgroundResource(R.drawable.speaker_act);
						} else {
							// bluetooth not active, loudspeaker off
							button.setBackgroundResource(R.drawable.speaker_inact);
						}
					}
				} else {
					Button button=(Button) findViewById(R.id.speaker1);
					if(button!=null) {
						if(bLoudspeaker) {
							button.setBackgroundResource(R.drawable.speaker_pressed);
						} else {
							button.setBackgroundResource(R.drawable.speaker_unpressed);
						}
					}
				}
			}

    }

    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	if(SoftPhoneApplication.bLog2)
    		Log.e("SoftPhoneActivity", "onActivityResult reqCode "+requestCode);
        if(requestCode == 102)
            bUnlocked = true;
        else if(requestCode == 109) {
            // Above API 28 the screen is left only once the battery exemption is granted and
            // getBatt2Chk is false. On older versions it is left unconditionally.
            if (Build.VERSION.SDK_INT > 28) {
            	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            	if(pm!=null) {
					if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
						// app is already exempt from battery optimizations
						Button button1 = (Button) findViewById(R.id.appSelectButton1);
						if (button1 != null) {
							button1.setText(R.string.completed);
							button1.setBackgroundColor(getResources().getColor(R.color.button_gray));
						}
						if (!SoftPhoneApplication.getAppContext().getBatt2Chk()) {
							changeDisplay(-1);
							return;
						}
					}
				}
            } else {
                changeDisplay(-1);
            }
        } else if(requestCode == 110) {
            Button button1 = (Button) findViewById(R.id.appSelectButton2);
            if (button1 != null) {
                button1.setText(R.string.completed);
                button1.setBackground(getResources().getDrawable(R.drawable.layout_bg_gray));
            }
	        if (Build.VERSION.SDK_INT > 28) {
	            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	            if(pm!=null) {
	                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
	                    if (!SoftPhoneApplication.getAppContext().getBatt2Chk()) {
	                        changeDisplay(-1);
	                    }
	                }
	            }
	        } else {
	            changeDisplay(-1);
	        }
        } else if(requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    Uri contactUri = intent.getData();
                    if(contactUri != null) {
                        String number = null;
                        Cursor c = null;
                        try {
                            c = getContentResolver().query(contactUri, new String[] {
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                            }, null, null, null);

                            // Only the first row is used, and column 0 is NUMBER, given the
                            // projection order. The finally block closes the cursor even if
                            // dialStr throws.
                            if((c != null) && c.moveToFirst()) {
                            	number = c.getString(0);
                            	dialStr(number);
                            } 
                        } finally {
                            if(c != null)
                            	c.close();
                        }
                    }
                }
            }
        }
    }


	/**
	 * Cuts to 20 characters, then adds one space on each side until the length is at least 19. A
	 * 3-character string becomes 19, a 4-character one 20. A null argument throws.
	 */
	public String getLcdString(String s) {
		String t=s;
		if(t.length()>20)
			t=t.substring(0, 20);
		//centre display
		while(t.length()<19) {
			t=" "+t+" ";
		}

		return t;
	}


	/**
	 * Parses a buffer of back-to-back records, each starting with a type byte and at least one
	 * more byte. Parsing stops at the first unknown type, short record or bad length, and redraws
	 * at most once after the loop.
	 */
	public void receiveApiMsg(byte pkt[],int lenx) {
		int len=lenx;
		int offset=0;
		// Clamping to pkt.length keeps reads inside the array even when lenx claims more bytes
		// than it holds.
		int end=Math.min(lenx, pkt.length);
		boolean bDoDisplay=false;
		boolean bSwipe=true;
		while(len>0) {
			int pktlen;
			if(offset+2>end)
				break;
			// The cast is needed because Java bytes are signed; 0x83 as a byte literal is -125 and
			// would never equal a plain int 0x83.
			if(pkt[offset]==(byte)0x83) {
				// For this type, and for 0x21 and 0x12, the second byte is the whole record length
				// including the two-byte header.
				pktlen=pkt[offset+1];
			} else if(pkt[offset]==(byte)0xF0) {
				//select which audio stream the volume keys control
				if(pkt[offset+1]==1)
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				else
					setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
				pktlen=2;
			} else if(pkt[offset]==0x12) {
				//display text
				pktlen=pkt[offset+1];
				// Layout is type, length, an attribute byte handed to giveDisplay, one more byte,
				// then text. For example, a length of 24 carries 20 text bytes from offset+4.
				if((pktlen<4) || (offset+pktlen>end))
					break;
				int lastDisplay=iLastDisplay;
				if(((lastDisplay==R.layout.call_active)||(lastDisplay==R.layout.call_active_x2)||(lastDisplay==R.layout.calling_active))) {
					String str=convertToUtf8(pkt,offset+4,pktlen-4);
					bDoDisplay = giveDisplay(str,pkt[offset+2]);
					// Only part of the display is redrawn after a text update.
					bSwipe=false;
				}
			} else if(pkt[offset]==0x21) {
				pktlen=pkt[offset+1];
			} else if(pkt[offset]==3) {
				//connection status
				if((pkt[offset+1]==0) || (pkt[offset+1]==3)) {
					bShowReconnecting=true;
					bDoDisplay=true;
				} else if(pkt[offset+1]==7) {
					bShowReconnecting=false;
					bDoDisplay=true;
				}
				pktlen=2;
			} else if(pkt[offset]==4) {
				// The length here counts only the body, so a body byte of 5 makes a 7-byte record.
				pktlen=pkt[offset+1]+2;
			} else if(pkt[offset]==5) {
				if(pkt[offset+1]==0) {
					goToFront();
				} else if(pkt[offset+1]==4) {
					DBG_LOG("add contact");
					Intent intent = new Intent();
				    intent.setAction(Intent.ACTION_VIEW);
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneActivity");
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						DBG_LOG("failed to start softphone");
					}
				}
				pktlen=2;
			} else if(pkt[offset]==6) {
				//show contact
				if(offset+3>end)
					break;
				// Two-byte length after the type byte, then the body. For example, 0x00 0x05 gives
				// 5 body bytes and an 8-byte record.
				pktlen=pkt[offset+1]*256+pkt[offset+2];
				if((pktlen<0) || (offset+pktlen+3>end))
					break;
				DBG_LOG("got contact len "+pktlen);	
				if((offset+pktlen+3)<1024) {
					byte fname[] = new byte[pktlen];
					for(int j=0;j<pktlen;j++) {
						DBG_LOG(" "+pkt[offset+j+3]);				
						fname[j]=pkt[offset+j+3];
					}
					DBG_LOG("\n");
					DBG_LOG("add contact2");

					Intent intent = new Intent();
				    intent.setAction(Intent.ACTION_VIEW);
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneActivity");
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						DBG_LOG("failed to start softphone");
					}
				}
				pktlen+=3;
			} else if(pkt[offset]==7) {
				// Byte 5 is read below, so six bytes must be present even though the length comes
				// from byte 1.
				if(offset+6>end)
					break;
				pktlen = pkt[offset+1];
				DBG_LOG("got contact id " +" status "+pkt[offset+5]);
				pktlen+=2;
			} else if(pkt[offset]==8) {
				//new VM msg	
				if(offset+5>end)
					break;
				DBG_LOG("new vm "+pkt[offset+2]+ " total vm "+pkt[offset+4]);
				pktlen=5;
			} else if(pkt[offset]==9) {
				int state=pkt[offset+1];
				DBG_LOG("divert "+state);
				pktlen=2;
			} else if(pkt[offset]==10) {
				int state=pkt[offset+1];
				DBG_LOG("flip "+state);										
				pktlen=2;
			} else if(pkt[offset]==11) {
				//content of missed call
				if(offset+10>end)
					break;
				DBG_LOG("missed call time "+pkt[offset+5]+":"+pkt[offset+6]+":"+pkt[offset+7]+" ");
				DBG_LOG("date "+pkt[offset+2]+":"+pkt[offset+3]+":"+pkt[offset+4]+" ");
				int strlen=pkt[offset+9];
				if((strlen<0) || (offset+strlen+12>end))
					break;
				if(strlen>0) {
					try {
						DBG_LOG("number "+new String(pkt,offset+10,strlen,"US-ASCII")+" ");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						DBG_LOG("missed call bad str");
					}
				}
				strlen+=10;
				// One byte after the number is skipped, so namePos is offset+11+number length.
				int namePos=offset+strlen+1;
				int namelen=pkt[namePos];
				if((namelen<0) || (namePos+namelen+1>end))
					break;
				if(namelen>0) {
					try {
						DBG_LOG("name "+new String(pkt,namePos,namelen,"US-ASCII"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						DBG_LOG("missed call bad str");
					}
				}
				// Total is 10 header bytes, the number, the name and 2 more. For example, number
				// length 4 and name length 3 give 19.
				pktlen=strlen+namelen+2;
			} else {
				//unknown message, stop parsing
				break;
			}
			// Bytes are signed, so a length byte of 0x80 or more reads as negative. Rejecting
			// lengths of zero or less also keeps the loop from spinning on one offset.
			if((pktlen<=0) || (offset+pktlen>end))
				break;
			len=len-pktlen;
			offset=offset+pktlen;
		}
		
		if(bDoDisplay==true) {
			if((iLastDisplay != R.layout.inactive) && (iLastDisplay != R.layout.exiting)) {
				if(bSwipe) {
					// doDisplay touches views, so it is posted to the UI thread; this method may
					// be called from elsewhere.
					runOnUiThread(new Runnable() {
						public void run() {
							
							doDisplay(true);
						}
					});
				} else {
					//only upload part of display
					runOnUiThread(new Runnable() {
						public void run() {
							doDisplay(false);
						}
					});
				}
			}	
		}
	}

	public void setVolControlStream(int state) {
		setVolumeControlStream(state);
	}
	/**
	 * Rewrites the bytes in place. Each byte of 0x80-0xFF that has a pair in the table becomes the
	 * pair's second value; bytes without a pair are left as they are. ISO-8859-1 then maps every
	 * byte to the code point of the same value. Returns "" if decoding fails.
	 */
	private String convertToUtf8(byte[] txtData,int offset,int length) {
		for(int i=0;i<length;i++) {
			if(txtData[offset+i]<0) {
				int x=txtData[offset+i]+256;
				for(int j=0;j<ST7066_0B_to_UTF8.length;j++) {
					if(x==ST7066_0B_to_UTF8[j][0]) {
						txtData[offset+i]=(byte)(ST7066_0B_to_UTF8[j][1]-256);
						break;
					}
				}
			} else if(txtData[offset+i]==6){ //character 6 is shown as 0xab
				txtData[offset+i]=(byte)0xab;
			}
		}
		String str="";
		try {
			str = new String(txtData, offset,length, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}

}
