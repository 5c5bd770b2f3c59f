/*
 * Replays a session given in -Dapp: words with "=" fill form fields, and other words click the
 * button with that tag. After each click it pauses the app, fires the armed alarm and runs every
 * queued service start. It then prints the notification, the stream state and the next alarm. With
 * autoReturn "1", it also lets the wait pass and reports again.
 */
package de.cyrifen.spotifynews;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Start example: Android's part under Robolectric. Opens the app, types the settings of -Dapp="key=value ... Start Stopp",
 * taps the buttons and, after each tap, leaves the app, fires the armed alarm and runs the started services.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The activity is launched once per run and typed into throughout; away marks that it was
     * paused after the last click.
     */
    ActivityController<MainActivity> a = Host.launch();
    ShadowAlarmManager am = Host.alarms();
    ServiceController<SwitchService> sc;
    boolean away;

    @Test public void run() {
        for (String k : MainActivity.KEYS) System.out.println(k + " = " + Host.view(a, k).getText());
        for (String w : System.getProperty("app", "").trim().split("\\s+")) {
            if (w.isEmpty()) continue;
            if (away) a.resume();
            away = false;
            String[] kv = w.split("=", 2);
            if (kv.length == 2) { Host.view(a, kv[0]).setText(kv[1]); continue; }
            System.out.println("> " + w);
            Host.view(a, w).performClick();
            a.pause();
            away = true;
            // Set after the click, from the typed url, so the player the service opens is
            // recorded.
            Host.station(text("stationUrl"));
            ShadowAlarmManager.ScheduledAlarm al = am.peekNextScheduledAlarm();
            if (al != null) { System.out.println("> Alarm"); am.fireAlarm(al); shadowMainLooper().idle(); }
            runServices();
            if ("1".equals(text("autoReturn"))) {
                int min = 5;
                // Falls back to 5 when the field is empty or not a number.
                try { min = Integer.parseInt(text("autoReturnMin")); } catch (NumberFormatException e) {}
                System.out.println("> " + min + " Minuten später");
                Host.passMinutes(min);
                report();
            }
        }
    }

    private String text(String k) { return Host.view(a, k).getText().toString(); }

    private void runServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Created once and reused for every command until report() sees that the service
            // stopped itself.
            if (sc == null) sc = Robolectric.buildService(SwitchService.class).create();
            Intent in = i;
            Host.step(() -> sc.withIntent(in).startCommand(0, 1));
            report();
        }
    }

    private void report() {
        ShadowAlarmManager.ScheduledAlarm al = am.peekNextScheduledAlarm();
        System.out.println("  Benachrichtigung: " + Host.notif() + "; Stream: " + (Host.stream() == null ? "keiner" : Host.stream())
                + "; nächster Alarm: " + (al == null ? "keiner" : new Date(al.triggerAtTime)));
        // Destroyed and dropped so the next started service gets a fresh create().
        if (sc != null && shadowOf(sc.get()).isStoppedBySelf()) { sc.destroy(); sc = null; System.out.println("  Dienst beendet"); }
    }
}
