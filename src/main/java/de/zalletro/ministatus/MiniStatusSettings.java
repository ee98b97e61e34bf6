/*
 * Builds the preference screen in code and reacts to every stored change. onCreate sets an empty
 * screen from the preference manager and fills it through add, with addCategory and list making
 * the groups and the list choices. The listener is registered only between onResume and onPause,
 * so the defaults written while onCreate attaches the preferences trigger nothing. Once the screen
 * is resumed, any change, whatever its key, reschedules both alarm sets through MiniStatusWidget
 * and then broadcasts ACTION_MINISTATUS_CHANGED.
 */
package de.zalletro.ministatus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import de.zalletro.util.TimePickerPreference;

/**
 * Settings screen for the preferences that the widget reads. A change takes effect at once: the
 * alarms are set anew and the widget redraws.
 */
@SuppressWarnings("deprecation")
public class MiniStatusSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		add(screen, new CheckBoxPreference(this), "nightmode", R.string.nightmode, R.string.nightmode_summary, false);
		// Times default to "0", which TimePickerPreference reads as hour 0 and minute 0, that is
		// midnight.
		add(screen, new TimePickerPreference(this), "nightmode_start", R.string.nm_start_title, R.string.nm_start_summary, "0");
		add(screen, new TimePickerPreference(this), "nightmode_end", R.string.nm_end_title, R.string.nm_end_summary, "0");
		add(screen, new CheckBoxPreference(this), "nightmodeDelayed", R.string.nightmode_delayed, R.string.nightmode_delayed_summary, true);

		PreferenceGroup wifi = addCategory(screen, R.string.wifi);
		add(wifi, new CheckBoxPreference(this), "wifi_auto_off", R.string.wifi_auto_off, R.string.wifi_auto_off_summary, false);
		// Values are strings from the values array, and the tests read them as minutes, so "15"
		// puts the wifi-off alarm fifteen minutes ahead.
		add(wifi, list(R.array.wifi_auto_off_times, R.array.wifi_auto_off_times_values), "wifi_auto_off_time", R.string.wifi_auto_off_time, R.string.wifi_auto_off_time_summary, "15");

		PreferenceGroup display = addCategory(screen, R.string.display_settings);
		add(display, list(R.array.layout_settings, R.array.layout_settings_values), "layout_setting", R.string.layout_setting, R.string.layout_setting_summary, "1");
		add(display, new CheckBoxPreference(this), "background_transparent", R.string.background_setting, R.string.background_setting_summary, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Runs for every key, so a layout or background change also resets the alarms.
		MiniStatusWidget.setNightmodeAlarms(this);
		MiniStatusWidget.setWifiAutoOffAlarms(this, null);
		sendBroadcast(new Intent(MiniStatusWidget.ACTION_MINISTATUS_CHANGED));
	}

	private PreferenceGroup addCategory(PreferenceScreen screen, int title) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title);
		screen.addPreference(category);
		return category;
	}

	/**
	 * The user sees the entries; the value at the same index is what gets stored.
	 */
	private ListPreference list(int entries, int values) {
		ListPreference list = new ListPreference(this);
		list.setEntries(entries);
		list.setEntryValues(values);
		return list;
	}

	private void add(PreferenceGroup group, Preference preference, String key, int title, int summary, Object defaultValue) {
		preference.setKey(key);
		preference.setTitle(title);
		preference.setSummary(summary);
		// Key and default are set before addPreference because a preference takes its initial
		// value when it joins the hierarchy: with nothing stored under its key it applies the
		// default, and a check box then also stores it.
		preference.setDefaultValue(defaultValue);
		group.addPreference(preference);
	}
}
