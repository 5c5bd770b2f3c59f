/*
 * Drives the app as a user would. Opening it shows the stored settings and sets isForeground.
 * Start saves the form and arms a SWITCH alarm for AlarmReceiver, and the fired alarm starts
 * SwitchService. Stopp sends the stop action. A switch run while the app is in front stops the
 * service without switching. All Android access goes through Host.
 */
package de.cyrifen.spotifynews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Initialisers run once per test, after that test's application exists, so p and am belong to
     * the same context the app uses.
     */
    SharedPreferences p = Host.prefs();
    ShadowAlarmManager am = Host.alarms();
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test public void openShowsSavedSettingsWhileInFront() {
        p.edit().putString("stationUrl", "http://radio/live").apply();
        ActivityController<MainActivity> a = Host.launch();
        assertEquals("http://radio/live", Host.view(a, "stationUrl").getText().toString());
        // mode was never stored, so onCreate fills this field with the empty default.
        assertEquals("", Host.view(a, "mode").getText().toString());
        assertTrue(MainActivity.isForeground);
        a.pause();
        assertFalse(MainActivity.isForeground);
    }

    private ShadowAlarmManager.ScheduledAlarm tapStart(ActivityController<MainActivity> a) {
        long t0 = System.currentTimeMillis();
        Host.view(a, "Start").performClick();
        ShadowAlarmManager.ScheduledAlarm al = am.peekNextScheduledAlarm();
        // The 10 s delay is checked with slack for the time spent clicking: with t0 = 1 000 ms,
        // the trigger must lie between 6 000 ms and now plus 15 000 ms.
        assertTrue(al.triggerAtTime >= t0 + 5000 && al.triggerAtTime <= System.currentTimeMillis() + 15000);
        return al;
    }

    @Test public void startSavesFormAndArmsSwitchAlarm() {
        p.edit().putString("mode", "auto").apply();
        ActivityController<MainActivity> a = Host.launch();
        Host.view(a, "stationUrl").setText("http://radio/live");
        // Clearing the field makes start() remove the stored "auto" instead of saving an empty
        // string.
        Host.view(a, "mode").setText("");
        Intent i = shadowOf(tapStart(a).operation).getSavedIntent();
        assertEquals("http://radio/live", p.getString("stationUrl", null));
        assertFalse(p.contains("mode"));
        assertEquals("de.cyrifen.spotifynews.SWITCH", i.getAction());
        assertEquals(AlarmReceiver.class.getName(), i.getComponent().getClassName());
    }

    @Test public void alarmStartsService() {
        ActivityController<MainActivity> a = Host.launch();
        ShadowAlarmManager.ScheduledAlarm al = tapStart(a);
        a.pause();
        am.fireAlarm(al);
        // Idling the main looper lets the broadcast sent by fireAlarm reach AlarmReceiver before
        // the started service is read.
        shadowMainLooper().idle();
        assertEquals(SwitchService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test public void stopStartsServiceWithStopAction() {
        ActivityController<MainActivity> a = Host.launch();
        Host.view(a, "Stopp").performClick();
        Intent i = app.getNextStartedService();
        assertEquals(SwitchService.ACTION_STOP, i.getAction());
        assertEquals(SwitchService.class.getName(), i.getComponent().getClassName());
        // Leaves the static isForeground false rather than true after the test.
        a.pause();
    }

    @Test public void switchWhileAppInFrontEndsService() {
        p.edit().putString("stationUrl", "http://radio/live").apply();
        Host.station("http://radio/live");
        // Cleared so that a null at the end proves the service created no MediaPlayer.
        Host.player = null;
        ActivityController<MainActivity> a = Host.launch();
        ServiceController<SwitchService> sc = Robolectric.buildService(SwitchService.class).create();
        // The command runs while the activity is resumed, so isForeground is true at that moment.
        Host.step(() -> sc.startCommand(0, 1));
        a.pause();
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertFalse(p.contains("lastSwitchMs"));
        assertNull(Host.player);
    }
}
