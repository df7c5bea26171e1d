/*
 * Exercises App's server requests against the GameServer: each test sends a request with a fresh
 * Recorder through call, waits for the first answer and checks both what the callback got and what
 * the server stored under the app id. It also covers reuse of one Volley queue, failure once the
 * server is stopped, and the reminder's path from alarm to notification.
 */
package com.talvolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.android.volley.NetworkDispatcher;
import com.talvolor.TestHost;
import com.talvolor.jumpybird.G;
import com.talvolor.jumpybird.MainActivity;
import com.talvolor.jumpybird.R;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppTest extends TestHost {
    private final App app = App.getInstance(TAG);

    /**
     * Hands a fresh Recorder to the request, then blocks in await until any callback fires, so
     * maps.get(0) or failures.get(0) exists afterwards.
     */
    private Recorder call(Consumer<Recorder> request) throws InterruptedException {
        Recorder result = new Recorder();
        request.accept(result);
        await(result::answered);
        return result;
    }

    /**
     * Difficulty is fixed at 1; level, points and tries go in as given, e.g. level("4", "120",
     * "3").
     */
    private static HashMap<String, String> level(String level, String points, String tries) {
        HashMap<String, String> data = new HashMap<>();
        data.put("difficulty", "1");
        data.put("level", level);
        data.put("points", points);
        data.put("tries", tries);
        return data;
    }

    /**
     * Counts live Volley dispatcher threads; starting a new RequestQueue adds more, so an
     * unchanged count shows a request ran on the existing queue.
     */
    private static long networkDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void registerKeepsSavedIdAndFailsWithoutServer() throws Exception {
        String appId = app.getAppId(activity);

        // Registering again keeps the saved id, and the server still knows just one.
        Recorder second = call(r -> app.register(r, activity));
        assertEquals("ok", second.maps.get(0).get("status"));
        assertEquals(appId, app.getAppId(activity));
        assertEquals(1, server.appIds.size());

        server.stop();
        // With the server stopped the request fails with a non-null error.
        Recorder down = call(r -> app.register(r, activity));
        assertNotNull(down.failures.get(0));
    }

    @Test
    public void uploadStatusSendsLevelAndLanguage() throws Exception {
        Recorder result = call(r -> app.uploadStatus(level("4", "120", "3"), r, activity));
        // Success is reported with a null map.
        assertNull(result.maps.get(0));

        Map<String, String> status = server.statuses.get(app.getAppId(activity));
        // G.lang was cleared in launch, and the server records an empty language.
        assertEquals("", status.get("lang"));
        assertEquals("1", status.get("difficulty"));
        assertEquals("4", status.get("level"));
        assertEquals("120", status.get("points"));
        assertEquals("3", status.get("tries"));
    }

    @Test
    public void uploadAchievementReturnsServersLinkOrDefault() throws Exception {
        String appId = app.getAppId(activity);
        HashMap<String, String> res = call(r -> app.uploadAchievement(level("7", "300", "2"), r, activity)).maps.get(0);
        assertEquals("ok", res.get("status"));
        assertEquals("Level 7 completed!", res.get("title"));
        assertEquals("300 points in 2 tries", res.get("description"));
        // The link is the server's, built from the app id and level 7.
        assertEquals("http://game-server.example/app/achievement?app_id=" + appId + "&level=7", res.get("link"));

        // an app id the server never handed out: it answers {"status":"fail"}, not an achievement
        app.getSharedPreferences(activity).edit().putString("app_id", "unknown").commit();
        res = call(r -> app.uploadAchievement(level("7", "300", "2"), r, activity)).maps.get(0);
        // Still reported as ok, but with the default link and no title.
        assertEquals("ok", res.get("status"));
        assertEquals("http://game-server.example", res.get("link"));
        assertNull(res.get("title"));
    }

    @Test
    public void uploadUserInfoEncodesProfileAndRejectsIncompleteOne() throws Exception {
        JSONObject profile = new JSONObject(PROFILE);
        JSONObject incomplete = new JSONObject(PROFILE);
        incomplete.remove("email");
        // Without email the profile is refused before any request: a non-null failure and nothing
        // stored.
        Recorder rejected = call(r -> app.uploadUserInfo(incomplete, r, activity));
        assertNotNull(rejected.failures.get(0));
        assertTrue(server.users.isEmpty());

        HashMap<String, String> res = call(r -> app.uploadUserInfo(profile, r, activity)).maps.get(0);
        assertEquals("ok", res.get("status"));
        assertEquals("42", res.get("id"));
        // The request went through the HTTPS tunnel, not the cleartext proxy.
        assertFalse(server.cleartextPaths.contains("/app/set_user"));

        Map<String, String> user = server.users.get(app.getAppId(activity));
        assertEquals("Ana Marija", user.get("first_name"));
        // Spaces, the ampersand and the picture URL's query survive encoding unchanged; age_range
        // is kept as its JSON text.
        assertEquals("Bo & Co", user.get("last_name"));
        assertEquals("http://pic.example/a?b=c", user.get("photo_url"));
        assertEquals("{\"min\":21}", user.get("age_range"));
    }

    @Test
    public void checkServerAvailabilityFollowsPingOnTheSameQueue() throws Exception {
        long dispatchers = networkDispatchers();
        assertNull(call(r -> app.checkServerAvailability(r, activity)).maps.get(0));
        // Equal counts: the follow-up request ran on the queue already started.
        assertEquals(dispatchers, networkDispatchers());

        server.stop();
        // With the server down, the failure is reported with a null error.
        assertNull(call(r -> app.checkServerAvailability(r, activity)).failures.get(0));
    }

    @Test
    public void scheduledNotificationOpensGame() throws Exception {
        // One day, as the trigger-time check below expects.
        app.createScheduledNotification(1, activity);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Allows a minute between scheduling and this check.
        assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime, 60_000);

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing the alarm's PendingIntent is what posts the notification, delivered through the
        // looper.
        alarm.operation.send();
        await(() -> shadowOf(notifications).size() == 1);

        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals(G.translate("notif_title"), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(G.translate("notif_desc"), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon_notif, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // Auto-cancel removes the notification on tap, and the tap opens MainActivity.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
