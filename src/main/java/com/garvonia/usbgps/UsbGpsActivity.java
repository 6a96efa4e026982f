/*
 * Bridges a USB serial GPS receiver to Android's location system. It opens the first device the
 * PL2303driver lists, configures the serial line at the chosen baud rate, and reads NMEA text on a
 * background thread. Each complete sentence goes to NMEAParser, and any Location it yields is
 * pushed into a mock "gps" test provider. The reader thread never touches views: it posts Messages
 * to a static Handler that writes the static widget fields set in onCreate. On rooted devices the
 * USB device nodes get wider permissions through su before connecting, and these are narrowed
 * again on disconnect or destroy.
 */
package com.garvonia.usbgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvonia.usbgps.PL2303driver.BaudRate;
import com.garvonia.usbgps.PL2303driver.DataBits;
import com.garvonia.usbgps.PL2303driver.FlowControl;
import com.garvonia.usbgps.PL2303driver.Parity;
import com.garvonia.usbgps.PL2303driver.StopBits;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements Runnable so that run() serves as the reader thread's body, started from onInitSuccess
 * once the device is open.
 */
public class UsbGpsActivity extends Activity implements PL2303callback, Runnable {

	private final String tag = "UsbGpsActivity";

	/**
	 * The sentences in sentenceList joined with newlines, rebuilt on every updateList call and
	 * sent as TEXT in each UI message.
	 */
	private String sentences;
	/**
	 * Keeps at most the 40 newest raw sentences, trimmed in updateList.
	 */
	private CopyOnWriteArrayList<String> sentenceList;
	/**
	 * Created once in onCreate with this activity as its callback, so connect results come back
	 * through the PL2303callback methods below.
	 */
	PL2303driver Device;

	/**
	 * Filled by the connect click; onActivityResult reads element 0, so the list must already be
	 * set and non-empty by then.
	 */
	public ArrayList<UsbDevice> deviceList;
	private InputStreamReader inReader;
	private PrintWriter outWriter;
	private LocationManager locationManager;
	private NMEAParser parser;
	/**
	 * Set from the stored rate in onCreate, and again when the options menu is created.
	 */
	private BaudRate baudRate = BaudRate.B0;

	Menu menu;
	SharedPreferences activity_preferences;
	MenuItem low_baud;
	MenuItem high_baud;
	/**
	 * Group id of the two baud items, made exclusive-checkable so checking one unchecks the other.
	 */
	int	RB_GROUP = 0;
	public static Context context;
	/**
	 * Static so the static handler can reach them; onCreate reassigns them, so the handler writes
	 * to the most recently created layout.
	 */
	static ToggleButton Connect;
	static TextView FromDevice;
	static TextView longitude;
	static TextView latitude;
	static TextView accuracy;
	static ImageView youarehere;
	static String not_fixed;
	private boolean rooted;

	/**
	 * Request code matched in onActivityResult; SETUP_REQUEST has no case there.
	 */
	public static final int	CONNECT_REQUEST	= 1;
	public static final int	SETUP_REQUEST	= 2;
	/**
	 * Message what-codes; the handler's switch has cases for connect, disconnect, init-failed and
	 * the two data codes, and none for codes 4 to 7.
	 */
	public static final int MSG_CONNECT		= 1;
	public static final int MSG_DISCONNECT	= 2;
	public static final int MSG_FROM_DEVICE	= 3;
	public static final int MSG_SET_DSR		= 4;
	public static final int MSG_SET_CTS		= 5;
	public static final int MSG_SET_DCD		= 6;
	public static final int MSG_SET_RI		= 7;
	public static final int MSG_INIT_FAILED	= 8;
	public static final int MSG_INVALID_FROM_DEVICE	= 9;

	/**
	 * Preferences key whose stored value is 4800 or 9600.
	 */
	public static final String BAUD_RATE	= "BAUD_RATE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		context = this;
		
		// The view must be set up before the driver is instantiated, or we can't
		// call anything in the handler
		Connect = (ToggleButton)findViewById(R.id.connect);
		Connect.setOnClickListener(onConnectClickListener);
		FromDevice = (TextView)findViewById(R.id.fromDevice);
		FromDevice.setText(R.string.disclaimer);
		longitude = (TextView)findViewById(R.id.longitude);
		latitude = (TextView)findViewById(R.id.latitude);
		accuracy = (TextView)findViewById(R.id.accuracy);

		youarehere = (ImageView)findViewById(R.id.youarehere);
		// Tries the installed app first, then a store page through the market scheme, then a web
		// store page; if no activity resolves either page, the click does nothing.
		youarehere.setOnClickListener(new View.OnClickListener() {
	 		public void onClick(View arg) {
                PackageManager pm = getPackageManager();
                Intent viewIntent = pm.getLaunchIntentForPackage("com.example.youarehere");
                if (viewIntent != null) {
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(viewIntent);
                }
                else {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    marketIntent.setData(Uri.parse("market://details?id=com.example.youarehere"));
                    if (isIntentAvailable(context, marketIntent)) {
                        startActivity(marketIntent);
                    }
                    else {
                        Intent amazonIntent = new Intent(Intent.ACTION_VIEW);
                        amazonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        amazonIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.example.youarehere"));
                        if (isIntentAvailable(context, amazonIntent)) {
                            startActivity(amazonIntent);
                        }
                    }
                }
	 		}
	 	});

	    sentenceList = new CopyOnWriteArrayList<String>();
	    not_fixed = getString(R.string.not_fixed);
	    // The stored rate, for a connect before the options menu is created
	    baudRate = getPreferences(MODE_PRIVATE).getInt(BAUD_RATE, 4800) == 4800 ? BaudRate.B4800 : BaudRate.B9600;

		/*
		 * Root is assumed to be needed in order to set the endpoint permissions,
		 * so if "su" doesn't error, root must exist.
		 */
		try {
			// rooted becomes true whenever exec does not throw, whatever the command's exit
			// status; an InterruptedException leaves it at its default of false.
			Process p = Runtime.getRuntime().exec(new String[] {"su", "-c", "chmod -R 667 //dev//bus//usb"});
			p.waitFor();
			rooted = true;
		} 
		catch(IOException e) {
			rooted = false;
		} 
		catch(InterruptedException e) {
			e.printStackTrace();
		}

		/*
		 * Try host mode
		 */

		if (rooted) {
			HostModeEnabler hostModeEnabler = new HostModeEnabler(this);
			hostModeEnabler.execute();
		}

		// Get a location manager
		String provider = "gps";
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		try {
			// Registers "gps" as a mock provider with no network, satellite, cell or cost
			// requirement, supporting altitude, speed and bearing, at low power and fine accuracy.
			locationManager.addTestProvider(provider, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
			locationManager.setTestProviderEnabled(provider, true);
		}
		catch (SecurityException ex) {
			// Without mock-location permission the app can't publish fixes, so the dialog sends
			// the user to developer settings and finishes the activity.
			new AlertDialog.Builder(this)
			    .setTitle(getString(R.string.permission_needed))
			    .setIcon(R.drawable.ic_launcher)
			    .setMessage(getString(R.string.allow_mock_locations))
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, 
			                int which) {
			        	startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
			        	finish();
			        }
			    })
			    .show();
		}
		
		// Create the USB driver
		Device = new PL2303driver(getApplicationContext(), this);
		parser = new NMEAParser();
	}
	
	/**
	 * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
	 */
	static public boolean isIntentAvailable(Context context, Intent intent) { 
		final PackageManager packageManager = context.getPackageManager(); List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY); 
		return list.size() > 0; 
	}

	/**
	 * Builds the two baud items and checks the one matching the stored rate, which also resets
	 * baudRate to that rate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menu = menu;
		low_baud   = menu.add(RB_GROUP, 1, 0, getString(R.string.low_baud));
		high_baud  = menu.add(RB_GROUP, 2, 0, getString(R.string.high_baud));

		menu.setGroupCheckable(RB_GROUP, true, true);

		// restore things
		activity_preferences = getPreferences(MODE_PRIVATE);
		// Any stored value other than 4800 maps to 9600; for example, a stored 19200 selects B9600
		// and checks high_baud.
		int baud_rate = activity_preferences.getInt(BAUD_RATE, 4800);
		if (baud_rate == 4800) {
			baudRate = BaudRate.B4800;
			low_baud.setChecked(true);
		}
		else {
			baudRate = BaudRate.B9600;
			high_baud.setChecked(true);
		}
			
		return true;
	}

	/**
	 * Updates the in-memory rate and persists it; any item other than the two baud items returns
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item == low_baud) {
			baudRate = BaudRate.B4800;
			low_baud.setChecked(true);
			// Store the chosen baud rate
			activity_preferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = activity_preferences.edit();
			editor.putInt(BAUD_RATE, 4800);
			// commit writes synchronously, so the choice is stored before this method returns.
			editor.commit();
		}
		else if (item == high_baud) {
			baudRate = BaudRate.B9600;
			high_baud.setChecked(true);
			// Store the chosen baud rate
			activity_preferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = activity_preferences.edit();
			editor.putInt(BAUD_RATE, 9600);
			editor.commit();
		}
		else
			return false;
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The rate is applied only in onInitSuccess, so the baud items are disabled while the
		// toggle shows a connection.
		menu.setGroupEnabled(RB_GROUP, !Connect.isChecked());
		
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CONNECT_REQUEST:
			/*
			 * Just open the first device found
			 */
			try {
				// Opens the first listed device; open errors are only logged.
				Device.open(deviceList.get(0));
			}
			catch(IOException e) {
				Log.e(tag, "Can't open the USB device");
			}
		}		
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * initializes the class, and all view updates run there.
	 */
	private static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FROM_DEVICE:
				UsbGpsActivity.FromDevice.setText(msg.getData().getString("TEXT"));
				// Coordinates show six decimals; for example, a latitude of 51.5 displays as
				// "51.500000°".
				UsbGpsActivity.latitude.setText("" + String.format("%.6f", msg.getData().getDouble("LATITUDE")) + "°");
				UsbGpsActivity.longitude.setText("" + String.format("%.6f", msg.getData().getDouble("LONGITUDE")) + "°");
				// Accuracy is rounded to whole metres after leading padding; for example, 4.6
				// displays as "5m".
				UsbGpsActivity.accuracy.setText("      " + String.format("%.0f", msg.getData().getFloat("ACCURACY")) + "m");
				break;
			case MSG_INVALID_FROM_DEVICE:
				UsbGpsActivity.FromDevice.setText(msg.getData().getString("TEXT"));
				UsbGpsActivity.latitude.setText(UsbGpsActivity.not_fixed);
				UsbGpsActivity.longitude.setText(UsbGpsActivity.not_fixed);
				UsbGpsActivity.accuracy.setText(UsbGpsActivity.not_fixed);
				break;
			case MSG_CONNECT:
			case MSG_DISCONNECT:
				// One case covers both codes: the toggle is checked only for MSG_CONNECT.
				UsbGpsActivity.Connect.setChecked((msg.what == MSG_CONNECT));
				break;
			case MSG_INIT_FAILED:
				UsbGpsActivity.Connect.setChecked(false);
				break;
			}
		}
	};

	/**
	 * Appends the sentence, drops the oldest entries until no more than 40 remain, then rebuilds
	 * sentences from scratch; the 41st add therefore evicts the first sentence.
	 */
	private void updateList(String sentence) {
		sentenceList.add(sentence);
		while (sentenceList.size() > 40 )
			sentenceList.remove(0);
		sentences = "";
		for (String s: sentenceList) {
			sentences += s + "\n";
		}
	}


	/**
	 * If the attempt to open the USB device was successful it will be possible to
	 * write to the device.  Therefore we can get the things we need to talk to the
	 * GPS device, and launch a thread to receive the NMEA telegrams.
	 */
	@Override
	public void onInitSuccess() {

		// The reader and writer wrap the driver's streams; run() reads only through inReader.
		inReader = new InputStreamReader(Device.getInputStream());
		outWriter = new PrintWriter(Device.getOutputStream());

		try {
			// Sets the port to 8 data bits, 1 stop bit, no parity and no flow control at baudRate.
			// A failure is only logged, and the reader thread still starts.
			Device.setup(baudRate, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF);
		}
		catch(IOException e) {
			Log.e(tag, "Can't set the baud rate etc.");
		}
		
		Log.d(tag, "Baudrate is " + baudRate);

		// The thread reads until Device reports disconnected.
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Posts the reason under TEXT, but the handler's case for this code only unchecks the toggle.
	 */
	@Override
	public void onInitFailed(String reason) {
		Log.e(tag, "Init failed - " + reason);
		Message msg = handler.obtainMessage(MSG_INIT_FAILED);
		Bundle b = new Bundle();
		b.putString("TEXT", reason);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Each line-state callback posts its new state under STATE; onCTS also logs it.
	 */
	@Override
	public void onRI(boolean state) {
		Message msg = handler.obtainMessage(MSG_SET_RI);
		Bundle b = new Bundle();
		b.putBoolean("STATE", state);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	@Override
	public void onDCD(boolean state) {
		Message msg = handler.obtainMessage(MSG_SET_DCD);
		Bundle b = new Bundle();
		b.putBoolean("STATE", state);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	@Override
	public void onDSR(boolean state) {
		Message msg = handler.obtainMessage(UsbGpsActivity.MSG_SET_DSR);
		Bundle b = new Bundle();
		b.putBoolean("STATE", state);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	@Override
	public void onCTS(boolean state) {
		Log.e(tag, "CTS is " + state);
		Message msg = handler.obtainMessage(UsbGpsActivity.MSG_SET_CTS);
		Bundle b = new Bundle();
		b.putBoolean("STATE", state);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Unchecks the toggle and, on rooted devices, narrows the USB node permissions to 755.
	 */
	@Override
	public void onDisconnected() {
		handler.sendEmptyMessage(MSG_DISCONNECT);
		if (rooted) {
			try {
				Process p = Runtime.getRuntime().exec(new String[] {"su", "-c", "chmod -R 755 //dev//bus//usb"});
				p.waitFor();
			}
			catch(Exception e) {
				Log.e(tag, "Can't reset the permissions on the USB endpoints");
			}
		}
	}

	/**
	 * The toggle either connects or disconnects. On rooted devices the nodes are first widened to
	 * 667, so the driver can open them.
	 */
	private final View.OnClickListener onConnectClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (rooted) {
				try {
					Process p = Runtime.getRuntime().exec(new String[] {"su", "-c", "chmod -R 667 //dev//bus//usb"});
					p.waitFor();
				} 
				catch(Exception e) {
					Log.e(tag, "Can't set the permissions on the USB endpoints");
				}			
			}

			// Always opens the first device listed; an empty list leaves the toggle off.
			if (!Device.isConnected()) {
				// The device list is refetched on each connect so that onActivityResult can use
				// the same list.
				deviceList = Device.getDeviceList();
				if (!deviceList.isEmpty()) {
					try {
						Device.open(deviceList.get(0));
					}
					catch(IOException e) {
						Log.e(tag, "Can't open the USB device");
					}
				}
				else
					Connect.setChecked(false);
			}
			else {
				Device.close();
			}
		}
	};

    /**
     * Closes the device, removes the mock provider if it is registered, and narrows the node
     * permissions again; a SecurityException while removing the provider is ignored.
     */
    protected void onDestroy() {
		if (Device.isConnected())
			Device.close();
		try {
			if (locationManager.getProvider("gps") != null) {
				locationManager.setTestProviderEnabled("gps", false);
				locationManager.clearTestProviderEnabled("gps");
				locationManager.clearTestProviderLocation("gps");
				locationManager.removeTestProvider("gps");
			}
		}
		catch (SecurityException e) {
			
		}
		
		if (rooted) {
			try {
				Process p = Runtime.getRuntime().exec(new String[] {"su", "-c", "chmod -R 755 //dev//bus//usb"});
				p.waitFor();
			}
			catch(Exception e) {
				Log.e(tag, "Can't reset the permissions on the USB endpoints");
			}
		}
		super.onDestroy();
    }

    /**
     * Written by the reader thread with each parsed sentence.
     */
    private Location location;

	/**
	 * This is the receiving thread
	 */
    public void run() {

		char nextChar;
		String nextSentence = "";

		// Reads one character at a time and assembles sentences; a sentence is complete only when
		// the next '$' arrives.
		while (Device.isConnected()) {

			try {
				// A read failure skips that character and keeps looping.
				nextChar = (char)inReader.read();
			}
			catch(IOException e) {
				Log.e(tag, "Bad character received");
				continue;
			}

			// Per-character trim drops CR, LF and spaces. Given "$GPGGA,...*47\r\n$", the second
			// '$' flushes "$GPGGA,...*47". The very first '$' flushes an empty string.
			if (Character.toString(nextChar).startsWith("$")) {
				/*
				 * Beginning of a sentence.  Process the old one,..
				 */
				String thisSentence = nextSentence.trim();
				updateList(thisSentence);
				// VTG sentences are listed but never parsed or sent to the UI.
				if (nextSentence.startsWith("$GPVTG")) {
					/*
					 * Ignore it and continue
					 */
					nextSentence = Character.toString(nextChar);
					continue;
				}

				// A null result means the sentence gave no fix, and the UI then shows not_fixed.
				location = parser.location(thisSentence);

				// Publishes the fix as the mock "gps" location with status AVAILABLE stamped at
				// the fix time, then sends its coordinates, accuracy and recent sentences to the
				// UI.
				if (location != null) {
					location.setProvider("gps");
					locationManager.setTestProviderLocation("gps", location);
					locationManager.setTestProviderStatus("gps", LocationProvider.AVAILABLE, null, location.getTime());

					Message msg = handler.obtainMessage(MSG_FROM_DEVICE);
					Bundle b = new Bundle();
					b.putDouble("LONGITUDE", location.getLongitude());
					b.putDouble("LATITUDE", location.getLatitude());
					b.putFloat("ACCURACY", location.getAccuracy());
					b.putString("TEXT", sentences);
					msg.setData(b);
					handler.sendMessage(msg);
				}
				else {
					Message msg = handler.obtainMessage(MSG_INVALID_FROM_DEVICE);
					Bundle b = new Bundle();
					b.putString("TEXT", sentences);
					msg.setData(b);
					handler.sendMessage(msg);
				}

				/*
				 * Start the new sentence
				 */
				nextSentence = Character.toString(nextChar);
			}
			else
				nextSentence += Character.toString(nextChar).trim();
		}
	}

}
