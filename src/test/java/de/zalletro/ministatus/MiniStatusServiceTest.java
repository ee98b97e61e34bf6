/*
 * Checks what the status service reports and when it announces a change, driving it through the
 * broadcasts the host delivers. The test places the widget, then feeds in battery readings, GPS
 * status events and screen on and off. It counts ACTION_MINISTATUS_CHANGED broadcasts with
 * changes() and GPS listeners through the location shadow, and it ends by removing the widget.
 */
package de.zalletro.ministatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.BatteryManager;

import java.util.List;

import org.junit.Test;

public class MiniStatusServiceTest extends WidgetHost {

	/** How many CHANGED broadcasts were sent since the last call. */
	private int changes() {
		int changes = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (MiniStatusWidget.ACTION_MINISTATUS_CHANGED.equals(intent.getAction())) {
				changes++;
			}
		}
		// Clearing makes each call count only the broadcasts since the previous one.
		shadowOf(app).clearBroadcastIntents();
		return changes;
	}

	private List<GpsStatus.Listener> gpsListeners() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getGpsStatusListeners();
	}

	@Test
	public void reportsBatteryAndGpsPausesWhileTheScreenIsOffAndStopsWithTheLastWidget() {
		place();
		// The host's battery intent has no scale extra, and its level 45 is expected to read as 45
		// percent.
		assertEquals(45, MiniStatusService.getBatteryLevelPercent());
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, MiniStatusService.getBatteryStatus());
		// Drops the broadcasts from placing, so the counts below start at zero.
		changes();
		// a screen-on with no screen-off before it keeps the one GPS listener
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(1, gpsListeners().size());

		// level 45 on a scale of 50 is 90 percent; the same reading again is no change
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
		// The broadcast is sent directly rather than through battery(), so the looper has to run
		// here to deliver it.
		idle();
		assertEquals(90, MiniStatusService.getBatteryLevelPercent());
		assertEquals(BatteryManager.BATTERY_STATUS_FULL, MiniStatusService.getBatteryStatus());
		assertEquals(1, changes());
		// There is no scale here, so 90 reads as 90 percent, equal to the last reading.
		battery(90, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals(0, changes());

		// only start, stop and first fix count for GPS
		GpsStatus.Listener gps = gpsListeners().get(0);
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
		assertEquals(GpsStatus.GPS_EVENT_STARTED, MiniStatusService.getGpsStatus());
		assertEquals(1, changes());
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		assertEquals(GpsStatus.GPS_EVENT_STARTED, MiniStatusService.getGpsStatus());
		assertEquals(0, changes());

		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(gpsListeners().isEmpty());
		assertEquals(GpsStatus.GPS_EVENT_STOPPED, MiniStatusService.getGpsStatus());
		battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// While the screen is off the new reading is not taken; the screen-on below picks up the
		// sticky 20.
		assertEquals(90, MiniStatusService.getBatteryLevelPercent());

		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(1, gpsListeners().size());
		assertEquals(20, MiniStatusService.getBatteryLevelPercent());

		remove();
		assertEquals(MiniStatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
