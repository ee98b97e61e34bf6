/*
 * Tracks battery level, charging status and GPS engine state for other code to read. onCreate
 * starts battery and GPS tracking, registers the screen on and off receivers, then sends one
 * broadcast. While the screen is off, tracking is switched off and back on when it turns on again.
 * Each change to a stored value sends an intent with the MiniStatusWidget action, and receivers
 * then read the values through the static getters. onDestroy stops tracking first and then removes
 * both screen receivers.
 */
package de.zalletro.ministatus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps battery and GPS state in static fields, read through the static getters, and broadcasts
 * de.zalletro.ministatus.CHANGED when either changes. Tracking pauses while the screen is off.
 */
public class MiniStatusService extends Service {

    private final static String TAG = MiniStatusService.class.getSimpleName();

    /**
     * Starts at -1 to mean no battery reading yet. Disabling tracking leaves the last percent and
     * status in place.
     */
    private static int m_batteryLevelPercent = -1;
    private static int m_batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * Falls back to stopped whenever the listener is removed, so readers see stopped while the
     * screen is off.
     */
    private static int m_gpsStatus = GpsStatus.GPS_EVENT_STOPPED;

    private static BroadcastReceiver m_batteryReceiver;
    private static BroadcastReceiver m_ScreenOnReceiver;
    private static BroadcastReceiver m_ScreenOffReceiver;
    private static GpsStatus.Listener m_gpsStatusListener;

    public static int getBatteryLevelPercent()
    {
        return m_batteryLevelPercent;
    }

    public static int getBatteryStatus()
    {
        return m_batteryStatus;
    }

    public static int getGpsStatus()
    {
        return m_gpsStatus;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so state is shared only through the static
        // fields.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");

        enableBatteryReceiver(true);
        enableGpsStatusListener(true);
        registerScreenOnReceiver();
        registerScreenOffReceiver();
        // Sends the starting state, including the battery values already read from the sticky
        // intent during enableBatteryReceiver.
        sendActionMinistatusChanged();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        enableBatteryReceiver(false);
        enableGpsStatusListener(false);
        unregisterReceiver(m_ScreenOffReceiver);
        m_ScreenOffReceiver = null;
        unregisterReceiver(m_ScreenOnReceiver);
        m_ScreenOnReceiver = null;
    }

    private void enableBatteryReceiver(boolean enable)
    {
        if (enable) {
            // The null check makes repeated enabling harmless: a screen-on broadcast while
            // tracking is active registers no second receiver.
            if (m_batteryReceiver == null) {

                m_batteryReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        calculateBatteryLevel(intent);
                    }
                };

                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last such
                // intent and the level is known at once, without waiting for the next change.
                calculateBatteryLevel(registerReceiver(m_batteryReceiver, filter));
            }
        }
        else {
            if (m_batteryReceiver != null) {
                unregisterReceiver(m_batteryReceiver);
                m_batteryReceiver = null;
            }
        }
    }

    private void enableGpsStatusListener(boolean enable)
    {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm != null) {
            if (enable && m_gpsStatusListener == null) {
                // The field must hold the listener that was added, since disabling removes
                // whatever the field holds; so a second one is added only after that.
                m_gpsStatusListener = new GpsStatus.Listener()
                {
                    @Override
                    public void onGpsStatusChanged(int event)
                    {
                        // only start/stop/first-fix events change the reported state
                        if ((GpsStatus.GPS_EVENT_STOPPED == event) ||
                            (GpsStatus.GPS_EVENT_STARTED == event) ||
                            (GpsStatus.GPS_EVENT_FIRST_FIX == event)) {
                            // Repeated events of the same kind, such as a second STARTED, are
                            // dropped so no duplicate broadcast is sent.
                            if (event != m_gpsStatus) {
                                m_gpsStatus = event;
                                sendActionMinistatusChanged();
                            }
                        }
                    }
                };
                lm.addGpsStatusListener(m_gpsStatusListener);
            }
            else if (!enable) {
                lm.removeGpsStatusListener(m_gpsStatusListener);
                m_gpsStatusListener = null;
                // This reset sends no broadcast of its own.
                m_gpsStatus = GpsStatus.GPS_EVENT_STOPPED;
            }
        }
    }

    private void registerScreenOffReceiver()
    {
        // Screen off stops both battery and GPS tracking. Screen on re-enables them, which
        // re-reads the sticky battery intent and may broadcast.
        m_ScreenOffReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                enableBatteryReceiver(false);
                enableGpsStatusListener(false);
            }
    };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(m_ScreenOffReceiver, filter);
    }

    private void registerScreenOnReceiver()
    {
        m_ScreenOnReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                enableBatteryReceiver(true);
                enableGpsStatusListener(true);
            }
    };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(m_ScreenOnReceiver, filter);
    }

    private void sendActionMinistatusChanged()
    {
        // The intent carries no extras, so receivers must call the static getters to get the new
        // values.
        sendBroadcast(new Intent(MiniStatusWidget.ACTION_MINISTATUS_CHANGED));
    }

    private void calculateBatteryLevel(Intent intent)
    {
        // Intents with any other action leave the state untouched.
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            // The level is scaled to a percent with integer division. For example, level 45 and
            // scale 50 give 4500/50 = 90, and level 7 and scale 9 give 700/9 = 77 after
            // truncation.
            int batteryLevelPercent = (level * 100) / scale;
            
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

            // Battery broadcasts also arrive for changes this code ignores, such as temperature.
            // Those change neither percent nor status, so they send nothing.
            if (m_batteryLevelPercent != batteryLevelPercent || m_batteryStatus != status) {
                m_batteryLevelPercent = batteryLevelPercent;
                m_batteryStatus = status;
                sendActionMinistatusChanged();
            }
        }
    }
}
