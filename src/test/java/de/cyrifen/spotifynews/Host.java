/*
 * Gives the tests and the Start example one way into the app under Robolectric: the context, the
 * "switch" preferences, the launcher activity, views by tag, a simulated radio stream, the posted
 * notification and the alarm manager. step and passMinutes let background work finish before
 * results are read: they join the new threads, then drain the main looper.
 */
package de.cyrifen.spotifynews;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.TextView;
import java.time.Duration;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Android's part around the app under Robolectric, for the tests and the start example. */
final class Host {
    /**
     * Keeps its last value between calls; tests set it to null to see whether a new player gets
     * made.
     */
    static MediaPlayer player;

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Same name and mode as MainActivity.prefs(), so tests read and write what the app stores.
     */
    static SharedPreferences prefs() { return app().getSharedPreferences("switch", Context.MODE_PRIVATE); }

    /** Opens the app from the manifest's launcher intent. */
    static ActivityController<MainActivity> launch() {
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (!MainActivity.class.getName().equals(i.getComponent().getClassName())) throw new AssertionError(i);
        // setup() takes the activity from create through resume, so it ends in front with
        // isForeground true.
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static TextView view(ActivityController<MainActivity> a, String tag) { return a.get().getWindow().getDecorView().findViewWithTag(tag); }

    /** The phone's media player: url plays as a live stream; the player the app opens is kept. */
    static void station(String url) {
        ShadowMediaPlayer.setCreateListener((m, s) -> player = m);
        // Registers a one-hour duration (3 600 000 ms) with no preparation delay for that data
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    static ShadowMediaPlayer.State stream() { return player == null ? null : shadowOf(player).getState(); }

    static String notif() {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SwitchService.NID);
        // Gives "keine" when nothing with SwitchService.NID is posted, otherwise "title / text".
        if (n == null) return "keine";
        Bundle e = n.extras;
        return e.getCharSequence(Notification.EXTRA_TITLE) + " / " + e.getCharSequence(Notification.EXTRA_TEXT);
    }

    static ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)); }

    /** Lets n minutes pass on the main looper, with the threads that this starts. */
    static void passMinutes(int n) { step(() -> shadowMainLooper().idleFor(Duration.ofMinutes(n))); }

    /** Runs r, waits (bounded) for the threads it started, then runs what they posted to the main looper. */
    static void step(Runnable r) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        r.run();
        // Only new threads with the default "Thread-N" names are joined, each for at most 10 s, so
        // a hung thread slows the test but can't block it.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-"))
                try { t.join(10000); } catch (InterruptedException e) { throw new RuntimeException(e); }
        // Runs after the joins, so callbacks the threads posted to the main looper are handled
        // now.
        shadowMainLooper().idle();
    }
}
