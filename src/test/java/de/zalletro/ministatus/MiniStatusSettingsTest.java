/*
 * Tests the settings screen, opened as a user opens it: from button 1 of a placed widget. tap
 * finds the list row that holds a preference and clicks it, and pick then sets the time picker in
 * the dialog that opened and presses one button. Both run the main looper afterwards, so the
 * alarms and the broadcast from the change listener are in place before the asserts.
 */
package de.zalletro.ministatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import de.zalletro.util.TimePickerPreference;

@SuppressWarnings("deprecation")
public class MiniStatusSettingsTest extends WidgetHost {

	private MiniStatusSettings settings;

	/** Opens the screen as the user does: button 1 of the widget. */
	private void open() {
		place();
		click(R.id.button_1);
		// setup runs the activity up to resumed, so its preference listener is registered.
		settings = Robolectric.buildActivity(MiniStatusSettings.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private void tap(String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		// The rows include the category headers, so a row is found by identity rather than by the
		// order of the keys.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/**
	 * Searches the dialog's views depth-first for the first TimePicker, and returns null if there
	 * is none.
	 */
	private static TimePicker timePicker(View view) {
		if (view instanceof TimePicker) {
			return (TimePicker) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TimePicker picker = timePicker(((ViewGroup) view).getChildAt(i));
			if (picker != null) {
				return picker;
			}
		}
		return null;
	}

	private void pick(String key, int hour, int minute, int button) {
		tap(key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = timePicker(dialog.getWindow().getDecorView());
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void showsEverySettingAndEachChangeTakesEffectAtOnce() {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		open();
		String[] keys = {"nightmode", "nightmode_start", "nightmode_end", "nightmodeDelayed", "wifi_auto_off",
				"wifi_auto_off_time", "layout_setting", "background_transparent"};
		int[] titles = {R.string.nightmode, R.string.nm_start_title, R.string.nm_end_title, R.string.nightmode_delayed,
				R.string.wifi_auto_off, R.string.wifi_auto_off_time, R.string.layout_setting, R.string.background_setting};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(app.getString(titles[i]), settings.findPreference(keys[i]).getTitle());
		}

		// Turning night mode on sets one start alarm and one end alarm; the second tap turns it
		// off and cancels both.
		tap("nightmode");
		assertEquals(1, alarms(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_ON).size());
		assertEquals(1, alarms(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_OFF).size());
		tap("nightmode");
		assertTrue(alarms(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_ON).isEmpty());
		assertTrue(alarms(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_OFF).isEmpty());

		tap("wifi_auto_off");
		// The default "15" gives 15 * 60 * 1000 ms, matched within one second.
		long inFifteenMinutes = System.currentTimeMillis() + 15 * 60 * 1000;
		assertEquals(inFifteenMinutes, alarms(MiniStatusWidget.ACTION_MINISTATUS_WIFI_STATE_OFF).get(0).triggerAtTime, 1000);

		tap("layout_setting");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("layout_setting", null));
		assertEquals(R.drawable.gps_on_inactive, image(R.id.button_2));

		tap("background_transparent");
		// Colour 0 is fully transparent.
		assertEquals(0, ((ColorDrawable) view(R.id.ministatuslayout).getBackground()).getColor());
	}

	@Test
	public void timePickerStoresThePickedTimeOnOkOnly() {
		// The default "0" has no colon, so it reads as hour 0, minute 0.
		assertEquals(0, TimePickerPreference.getHour("0"));
		assertEquals(0, TimePickerPreference.getMinute("0"));
		open();
		// Night mode is switched on first, so that picking a start time schedules an alarm to
		// check.
		tap("nightmode");
		pick("nightmode_start", 22, 30, DialogInterface.BUTTON_POSITIVE);
		String start = PreferenceManager.getDefaultSharedPreferences(app).getString("nightmode_start", null);
		assertEquals(22, TimePickerPreference.getHour(start));
		assertEquals(30, TimePickerPreference.getMinute(start));
		// The trigger time is read in local time and must be 22:30, as picked.
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms(MiniStatusWidget.ACTION_MINISTATUS_AIRPLANE_MODE_ON).get(0).triggerAtTime);
		assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		// Cancel leaves the stored string as it was.
		pick("nightmode_start", 23, 45, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(start, PreferenceManager.getDefaultSharedPreferences(app).getString("nightmode_start", null));
	}
}
