/*
 * Checks what MainActivity's start leaves behind: display size in G, a registered app id saved in
 * preferences, and a reminder alarm three days ahead.
 */
package com.talvolor.jumpybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.util.DisplayMetrics;

import com.talvolor.TestHost;
import com.talvolor.app.utils.AppAlarm;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class MainActivityTest extends TestHost {
    @Test
    public void startRegistersWithServerAndSchedulesReminder() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels / metrics.density, G.width, 0.01f);
        assertEquals(metrics.heightPixels / metrics.density, G.height, 0.01f);

        // The id registration saved in this preferences file must be one the server issued.
        String appId = activity.getSharedPreferences("com.talvolor.jb.preferences", Context.MODE_PRIVATE).getString("app_id", null);
        assertTrue(server.appIds.contains(appId));

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm's intent targets AppAlarm, and it fires three days from now, within a minute.
        assertEquals(AppAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(System.currentTimeMillis() + 3 * AlarmManager.INTERVAL_DAY, alarm.getTriggerAtMs(), 60_000);
    }
}
