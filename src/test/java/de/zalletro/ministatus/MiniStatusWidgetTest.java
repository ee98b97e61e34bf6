/*
 * Checks the widget's drawing and its four buttons against device state set through Robolectric
 * shadows and the preferences. Each test places the widget through WidgetHost and changes wifi,
 * bluetooth, location, power, audio or a setting. It then sends the broadcast or fires the alarm
 * the app acts on, and reads back the drawn views: drawable resource ids, battery text and
 * background. airplaneMode reads Settings.Global, so the airplane checks expect the app to store
 * the mode there.
 */
package de.zalletro.ministatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWifiInfo;

public class MiniStatusWidgetTest extends WidgetHost {

	/**
	 * Superclass fields are set first, so app is ready here, and each test gets fresh instances.
	 */
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

	private boolean airplaneMode() {
		// Only 1 counts as on; the airplane mode classes write 1 or 0.
		return 1 == Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
	}

	@Test
	public void drawsTheDeviceStateAndRedrawsOnItsBroadcasts() {
		wifi.setWifiEnabled(true);
		place();
		// The host's reading of 45 percent while charging gives the 40 icon, the power icon and
		// the text "45%".
		assertEquals(R.drawable.battery_40, image(R.id.battery_status_indicator));
		assertEquals(R.drawable.power, image(R.id.battery_power_indicator));
		assertEquals("45%", ((TextView) view(R.id.ministatuswidget_battery)).getText().toString());
		assertEquals(R.drawable.airplanemode_off, image(R.id.button_2));
		assertEquals(R.drawable.wifi_on, image(R.id.button_3));
		assertEquals(R.drawable.bluetooth_off, image(R.id.button_4));
		// With background_transparent unset, the layout keeps a background that is not a plain
		// colour.
		assertFalse(view(R.id.ministatuslayout).getBackground() instanceof ColorDrawable);

		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		wifi.setWifiEnabled(false);
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// Full rather than charging clears the power icon to 0, and at 100 the text drops its
		// percent sign.
		assertEquals(R.drawable.battery_100, image(R.id.battery_status_indicator));
		assertEquals(0, image(R.id.battery_power_indicator));
		assertEquals("100", ((TextView) view(R.id.ministatuswidget_battery)).getText().toString());
		assertEquals(R.drawable.wifi_off, image(R.id.button_3));

		bluetooth.enable();
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		assertEquals(R.drawable.bluetooth_on, image(R.id.button_4));
		// A state between off and on draws the transitional bluetooth icon.
		shadowOf(bluetooth).setState(BluetoothAdapter.STATE_TURNING_ON);
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		assertEquals(R.drawable.bluetooth_trans, image(R.id.button_4));

		setting("background_transparent", true);
		// The setting is written directly, so the CHANGED broadcast that the settings screen would
		// send is sent by hand.
		send(new Intent(MiniStatusWidget.ACTION_MINISTATUS_CHANGED));
		assertEquals(0, ((ColorDrawable) view(R.id.ministatuslayout).getBackground()).getColor());
	}

	@Test
	public void batteryIconFollowsTheLevelThresholds() {
		place();
		// Each pair is a level and the icon expected for it: 15 is the last level with the 15
		// icon, 16 already shows the 20 icon, and 20 shows the 30 icon.
		int[][] levelAndIcon = {{15, R.drawable.battery_15}, {16, R.drawable.battery_20}, {20, R.drawable.battery_30},
				{35, R.drawable.battery_40}, {55, R.drawable.battery_60}, {75, R.drawable.battery_80}, {90, R.drawable.battery_100}};
		for (int[] row : levelAndIcon) {
			battery(row[0], BatteryManager.BATTERY_STATUS_DISCHARGING);
			assertEquals("level " + row[0], row[1], image(R.id.battery_status_indicator));
		}
	}

	@Test
	public void button1OpensTheSettings() {
		place();
		click(R.id.button_1);
		assertEquals(MiniStatusSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void button2TogglesAirplaneMode() {
		place();
		click(R.id.button_2);
		assertTrue(airplaneMode());
		assertEquals(R.drawable.airplanemode_on, image(R.id.button_2));
		click(R.id.button_2);
		assertFalse(airplaneMode());
		assertEquals(R.drawable.airplanemode_off, image(R.id.button_2));
	}

	@Test
	public void button2OnLayout2ShowsGpsAndOpensLocationSettings() {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With layout 2, button 2 shows GPS: off while the provider is off, inactive once it is
		// on, on after GPS_EVENT_STARTED, and fix after GPS_EVENT_FIRST_FIX.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		setting("layout_setting", "2");
		place();
		assertEquals(R.drawable.gps_off, image(R.id.button_2));
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		assertEquals(R.drawable.gps_on_inactive, image(R.id.button_2));
		GpsStatus.Listener gps = shadowOf(location).getGpsStatusListeners().get(0);
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
		// The listener is called directly, so the looper must run for the redraw to arrive.
		idle();
		assertEquals(R.drawable.gps_on, image(R.id.button_2));
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		idle();
		assertEquals(R.drawable.gps_on_gpsfix, image(R.id.button_2));

		click(R.id.button_2);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		// On this layout the button opens location settings and leaves airplane mode alone.
		assertFalse(airplaneMode());
	}

	@Test
	public void button3TogglesWifi() {
		wifi.setWifiEnabled(false);
		place();
		click(R.id.button_3);
		assertEquals(WifiManager.WIFI_STATE_ENABLED, wifi.getWifiState());
		click(R.id.button_3);
		assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiState());
	}

	@Test
	public void button4TogglesBluetooth() {
		place();
		click(R.id.button_4);
		assertEquals(BluetoothAdapter.STATE_ON, bluetooth.getState());
		click(R.id.button_4);
		assertEquals(BluetoothAdapter.STATE_OFF, bluetooth.getState());
	}

	@Test
	public void nightModeTurnsAirplaneModeOnAndOffUnlessCallOrScreenDelaysIt() {
		setting("nightmode", true);
		setting("nightmode_start", "22:30");
		// The hour has no leading zero, and getMinute turns "05" into 5.
		setting("nightmode_end", "6:05");
		place();
		ScheduledAlarm start = alarms(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_ON).get(0);
		// The start alarm repeats every day.
		assertEquals(AlarmManager.INTERVAL_DAY, start.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(start.triggerAtTime);
		assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		at.setTimeInMillis(alarms(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_OFF).get(0).triggerAtTime);
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, at.get(Calendar.MINUTE));

		// the screen is on and nightmodeDelayed is on by default: put off by a minute
		fire(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_ON);
		assertFalse(airplaneMode());
		long inAMinute = System.currentTimeMillis() + 60 * 1000;
		assertEquals(inAMinute, alarms(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_ON_DELAYED).get(0).triggerAtTime, 1000);

		// screen off, but a call is active: put off again
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setMode(AudioManager.MODE_IN_CALL);
		// The screen is off, but a call in progress still holds airplane mode off.
		fire(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_ON_DELAYED);
		assertFalse(airplaneMode());

		audio.setMode(AudioManager.MODE_NORMAL);
		// With the screen off and no call, the delayed alarm turns airplane mode on and button 2
		// redraws.
		fire(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_ON_DELAYED);
		assertTrue(airplaneMode());
		assertEquals(R.drawable.airplanemode_on, image(R.id.button_2));

		fire(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_OFF);
		assertFalse(airplaneMode());

		// the screen on with nightmodeDelayed off does not put it off
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		setting("nightmodeDelayed", false);
		fire(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_ON);
		assertTrue(airplaneMode());

		remove();
		// Removing the last widget cancels both night-mode alarms.
		assertTrue(alarms(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_ON).isEmpty());
		assertTrue(alarms(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_OFF).isEmpty());
	}

	@Test
	public void wifiAutoOffTurnsUnconnectedWifiOffAndConnectingCancelsIt() {
		setting("wifi_auto_off", true);
		setting("wifi_auto_off_time", "5");
		wifi.setWifiEnabled(true);
		place();
		long inFiveMinutes = System.currentTimeMillis() + 5 * 60 * 1000;
		// The setting "5" gives an alarm five minutes ahead, matched within one second.
		assertEquals(inFiveMinutes, alarms(MiniStatusWidget.ACTION_MINISTATUS_WIFI_STATE_OFF).get(0).triggerAtTime, 1000);

		WifiInfo connected = ShadowWifiInfo.newInstance();
		// A network id marks the connection as made, and the state broadcast then cancels the
		// auto-off alarm.
		shadowOf(connected).setNetworkId(3);
		shadowOf(wifi).setConnectionInfo(connected);
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertTrue(alarms(MiniStatusWidget.ACTION_MINISTATUS_WIFI_STATE_OFF).isEmpty());

		// A fresh WifiInfo is read as not connected, so the broadcast must set the alarm again,
		// since fire takes the first alarm of the action.
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		fire(MiniStatusWidget.ACTION_MINISTATUS_WIFI_STATE_OFF);
		assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiState());
	}
}
