package de.zalletro.ministatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * What Android does for the app: supplies the device's state, places the widget through the
 * manifest, starts the service that the widget asks for, delivers broadcasts and alarms.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetHost {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected ServiceController<MiniStatusService> service;
	protected int widgetId;

	@Before
	public void deviceState() {
		// A device always holds a sticky battery intent; Robolectric's bluetooth starts in state 0.
		battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
	}

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Places the widget as Android does: enabled, the service it starts created, then updated. */
	protected void place() {
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(app, MiniStatusWidget.class)));
		service = Robolectric.buildService(MiniStatusService.class, shadowOf(app).getNextStartedService()).create();
		widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MiniStatusWidget.class, R.layout.ministatuswidget_layout);
	}

	protected void remove() {
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, MiniStatusWidget.class)));
	}

	protected void battery(int level, int status) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
		idle();
	}

	protected void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void setting(String key, Object value) {
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
		}
	}

	protected View view(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
	}

	/** The drawable resource that the widget shows in the image view, 0 for none. */
	protected int image(int id) {
		Drawable drawable = ((ImageView) view(id)).getDrawable();
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected List<ScheduledAlarm> alarms(String action) {
		List<ScheduledAlarm> alarms = new ArrayList<>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.add(alarm);
			}
		}
		return alarms;
	}

	/** Lets the only alarm of the action go off. */
	protected void fire(String action) {
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms(action).get(0));
		idle();
	}
}
