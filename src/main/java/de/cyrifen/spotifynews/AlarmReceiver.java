/*
 * Turns any broadcast it receives, whatever its action, into a start of SwitchService: a
 * foreground-service start on Android 8.0 and later, a plain start before that.
 */
package de.cyrifen.spotifynews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Startet beim SWITCH-Alarm den SwitchService im Vordergrund. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        Intent s = new Intent(c, SwitchService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(s); else c.startService(s);
    }
}
