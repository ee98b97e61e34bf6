package de.zalletro.ministatus;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Airplane mode below API 17, where it is kept in Settings.System.
 */
@SuppressWarnings("deprecation")
class AirplaneMode_SDK8 {

	/**
	 * @param context - The context to use.
	 * @return boolean - true only if airplane mode is on.
	 */
	static boolean getAirplaneMode(Context context) {
		return 0 != Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
	}

	/**
	 * Sets airplane mode and announces the change, so that the radios and the widget follow.
	 * @param context - The context to use.
	 * @param isEnabled - The new state.
	 */
	static void setAirplaneMode(Context context, boolean isEnabled) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, isEnabled ? 1 : 0);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", isEnabled);
		context.sendBroadcast(intent);
	}
}
