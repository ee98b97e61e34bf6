package de.zalletro.util;

import android.content.Context;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.TimePicker;

/**
 * Preference whose dialog picks a time of day, stored as a string "hour:minute".
 */
@SuppressWarnings("deprecation")
public class TimePickerPreference extends DialogPreference {

	private TimePicker m_timePicker;

	public TimePickerPreference(Context context) {
		super(context, null);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected View onCreateDialogView() {
		m_timePicker = new TimePicker(getContext());
		m_timePicker.setIs24HourView(true);
		return m_timePicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		String time = getPersistedString("0");
		m_timePicker.setCurrentHour(getHour(time));
		m_timePicker.setCurrentMinute(getMinute(time));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			String time = m_timePicker.getCurrentHour() + ":" + m_timePicker.getCurrentMinute();
			if (callChangeListener(time)) {
				persistString(time);
			}
		}
	}

	/**
	 * @param time - A stored time, "hour:minute" or just "hour".
	 * @return int - The hour of the time.
	 */
	public static int getHour(String time) {
		return Integer.parseInt(time.split(":")[0]);
	}

	/**
	 * @param time - A stored time, "hour:minute" or just "hour".
	 * @return int - The minute of the time, 0 where there is none.
	 */
	public static int getMinute(String time) {
		String[] parts = time.split(":");
		return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
	}
}
