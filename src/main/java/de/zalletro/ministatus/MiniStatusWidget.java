package de.zalletro.ministatus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import de.zalletro.util.TimePickerPreference;

import java.util.Calendar;

/**
 * Provider for widget used to monitor status of battery, bluetooth,
 * wifi and airplane mode/gps.
 */
public class MiniStatusWidget extends AppWidgetProvider {

	private static final String TAG = MiniStatusWidget.class.getSimpleName();

	public static final String ACTION_MINISTATUS_CHANGED = "de.zalletro.ministatus.CHANGED";

	public static final String ACTION_MINISTATUS_BUTTON1_CLICKED = "de.zalletro.ministatus.BUTTON1_CLICKED";
	public static final String ACTION_MINISTATUS_BUTTON2_CLICKED = "de.zalletro.ministatus.BUTTON2_CLICKED";
	public static final String ACTION_MINISTATUS_BUTTON3_CLICKED = "de.zalletro.ministatus.BUTTON3_CLICKED";
	public static final String ACTION_MINISTATUS_BUTTON4_CLICKED = "de.zalletro.ministatus.BUTTON4_CLICKED";

	public static final String ACTION_MINISTATUS_BLUETOOTH_STATE_ON = "de.zalletro.ministatus.BLUETOOTH_STATE_ON";
	public static final String ACTION_MINISTATUS_BLUETOOTH_STATE_OFF = "de.zalletro.ministatus.BLUETOOTH_STATE_OFF";    

	public static final String ACTION_MINISTATUS_AIRPLANE_MODE_ON = "de.zalletro.ministatus.AIRPLANE_MODE_ON";
	public static final String ACTION_MINISTATUS_AIRPLANE_MODE_OFF = "de.zalletro.ministatus.AIRPLANE_MODE_OFF";

	public static final String ACTION_MINISTATUS_AIRPLANE_MODE_ON_DELAYED = "de.zalletro.ministatus.AIRPLANE_MODE_ON_DELAYED";

	public static final String ACTION_MINISTATUS_WIFI_STATE_ON = "de.zalletro.ministatus.WIFI_STATE_ON";
	public static final String ACTION_MINISTATUS_WIFI_STATE_OFF = "de.zalletro.ministatus.WIFI_STATE_OFF";

	private static final long DAY_IN_MILLISECONDS = 86400000;

	private static final int lowBatteryLevel = 15;

	static boolean isSDK17() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	static boolean isGreaterOrEqualSDK17() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled()");
		// Start the MiniStatusService
		initService(context);
		// Set nightmode alarms
		setNightmodeAlarms(context);
		// Set wifi delayed off alarms
		setWifiAutoOffAlarms(context, null);
	}

	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled()");
		// Remove nightmode alarms
		setNightmodeAlarms(context, true);
		// Terminate the MiniStatusService
		Intent service = new Intent(context, MiniStatusService.class);
		context.stopService(service);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "onUpdate()");
		// update the widgets for this provider
		updateWidgets(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent != null) { 
			if (ACTION_MINISTATUS_CHANGED.equals(intent.getAction())
					|| BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
					|| Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())
					|| LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
				updateWidgets(context);
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				updateWidgets(context);
				setWifiAutoOffAlarms(context, null);
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				NetworkInfo wifiNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				setWifiAutoOffAlarms(context, wifiNetworkInfo);
			} else if (ACTION_MINISTATUS_BUTTON1_CLICKED.equals(intent.getAction())) {
				// Button 1 (settings) clicked
				Intent settingsIntent = new Intent(context, MiniStatusSettings.class);
				settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				context.startActivity(settingsIntent);
			} else if (ACTION_MINISTATUS_BUTTON2_CLICKED.equals(intent.getAction())) {				
				// Button 2 (airplane mode or gps) clicked
				int layout = getLayout(context);
				if(2 == layout) {
					Intent gpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					gpsSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
					context.startActivity(gpsSettingsIntent);
				} else {
					setAirplaneMode(context, !getAirplaneMode(context));
				}
			} else if (ACTION_MINISTATUS_BUTTON3_CLICKED.equals(intent.getAction())) {
				// Button 3 (wifi) clicked
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				setWifiEnabled(context, WifiManager.WIFI_STATE_DISABLED == wm.getWifiState());				
			} else if (ACTION_MINISTATUS_BUTTON4_CLICKED.equals(intent.getAction())) {	
				// Button 4 (bluetooth) clicked
				int bluetoothState = BluetoothAdapter.STATE_TURNING_OFF;
				BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
				if (null != ba) {
					bluetoothState = ba.getState();
				}
				setBluetoothEnabled(context, BluetoothAdapter.STATE_OFF == bluetoothState);
			} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
				// Updates when New widget added or remove Or device started 
				initService(context);
				updateWidgets(context);
			} else if (ACTION_MINISTATUS_WIFI_STATE_ON.equals(intent.getAction())) {
				// Enable Wifi
				setWifiEnabled(context, true);				
			} else if (ACTION_MINISTATUS_WIFI_STATE_OFF.equals(intent.getAction())) {
				// Disable Wifi
				setWifiEnabled(context, false);				
			} else if (ACTION_MINISTATUS_AIRPLANE_MODE_ON.equals(intent.getAction())
					|| ACTION_MINISTATUS_AIRPLANE_MODE_ON_DELAYED.equals(intent.getAction())) {
				boolean isNightModeDelayed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("nightmodeDelayed", true);
				if (isCallActive(context) || (isNightModeDelayed && isScreenActive(context))) {
					setNightmodeOnDelayedAlarm(context, false);
				} else {
					// Enable airplane mode
					setAirplaneMode(context, true);
				}
			} else if (ACTION_MINISTATUS_AIRPLANE_MODE_OFF.equals(intent.getAction())) {
				setNightmodeOnDelayedAlarm(context, true);
				// Disable airplane mode
				setAirplaneMode(context, false);
			}
		}
	}

	/**
	 * As the name suggests it updates the widgets.
	 * @param context - The context to use.
	 */
	private void updateWidgets(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (null != manager) {
			// Get all ids
			ComponentName thisWidget = new ComponentName(context, this.getClass());
			int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
			if (appWidgetIds != null && appWidgetIds.length > 0) { 
				// build the widget update
				RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.ministatuswidget_layout);

				//Draw background
				if (isBackgroundTransparent(context)) {
					updateViews.setInt(R.id.ministatuslayout, "setBackgroundResource", android.R.color.transparent);
				} else {
					updateViews.setInt(R.id.ministatuslayout, "setBackgroundResource", R.drawable.appwidget_dark_bg);
				}

				// get selected layout
				int layout = getLayout(context);

				// Battery
				int batteryLevel = getBatteryLevelPercent();
				updateViews.setImageViewResource(R.id.battery_status_indicator, getBatteryStatusDrawable(batteryLevel)); //Set icon for battery status
				updateViews.setImageViewResource(R.id.battery_power_indicator, getBatteryChargingDrawable()); //Set icon for battery power status
				updateViews.setTextViewText(R.id.ministatuswidget_battery, Integer.toString(batteryLevel) + (batteryLevel == 100 ? "" : "%")); //Set battery text

				// BUTTON 2 (airplanemode/gps)
				if(2 == layout){      
					updateViews.setImageViewResource(R.id.button_2, getGPSStateDrawable(context)); //Set icon for gps
				} else {    
					updateViews.setImageViewResource(R.id.button_2, getAirplaneStateDrawable(context)); //Set icon for airplane mode
				}      

				// BUTTON 3 (wifi) 
				updateViews.setImageViewResource(R.id.button_3, getWifiStateDrawable(context)); //Set icon for wifi state
				// BUTTON 4 (bluetooth)
				updateViews.setImageViewResource(R.id.button_4, getBluetoothStateDrawable()); //Set icon for bluetooth state

				//=============== SET CLICK INTENTS ===============
				//BUTTON1 - settings button 
				Intent buttonIntent = new Intent(ACTION_MINISTATUS_BUTTON1_CLICKED);
				PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, 0 , buttonIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.button_1, buttonPendingIntent);
				//BUTTON2  - airplane mode/gps button
				buttonIntent = new Intent(ACTION_MINISTATUS_BUTTON2_CLICKED);
				buttonPendingIntent = PendingIntent.getBroadcast(context, 0 , buttonIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.button_2, buttonPendingIntent);
				//BUTTON3  - wifi button 
				buttonIntent = new Intent(ACTION_MINISTATUS_BUTTON3_CLICKED);
				buttonPendingIntent = PendingIntent.getBroadcast(context, 0 , buttonIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.button_3, buttonPendingIntent);
				//BUTTON4  - bluetooth button 
				buttonIntent = new Intent(ACTION_MINISTATUS_BUTTON4_CLICKED);
				buttonPendingIntent = PendingIntent.getBroadcast(context, 0 , buttonIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.button_4, buttonPendingIntent);

				// Tell the AppWidgetManager to perform an update on the app widgets.
				manager.updateAppWidget(appWidgetIds, updateViews);
			}
		}
	}

	/**
	 * Retrieves value of selected layout from SharedPreferences.
	 * @param context - The context to use.
	 * @return int - The value of the selected layout.
	 */
	private int getLayout(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("layout_setting", "1"));
	}

	private boolean isBackgroundTransparent(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("background_transparent", false);
	}

	/**
	 * Set Wifi enabled or disabled.
	 * @param context - The context to use.
	 * @param enabled - The new state of wifi.
	 */
	private static void setWifiEnabled(Context context, boolean enabled) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(enabled);
	}

	/**
	 * Set bluetooth enabled or disabled.
	 * @param context - The context to use.
	 * @param enabled - The new state of bluetooth.
	 */  
	private static void setBluetoothEnabled(Context context, boolean enabled) {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (null != ba) {
			if(enabled) {
				ba.enable();
			} else{
				ba.disable();
			}
		}
	}

	/**
	 * Returns the state of airplane mode.
	 * @param context - The context to use.
	 * @return boolean - true only if airplane mode is on.
	 */   
	private static boolean getAirplaneMode(Context context) {
		return isGreaterOrEqualSDK17() ? AirplaneMode_SDK17.getAirplaneMode(context) : AirplaneMode_SDK8.getAirplaneMode(context);
	}

	/**
	 * Sets the state of airplane mode.
	 * @param context - The context to use.
	 * @param isEnabled - The new state.
	 */  
	private static void setAirplaneMode(Context context, boolean isEnabled) {
		if (isGreaterOrEqualSDK17()) {
			AirplaneMode_SDK17.setAirplaneMode(context, isEnabled);
		} else {
			AirplaneMode_SDK8.setAirplaneMode(context, isEnabled);
		}
	}

	/**
	 * Checks if there is a call active.
	 * @param context - The context to use.
	 * @return boolean - true if call is active, false otherwise.
	 */
	private static boolean isCallActive(Context context) {
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int mode = manager.getMode();
		return ((AudioManager.MODE_IN_CALL == mode) || (AudioManager.MODE_RINGTONE == mode));
	}

	/**
	 * Checks if the screen is active.
	 * @param context - The context to use.
	 * @return boolean - true if the screen is on, false otherwise.
	 */
	private static boolean isScreenActive(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/**
	 * Calculates the correct drawable for the level of battery left.
	 * @param batteryLevel - The current battery level.
	 * @return Drawable for the button.
	 */
	private static int getBatteryStatusDrawable(int batteryLevel) {
		if (batteryLevel <= lowBatteryLevel) {
			return R.drawable.battery_15;
		} else {
			if (batteryLevel < 20) {
				return R.drawable.battery_20;
			} else {
				if (batteryLevel < 35) {
					return R.drawable.battery_30;
				}
				else {
					if (batteryLevel < 55) {
						return R.drawable.battery_40;
					}
					else {
						if (batteryLevel < 75) {
							return R.drawable.battery_60;
						}
						else {
							if(batteryLevel < 90) {
								return R.drawable.battery_80;
							}
							else {
								return R.drawable.battery_100;
							}
						}
					}
				}
			}
		}
	}

	private static int getBatteryChargingDrawable() {
		switch (MiniStatusService.getBatteryStatus()) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			return R.drawable.power;
			default:
				return 0;
		}
	}

	private static int getBatteryLevelPercent() {
		return MiniStatusService.getBatteryLevelPercent();
	}

	/**
	 * Calculates the correct drawable for the state of wifi.
	 * @return Drawable for the button.
	 */
	private static int getWifiStateDrawable(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int wifiDrawable = R.drawable.wifi_trans;
		switch (wm.getWifiState()){
		case WifiManager.WIFI_STATE_DISABLING: 			
		case WifiManager.WIFI_STATE_UNKNOWN:
		case WifiManager.WIFI_STATE_ENABLING:      	
			// Is this really ok?  Instead of unknown in enabling etc. 
			// Should probable return the same as the last was. 
			// To make it not flicker but we don't know that here. 
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			wifiDrawable = R.drawable.wifi_off;
			break;
		case WifiManager.WIFI_STATE_ENABLED:    
			wifiDrawable = R.drawable.wifi_on;
			break;
		}
		return wifiDrawable;
	}

	/**
	 * Calculates the correct drawable for the state of bluetooth.
	 * @return Drawable for the button.
	 */
	private static int getBluetoothStateDrawable() {
		int bluetoothDrawable = R.drawable.bluetooth_trans;
		int bluetoothState = BluetoothAdapter.STATE_TURNING_OFF;
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (null != ba) {
			bluetoothState = ba.getState();
		}        
		switch (bluetoothState) {
		case BluetoothAdapter.STATE_ON:    	
			bluetoothDrawable = R.drawable.bluetooth_on;
			break;
		case BluetoothAdapter.STATE_OFF: 
			bluetoothDrawable = R.drawable.bluetooth_off;    	
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
		case BluetoothAdapter.STATE_TURNING_OFF: // Is this really ok? Instead of unknown in turing on/off etc. Should probable return the same as the last was. To make it not flicker but we don't know that here. 
			break;
		}   
		return bluetoothDrawable;
	}

	/**
	 * Calculates the correct drawable for the state of airplane mode.
	 * @param context - The context to use.
	 * @return Drawable for the button.
	 */
	private static int getAirplaneStateDrawable(Context context) {
		return getAirplaneMode(context) ? R.drawable.airplanemode_on : R.drawable.airplanemode_off;
	}

	/**
	 * Calculates the correct drawable for the state of gps.
	 * @param context - The context to use.
	 * @return Drawable for the button.
	 */
	private static int getGPSStateDrawable(Context context) {
		int gpsDrawable = R.drawable.gps_on_inactive; 
		boolean isProviderEnabled = false;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (null != locationManager) {
			isProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}		

		if (isProviderEnabled) {
	        switch (MiniStatusService.getGpsStatus()) {        
	        case GpsStatus.GPS_EVENT_STARTED:		
	        	gpsDrawable = R.drawable.gps_on;			
	            break;
	        case GpsStatus.GPS_EVENT_FIRST_FIX:
	        	gpsDrawable = R.drawable.gps_on_gpsfix;
	            break;        
	        }
		} else {
			gpsDrawable = R.drawable.gps_off;
		}
		return gpsDrawable;
	}  

	/**
	 * Starts the MiniStatusService
	 * @param context - The context to use.
	 */
	private static void initService(Context context) {
		//Start background service
		Intent service = new Intent(context, MiniStatusService.class);
		context.startService(service); 
	}    

	/** 
	 * Set nightmode alarms
	 * @param context - The context to use.
	 */
	static void setNightmodeAlarms(Context context) {
		setNightmodeAlarms(context, false);
	}    

	/** 
	 * Set nightmode alarms
	 * @param context - The context to use.
	 * @param disable - disable alarms
	 */
	private static void setNightmodeAlarms(Context context, boolean disable) {
		//Cancel all previous alarms
		setNightmodeOnDelayedAlarm(context, true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isNightmodeActive = prefs.getBoolean("nightmode", false);
		String nmStart = prefs.getString("nightmode_start", "0");
		String nmEnd = prefs.getString("nightmode_end", "0");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent iAirplaneModeOn = new Intent(ACTION_MINISTATUS_AIRPLANE_MODE_ON);
		Intent iAirplaneModeOff = new Intent(ACTION_MINISTATUS_AIRPLANE_MODE_OFF);
		PendingIntent piAirplaneModeOn = PendingIntent.getBroadcast(context, 0, iAirplaneModeOn, 0); 
		PendingIntent piAirplaneModeOff = PendingIntent.getBroadcast(context, 0, iAirplaneModeOff, 0);      
		if (isNightmodeActive && ! disable) {
			//Set alarm for start of night mode if selected
			long startTime = getNextOccurrence(TimePickerPreference.getHour(nmStart), TimePickerPreference.getMinute(nmStart));
			am.setRepeating(AlarmManager.RTC_WAKEUP, startTime, DAY_IN_MILLISECONDS, piAirplaneModeOn);
			//Set alarm for end of night mode if selected
			long endTime = getNextOccurrence(TimePickerPreference.getHour(nmEnd), TimePickerPreference.getMinute(nmEnd));
			am.setRepeating(AlarmManager.RTC_WAKEUP, endTime, DAY_IN_MILLISECONDS, piAirplaneModeOff);
		} else {
			am.cancel(piAirplaneModeOff);
			am.cancel(piAirplaneModeOn);  
		}      
	}   

	/** 
	 * Set the delayed nightmode alarm
	 * @param context - The context to use.
	 * @param disable - disable alarms
	 */
	private static void setNightmodeOnDelayedAlarm(Context context, boolean disable) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent iAirplaneModeOn = new Intent(ACTION_MINISTATUS_AIRPLANE_MODE_ON_DELAYED);
		PendingIntent piAirplaneModeOn = PendingIntent.getBroadcast(context, 0, iAirplaneModeOn, 0);      
		if (! disable) {
			long triggerAtTime = getNextOccurrence(1);
			am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, piAirplaneModeOn);
		} else {
			am.cancel(piAirplaneModeOn);
		}      
	}           

	/** 
	 * Set wifi delayed turn off alarms
	 * @param context - The context to use.
	 * @param networkInfo - The changed NetworkInfo.
	 */
	static void setWifiAutoOffAlarms(Context context, NetworkInfo networkInfo) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isWifiAutoOffActive = prefs.getBoolean("wifi_auto_off", false);
		int wifiAutoOffTime = Integer.parseInt(prefs.getString("wifi_auto_off_time", "15"));
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// a network id of -1 means no network is connected
		boolean isWifiConnected = -1 != wm.getConnectionInfo().getNetworkId();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent iWifiStateOff = new Intent(ACTION_MINISTATUS_WIFI_STATE_OFF);
		PendingIntent piWifiStateOff = PendingIntent.getBroadcast(context, 0, iWifiStateOff, 0);      
		if (isWifiAutoOffActive) {
			if ((! isWifiConnected) && (WifiManager.WIFI_STATE_ENABLED == wm.getWifiState())) {
				long triggerAtTime = getNextOccurrence(wifiAutoOffTime);
				am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, piWifiStateOff);
			} else {
				am.cancel(piWifiStateOff);  
			}
		} else {
			am.cancel(piWifiStateOff);  
		}
	}

	/**
	 * Returns the time of the next alarm.
	 * @param hour - The set hours.
	 * @param minute - The set minutes.
	 * @return long - The time for the next alarm.
	 */
	private static long getNextOccurrence(int hour, int minute) {
		// Get current time
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		long now = c.getTimeInMillis();
		// Set time for the airplane mode alarm
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		long next = c.getTimeInMillis(); 
		// Move the alarm to the next day if the set time is less than 10s away
		if (next <= (now + 10 * 1000)) {
			next += DAY_IN_MILLISECONDS;
		}
		return next;
	}

	/**
	 * Returns the time of the next alarm.
	 * @param minutes - The minutes until the alarm triggers.
	 * @return long - The time for the next alarm.
	 */
	private static long getNextOccurrence(int minutes) {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		return now + (minutes * 60 * 1000);
	}

}
