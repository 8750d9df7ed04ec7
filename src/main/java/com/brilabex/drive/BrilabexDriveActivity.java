/*
 * Hosts the native navigation engine in a fullscreen, keep-screen-on activity and connects it to
 * platform services. onCreate builds a BrilabexMain subclass whose callbacks route drawing, calls,
 * SMS, network checks, contacts and sound to Android, then prepares the engine thread and
 * registers for GPS updates. The thread starts either when GPS is reported on or when the location
 * settings screen returns. Once running, the thread finds the data folder on external storage,
 * builds an argument string with the working directory and screen size, and sets DPI and device
 * key before blocking in HelperWinMain. Touch, key, orientation and location events reach the
 * engine only while drive is non-null.
 */
package com.brilabex.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;

// The navigation engine is created in onCreate and runs on its own java thread.
// On destroy the engine is told to Quit and the thread is joined before
// the process is killed.
public class BrilabexDriveActivity extends Activity
{

	/**
	 * Request code for the location settings screen; onActivityResult starts the engine thread
	 * when a result with this code arrives.
	 */
	private static final int SETTINGS_RES = 214;
	/**
	 * Request code passed when PhoneCall launches the call intent.
	 */
	private static final int CALL_RES = 228;
			
	/**
	 * Exact, case-sensitive name a candidate data directory must have in getDriveRoot.
	 */
	private static final String m_strDriveDir = "Drive";
	/**
	 * Appended to a directory to test for the data folder, and to the found root to form the
	 * engine's -cwd argument, e.g. /sdcard + /Drive/Android.
	 */
	private static final String m_strCwd = "/Drive/Android";
	
	private ContactsReader m_contact;
	private Sound m_Sound;
	
	private Thread m_brilabexThread = null; // created in onCreate, join as last in onDestroy
	private BrilabexMain drive;
	/**
	 * Lets the anonymous Runnables below reach the activity's members explicitly.
	 */
	private final BrilabexDriveActivity self = this;
			
	private Object m_objWait;
	/**
	 * Last fix string built by MyLocListener before it is passed to the engine.
	 */
	private String m_strGps;
		
	public static boolean fileExists(String strFile) {
    	File file = new File(strFile); 
    	return file.exists(); 
    }
	
    /**
     * The handler belongs to the thread that creates the activity, so each Runnable carried in
     * msg.obj runs there; messages without one are ignored.
     */
    private Handler handler = new Handler() { 
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				((Runnable) msg.obj).run();
			}
		}
	};	

    /**
     * Used by the engine thread to get UI work, such as dialogs, onto the thread that owns the
     * views.
     */
    public synchronized void assignJob(Runnable job){
		Message msg = new Message();
		msg.obj = job;
		handler.sendMessage(msg);
	}
    
    /**
     * The dialog's only button finishes the activity, so each message shown here ends the session.
     */
    private void showMessage(String text) {
    	new AlertDialog.Builder(this)
    	.setTitle(R.string.app_name)
    	.setMessage(text)
    	.setPositiveButton(R.string.button_cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).show();
    }
    
	/**
	 * Storage counts as present only in the mounted state; read-only or shared states count as
	 * absent.
	 */
	public static boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Falls back to the fixed path /sdcard when the platform reports no directory.
	 */
	public static String getSDCardPath() {
		File f = Environment.getExternalStorageDirectory();
		if (f != null && f.isDirectory()) {
			return f.getAbsolutePath();
		}
		return "/sdcard";
	}
	
	/**
	 * Returns the SD root when Drive/Android sits directly in it, else the first subdirectory
	 * holding such a Drive folder, else null. Example: with only /sdcard/maps/Drive/Android
	 * present, the direct search finds nothing, and the deeper pass matches inside /sdcard/maps
	 * and returns that path.
	 */
	public static String getDriveRoot() {
		String strSDPath = getSDCardPath();
		File sdDir = new File(strSDPath);	
				
		File flSDFiles[] = null;
		
	    // accepts a "Drive" directory that contains the Android data folder
		FileFilter driveDirFilter = new FileFilter() {
			
			public boolean accept(File f) {
				if (	f.isDirectory()
					&&  f.getName().compareTo(m_strDriveDir) == 0
					&&  fileExists(f.getParent()+m_strCwd)) {
					return true;
				}
				return false;
			}
		};		

		// listFiles returns null for an unreadable directory, which also falls into the deeper
		// search.
		flSDFiles = sdDir.listFiles(driveDirFilter);		
		if (flSDFiles == null || flSDFiles.length == 0) {
			// look one level deeper
			flSDFiles = sdDir.listFiles();
			if (flSDFiles != null && flSDFiles.length != 0) { 
				for (File pf:flSDFiles) {
					if (pf.isDirectory()) {
						final File flDriveDirs[] = pf.listFiles(driveDirFilter);
						if (flDriveDirs != null && flDriveDirs.length != 0) {
							// Only the first match in listing order is used; File.listFiles
							// guarantees no order, so with several candidates the choice is not
							// fixed.
							return flDriveDirs[0].getParent();
						}
					}
				}
			}
			// Null makes the engine thread show the sdcard_missing_drive message and return
			// without starting the engine.
			return null;
		}
		return strSDPath;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // With no SD card, neither the engine nor its thread is created. drive and m_brilabexThread
        // stay null, so every handler below checks them.
        if (!isSDCardPresent()) {        	
        	showMessage(getString(R.string.sdcard_missing));
    	} else {
    		setContentView(R.layout.main);
    		
    		// creates surface view and thread for drive
            SurfaceView main_surface = findViewById(R.id.main_surface);
            
            // Final so the engine subclass and the thread below can capture it.
            final TelephonyManager tm = (TelephonyManager) 
            getSystemService(Context.TELEPHONY_SERVICE);
                            
            m_contact = new ContactsReader(this);             
            drive = new BrilabexMain(this, main_surface.getHolder()) {
            	
            	// drive is assigned only after the BrilabexMain constructor returns, so draws made
            	// before that are dropped.
            	protected void DoDraw(int[] pixels, int sx, int sy, int sw, int sh) {
            		if (drive != null) drive.BitBlt(pixels, sx, sy, sw, sh);           	
            	}
            	
            	protected void PhoneCall(String strNumber) {
            		if (strNumber != null) {
            			// The number is appended after the "tel: " prefix, including its space.
            			Intent intent = new Intent( Intent.ACTION_CALL,  Uri.parse("tel: " + strNumber)) ;
            			startActivityForResult(intent, CALL_RES);
            		}
            	}
            	
            	protected void SmsSend(String strNum, String strText) {           		
            		// Sent through the default manager with no sent or delivery intents, so the
            		// engine gets no outcome.
            		SmsManager sms = SmsManager.getDefault();
            		sms.sendTextMessage(strNum, null, strText, null, null);
            	}            
            	
            	protected boolean PhoneHasNetwork() {
            		// Network counts as present only when the operator code string is non-empty.
            		boolean bHasNetwork = false;
            		if (tm != null) {
	            		String strNetOp = tm.getNetworkOperator();
	            		if (	strNetOp != null
	            			&&	strNetOp.length() > 0) {
	            			
	            			bHasNetwork = true;
	            		}            			
            		}
            		return bHasNetwork;
            	}

            	protected boolean PhoneIsRoaming() {
            		return tm.isNetworkRoaming();
            	}
            	
            	protected int ContactsGetCount() {
            		if (m_contact != null)
            			return m_contact.GetCount();
            		return 0;            		
            	}

            	protected boolean ContactsReset() {
            		if (m_contact != null)
            			return m_contact.Reset();
            		return false;            		
            	}

            	protected String ContactsReadNext() {
            		if (m_contact != null)
            			return m_contact.ReadNext();
            		return null;            		
            	}            	

            	// Each call replaces any earlier Sound object and returns what Init returns.
            	protected int SoundInit(long lRate, int nChannels) {
            		System.out.println("sound init");
            		m_Sound = new Sound();
            		return m_Sound != null ? m_Sound.Init(lRate, nChannels) : -1;
            	}

            	protected void SoundSetVolume(int nVolume) {
            			// Until SoundInit runs, the volume, write, play and stop calls are
            			// ignored.
            			if (m_Sound != null) m_Sound.SetVolume(nVolume);
            	}
            	
            	protected void SoundWrite(byte[] buffer, int nSize) {
            			if (m_Sound != null) m_Sound.Write(buffer, nSize);
            	}

            	protected void SoundPlay() {
            			if (m_Sound != null) m_Sound.Play();
            	}

            	protected void SoundStop() {
                	System.out.println("sound stop");
        			if (m_Sound != null) m_Sound.Stop();
            	}

            };
			      
	        // Created but not started here; the start comes from the GPS check or from
	        // onActivityResult.
	        m_brilabexThread = new Thread(
	        	new Runnable() {
					
					public void run() {
						if (self.drive == null) self.finish();
		
						// Each option is appended with a leading space, e.g. "
						// -cwd=/sdcard/Drive/Android -r480x800".
						String args = "";									
						
						if (isSDCardPresent()) {
							String strSDRoot = getDriveRoot();
							
							if (strSDRoot == null) {
								// The dialog is posted because this code runs on the engine
								// thread; the thread then returns without running the engine.
								self.assignJob(
							
									new Runnable() {
										
										public void run() {
											String strMsg = getString(R.string.sdcard_missing_drive);
											// Fills the %app_name% placeholder in the resource
											// text with the application name.
											strMsg = strMsg.replace("%app_name%", getString(R.string.app_name));
									        showMessage(strMsg);
										}
									});
			
								return;
								
							} else {
								// getDriveRoot is called again here, so the card is scanned a
								// second time.
								args += " -cwd=" + getDriveRoot() + m_strCwd;			
							}
	
						} else {
							self.finish();
							return;
						}
						
			            // The device id becomes the engine's key only when the telephony service
			            // returns one.
			            String strKey = tm.getDeviceId();
			            if (strKey != null)
			            	self.drive.SetDeviceKey(strKey);
			           	
						final DisplayMetrics dm = new DisplayMetrics(); 
				        getWindowManager().getDefaultDisplay().getMetrics(dm); 
		
				        // A 480 by 800 display adds " -r480x800".
				        args += " -r" + dm.widthPixels + "x" + dm.heightPixels;
				        
				        // Denser screens get a fixed value: xdpi 240 on 480x800 gives 160, xdpi
				        // 240 on 320x480 gives 130 since 320 is not above 320, and xdpi 120 passes
				        // 120 unchanged.
				        if (dm.xdpi > 160)
				        {
				            if (dm.widthPixels > 320 && dm.heightPixels > 320)
				            	self.drive.SetDPI(160);
				            else
				            	self.drive.SetDPI(130);
				        }
				        else 
				        	self.drive.SetDPI(dm.xdpi);
				        
						try {
						    // run
							self.drive.HelperWinMain(args);
							self.finish();
						} catch (Exception ex) {
							self.finish();
						}
					
						runOnUiThread( 
								new Runnable() {
									public void run() {
									}
								}
						);
						
					}
					
				},"Brilabex Mobile");
	        
            // Zero minimum time and distance ask for every fix the GPS provider produces.
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            LocationListener ll = new MyLocListener();
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ll);
	        
	        
	        // The turned-on runnable starts the engine thread directly; the turned-off one opens
	        // location settings, and the thread starts when that screen returns.
	        GpsCheck gps = new GpsCheck(this);
	        gps.isTurnedOn(
					new Runnable() {	
						public void run() {
							if(m_brilabexThread != null) m_brilabexThread.start();
						}})
			.isTurnedOff(
					new Runnable() {
						  public void run() {
						    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						    startActivityForResult(settingsIntent, SETTINGS_RES);
						  }
					})
			.run();
    	}
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only the request code is checked, so the thread starts even if the user leaves settings
      // without enabling GPS.
      if (requestCode == SETTINGS_RES && m_brilabexThread != null) {
    	 m_brilabexThread.start();    
      }
      super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
		// Orientations other than portrait and landscape leave both at 0, so the engine receives 0
		// by 0.
		int nWidth = 0;
    	int nHeight = 0;
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Taking min and max makes the result independent of which metric field holds which side:
		// a 480x800 display in landscape yields width 800, height 480.
		switch(newConfig.orientation) {
	    	case Configuration.ORIENTATION_PORTRAIT:
	    		nWidth = Math.min(dm.heightPixels, dm.widthPixels);
	    		nHeight = Math.max(dm.heightPixels, dm.widthPixels);
	    		break;

	    	case Configuration.ORIENTATION_LANDSCAPE:
	    		nHeight = Math.min(dm.heightPixels, dm.widthPixels);
	    		nWidth = Math.max(dm.heightPixels, dm.widthPixels);
	    		break;
		}
		
		if (drive != null)
			drive.SurfaceRotate(nWidth, nHeight);
    }
    
 
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if (drive != null) {
	    	// Each focus change, gained or lost, starts a thread that calls SurfaceRotate ten
	    	// times at 200 ms intervals, about two seconds in all.
	    	Thread thr = new Thread(
	                new Runnable() {
	                public void run() {        
	            		// wait for view creation
	            		for (int i = 0; i < 10; i++) {
	            			try {
	            				Thread.sleep(200);
	            			} catch (InterruptedException e) {
	            				e.printStackTrace();
	            			}
		            		// The call still happens after a sleep cut short by an interrupt.
		            		drive.SurfaceRotate(-1, -1);
	            		}
	            }},"Brilabex Mobile");
	    	thr.start();
    	}
    }
    
	
    @Override
    protected void onDestroy() {
        // The join below waits for HelperWinMain to return on the engine thread, so onDestroy
        // blocks the UI thread until the engine has exited.
        if (drive != null) drive.Quit();
        
        if (m_brilabexThread != null) {
        	try {
				m_brilabexThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }        
        super.onDestroy();
        // Killing the process after super.onDestroy ends any threads still alive, including the
        // focus threads, along with native state.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * Only down, up and move are forwarded, with view-relative coordinates and the raw action
     * code; all events still get default handling.
     */
    public boolean onTouchEvent(MotionEvent event) {
    	if (drive == null) return super.onTouchEvent(event);
    	
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN:    		
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_MOVE:
    		float x = event.getX();
    		float y = event.getY();
    		
    		// The int action is widened to the float parameter MouseMessage declares.
    		drive.MouseMessage(x, y, event.getAction()); 	    		
    		break;
    	}
    	return super.onTouchEvent(event);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
    	if (drive == null) return super.onKeyDown(keyCode, event);
    	
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    		// The volume keys adjust the music stream with its UI and are consumed without reaching
    		// the engine.
    		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    	        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
    				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    			} else
    				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    					
    				}
    			return true;
    			
    		} else
        		if (keyCode == KeyEvent.KEYCODE_DEL) {
        			// The remapped code reaches the engine only when the event has no unicode
        			// char, because the char is read from the event, not from keyCode.
        			keyCode = 27;
        		}
    		

    		int nAction = KeyEvent.ACTION_DOWN;
    		
    		// Printable keys go as their character with bChar true, others as the key code with
    		// bChar false: 'a' sends 97 and true, while DPAD_LEFT sends its key code and false.
    		int nKeyChar = event.getUnicodeChar();
    		boolean bChar = false;
    		if (nKeyChar == 0)
    			nKeyChar = keyCode;
    		else
    			bChar = true;
    		
    		// Enter is sent as a non-char DPAD_CENTER, even though it has a unicode char.
    		if (keyCode == KeyEvent.KEYCODE_ENTER) {
    			nKeyChar = KeyEvent.KEYCODE_DPAD_CENTER;
    			bChar = false;
    		}
    		
        	drive.KeyMessage(nKeyChar, nAction, bChar);    	    		
    		// Back is consumed after forwarding, so the default handling never finishes the
    		// activity.
    		if (keyCode == KeyEvent.KEYCODE_BACK) {
    			return true;
    		}
    	} 
    	// Keys other than volume and back still get default handling after being forwarded.
    	return super.onKeyDown(keyCode, event); 
    }
    
    /**
     * Mirrors onKeyDown for releases with the same remapping, so the engine sees matching codes
     * for press and release.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {   
    	if (drive == null) return super.onKeyUp(keyCode, event);
    	
    	if (event.getAction() == KeyEvent.ACTION_UP) {
    		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    			// Volume releases are consumed like their presses and never reach the engine.
    			return true;
    		} else 
        		if (keyCode == KeyEvent.KEYCODE_DEL) {
        			keyCode = 27;
        		} 
    		
    		int nAction = KeyEvent.ACTION_UP;
    		int nKeyChar = event.getUnicodeChar();
    		boolean bChar = false;
    		if (nKeyChar == 0)
    			nKeyChar = keyCode;
    		else
    			bChar = true;
    		
    		if (keyCode == KeyEvent.KEYCODE_ENTER) {
    			nKeyChar = KeyEvent.KEYCODE_DPAD_CENTER;
    			bChar = false;
    		}
    		
    		drive.KeyMessage(nKeyChar, nAction, bChar);    	    		
    		if (keyCode == KeyEvent.KEYCODE_BACK) {
    			return true;
    		}
    	} 
    	return super.onKeyUp(keyCode, event); 
    }
    


    /**
     * All callbacks drop events while drive is null, which covers fixes arriving before the engine
     * exists.
     */
    private class MyLocListener implements LocationListener
    {
        public void onLocationChanged(Location loc)
        {
            if(drive != null && loc != null) {
	            try {
	            	// Fields are comma-separated in the order longitude, latitude, speed, 0,
	            	// altitude, accuracy, 0, e.g. "14.4,50.1,12.5,0,230.0,8.0,0".
	            	m_strGps = loc.getLongitude() + "," + loc.getLatitude() + "," + loc.getSpeed() + ",0," + loc.getAltitude() + "," + loc.getAccuracy() + ",0";
					// Location time is in milliseconds since the epoch; integer division yields
					// whole seconds.
					drive.SetGpsData(m_strGps, loc.getTime() / 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
        
        /**
         * A disabled provider is reported as OUT_OF_SERVICE; this callback does not check which
         * provider it is.
         */
        public void onProviderDisabled(String provider)
        {
			if (drive != null) drive.SetGpsStatus(LocationProvider.OUT_OF_SERVICE);
        }
        
        public void onProviderEnabled(String provider)
        {
			if (drive != null) drive.SetGpsStatus(LocationProvider.AVAILABLE);        
		}
        
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        	if (drive == null || provider == null) return;        	
	        try {
				// Only the GPS provider's status is forwarded; unknown status values match no case
				// and are dropped.
				if (provider.compareToIgnoreCase(LocationManager.GPS_PROVIDER) == 0) {
					switch (status) {
						case LocationProvider.OUT_OF_SERVICE:
							drive.SetGpsStatus(LocationProvider.OUT_OF_SERVICE);
							break;
						case LocationProvider.TEMPORARILY_UNAVAILABLE:
							drive.SetGpsStatus(LocationProvider.TEMPORARILY_UNAVAILABLE);
							break;
						case LocationProvider.AVAILABLE:
							drive.SetGpsStatus(LocationProvider.AVAILABLE);
							break;							
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }    
}
