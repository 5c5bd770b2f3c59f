/*
 * A settings screen whose fields are found by view tag, one field per key in KEYS. onCreate copies
 * the stored strings into the fields, start() writes them back and arms the switch, and stop()
 * sends SwitchService its stop action. The static isForeground flag follows onResume and onPause.
 */
package de.cyrifen.spotifynews;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/** Einstellungen (SharedPreferences "switch"), Start und Stopp. */
public class MainActivity extends Activity {
    /**
     * Static, so it reflects whichever instance was most recently resumed or paused, not one
     * particular activity.
     */
    public static boolean isForeground;
    /**
     * Each entry is both a preference key and the tag of its EditText. A key without a tagged view
     * in the layout makes field() return null, and then onCreate and start() throw.
     */
    static final String[] KEYS = {"mode", "stationUrl", "clientId", "refreshToken", "accessToken", "autoReturn", "autoReturnMin",
            "scheduleMode", "interval", "customTimes", "quietEnabled", "quietFrom", "quietTo", "apiUrl", "accountsUrl"};

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        SharedPreferences p = prefs();
        for (String k : KEYS) field(k).setText(p.getString(k, ""));
    }

    @Override protected void onResume() { super.onResume(); isForeground = true; }

    @Override protected void onPause() { isForeground = false; super.onPause(); }

    private SharedPreferences prefs() { return getSharedPreferences("switch", MODE_PRIVATE); }

    private EditText field(String k) { return getWindow().getDecorView().findViewWithTag(k); }

    /** Speichert das Formular; der Wechsel laeuft in 10 s, sobald die App verlassen ist. */
    public void start(View v) {
        SharedPreferences.Editor e = prefs().edit();
        // An empty field removes its key, so the service's own default applies.
        for (String k : KEYS) { String s = field(k).getText().toString().trim(); if (s.isEmpty()) e.remove(k); else e.putString(k, s); }
        e.apply();
        SwitchService.arm(this, System.currentTimeMillis() + 10000);
    }

    public void stop(View v) { startService(new Intent(this, SwitchService.class).setAction(SwitchService.ACTION_STOP)); }
}
