/*
 * Swaps music for a live radio stream and back. When started, it pauses playback through the
 * player Web API at apiUrl and streams stationUrl with a MediaPlayer. In auto mode it also arms
 * the next alarm. Settings and tokens live in the private "switch" preferences, which the worker
 * threads and the scheduling code read and update. onStartCommand goes foreground, takes a wake
 * lock and runs doSwitch on a new thread. A stream error or the auto-return timer later resumes
 * music before the service stops, while the stop action only ends the stream.
 */
package de.cyrifen.spotifynews;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwitchService extends Service {
    /**
     * Intent action that ends the stream without resuming music; any other start, including a null
     * intent, runs a switch.
     */
    public static final String ACTION_STOP = "de.cyrifen.spotifynews.STOP_SERVICE";
    public static final String CH = "switch_service";
    /**
     * Shared notification id, so updateNotif replaces the foreground notification posted by
     * startFg instead of adding a second one.
     */
    public static final int NID = 3001;
    /**
     * Alarms fire this long before a scheduled slot, and scheduleNext only accepts slots more than
     * LEAD_MS plus one second ahead, so the alarm time is still in the future.
     */
    private static final long LEAD_MS = 30000;

    /**
     * Current radio stream; startRadio replaces it and stopRadio releases it and resets it to
     * null.
     */
    private MediaPlayer player;
    private PowerManager.WakeLock wl;
    /**
     * Main-thread handler used for the delayed auto-return and for stopping the service from the
     * worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Started-only service: binding is not supported.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopp-Aktion: Stationsstream beenden, Musik NICHT starten
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // The stop path also calls startFg first, so the service is in the foreground before
            // it stops itself.
            startFg("Nachrichten", "Stoppe …");
            stopRadio();
            if (wl != null && wl.isHeld()) wl.release();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        startFg("Nachrichten", "Schalte um …");
        // App im Vordergrund -> Service beenden
        if (MainActivity.isForeground) { stopSelf(); return START_NOT_STICKY; }
        // The partial wake lock keeps the CPU running while the worker thread and stream do their
        // work. It is created once per service instance and released on the stop action or in
        // onDestroy.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (wl == null) wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "spotifynews:switch");
        // The timeout of 30*60*1000 = 1,800,000 ms releases the lock by itself after 30 minutes if
        // no stop path runs first.
        if (!wl.isHeld()) wl.acquire(30*60*1000L);
        // Network calls cannot run on the main thread, so the switch runs on its own thread.
        new Thread(this::doSwitch).start();
        return START_NOT_STICKY;
    }

    private SharedPreferences prefs() { return getSharedPreferences("switch", MODE_PRIVATE); }

    private void doSwitch() {
        SharedPreferences p = prefs();
        // Any mode other than "auto", including the default "test", switches once and arms no
        // follow-up alarm.
        boolean auto = "auto".equals(p.getString("mode", "test"));

        if (auto && inQuietHours(p)) {   // Ausschlusszeit: nichts tun, nur naechsten planen
            scheduleNext(p);
            handler.post(() -> { stopForeground(true); stopSelf(); });
            return;
        }

        // The switch time is stored before any network call, so it is recorded even when pausing
        // or streaming fails.
        p.edit().putLong("lastSwitchMs", System.currentTimeMillis()).apply();

        // A null token skips the pause, but the radio still starts.
        String token = ensureToken(p);
        if (token != null) spotify(token, "pause");  // Musik pausieren
        startRadio(p.getString("stationUrl", ""));

        if (auto) scheduleNext(p);

        // Only the string "1" turns on the automatic return; the default "0" leaves the stream
        // playing until it errors, a stop arrives or the service is destroyed.
        if ("1".equals(p.getString("autoReturn", "0"))) {
            int min = 5;
            // An unparsable minute value keeps the default of 5.
            try { min = Integer.parseInt(p.getString("autoReturnMin", "5")); } catch (Exception e) {}
            // The delay is computed in long; 5 gives 300000 ms.
            // Like doSwitch, the return does its network calls off the main thread.
            handler.postDelayed(() -> new Thread(this::returnToMusic).start(), min * 60000L);
        }
    }

    private void startRadio(String url) {
        // With no station configured, nothing plays and the service stays in the foreground.
        if (url == null || url.isEmpty()) return;
        try {
            // A stream still playing from an earlier switch is released first.
            stopRadio();
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(url);
            // The notification text changes only once the stream is prepared and actually starts.
            player.setOnPreparedListener(mp -> { mp.start(); updateNotif("Nachrichten laufen", "Live-Radio"); });
            // Returning true marks the error as handled, so no completion callback follows. A failed
            // stream returns to the music, off the main thread.
            player.setOnErrorListener((mp, w, e) -> { new Thread(this::returnToMusic).start(); return true; });
            player.prepareAsync();
        } catch (Exception ex) { returnToMusic(); /* Stream nicht erreichbar */ }
    }

    /**
     * Ends the stream, resumes playback if a token is available, and stops the service. It runs on
     * a worker thread for the timer and error paths.
     */
    private void returnToMusic() {
        stopRadio();
        String token = ensureToken(prefs());
        if (token != null) spotify(token, "play");   // Musik fortsetzen
        stopForeground(true);
        stopSelf();
    }

    private void stopRadio() {
        // Each call is guarded separately, so a failing stop still lets release run, and player is
        // always cleared.
        if (player != null) { try { player.stop(); } catch (Exception e) {} try { player.release(); } catch (Exception e) {} player = null; }
    }

    /**
     * Sends an empty-bodied PUT to /v1/me/player/ followed by the action ("pause" or "play").
     * Reading the response code completes the request, and every error is ignored.
     */
    private void spotify(String token, String action) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(prefs().getString("apiUrl", "https://api.spotify.com") + "/v1/me/player/" + action);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("PUT");
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Content-Length", "0");
            c.setDoOutput(true);
            c.getOutputStream().close();
            c.getResponseCode();
        } catch (Exception e) {} finally { if (c != null) c.disconnect(); }
    }

    /** Liefert ein gueltiges Access-Token, erneuert es per Refresh-Token bei Bedarf. */
    private String ensureToken(SharedPreferences p) {
        String at = p.getString("accessToken", null);
        long exp = 0;
        try { exp = Long.parseLong(p.getString("expiresAt", "0")); } catch (Exception e) {}
        // A stored token counts as valid until one minute before expiresAt. With expiresAt at T, a
        // refresh is tried from T − 60000 ms onward.
        if (at != null && System.currentTimeMillis() < exp - 60000) return at;
        String rt = p.getString("refreshToken", "");
        String cid = p.getString("clientId", "");
        // Without a refresh token or client id, the old token, possibly expired or null, is
        // returned unchanged.
        if (rt.isEmpty() || cid.isEmpty()) return at;
        HttpURLConnection c = null;
        try {
            URL u = new URL(p.getString("accountsUrl", "https://accounts.spotify.com") + "/api/token");
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setDoOutput(true);
            String body = "client_id=" + URLEncoder.encode(cid, "UTF-8")
                    + "&grant_type=refresh_token"
                    + "&refresh_token=" + URLEncoder.encode(rt, "UTF-8");
            OutputStream os = c.getOutputStream(); os.write(body.getBytes("UTF-8")); os.close();
            // Any non-200 answer falls back to the old token.
            if (c.getResponseCode() != 200) return at;
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            JSONObject j = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
            String newAt = j.optString("access_token", null);
            // The lifetime is in seconds and defaults to 3600, so the stored expiry becomes now +
            // 3,600,000 ms.
            int in = j.optInt("expires_in", 3600);
            if (newAt != null && !newAt.isEmpty()) {
                SharedPreferences.Editor e = p.edit();
                e.putString("accessToken", newAt);
                e.putString("expiresAt", String.valueOf(System.currentTimeMillis() + in * 1000L));
                // The refresh token is replaced only when the response sends a new one.
                if (j.has("refresh_token")) e.putString("refreshToken", j.optString("refresh_token"));
                e.apply();
                return newAt;
            }
        } catch (Exception e) {} finally { if (c != null) c.disconnect(); }
        return at;
    }

    private boolean inQuietHours(SharedPreferences p) {
        Calendar c = Calendar.getInstance();
        // The current time is reduced to minutes since midnight, for example 14:10 becomes 850.
        return quietContains(p, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
    }

    private boolean quietContains(SharedPreferences p, int cur) {
        if (!"1".equals(p.getString("quietEnabled", "0"))) return false;
        int from = parseHm(p.getString("quietFrom", "22:00"), 22 * 60);
        int to = parseHm(p.getString("quietTo", "07:00"), 7 * 60);
        // Equal bounds mean an empty window, so quiet hours are off.
        if (from == to) return false;
        // When from > to, the window wraps midnight. With the defaults 22:00 (1320) and 07:00
        // (420), 23:00 (1380) and 06:59 (419) are quiet, but 07:00 (420) is not.
        return from < to ? (cur >= from && cur < to) : (cur >= from || cur < to);
    }

    private int parseHm(String s, int def) {
        // "7:05" gives 425. Anything with fewer than two parts or non-numbers falls back to def.
        try { String[] hm = s.split(":"); return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]); }
        catch (Exception e) { return def; }
    }

    /** Plant den naechsten Wechsel per Alarm. */
    private void scheduleNext(SharedPreferences p) {
        long nowMs = System.currentTimeMillis();
        long best = Long.MAX_VALUE;

        // Custom mode checks each listed time on today and the next 16 days and keeps the earliest
        // valid one.
        if ("custom".equals(p.getString("scheduleMode", "grid"))) {
            try {
                JSONArray arr = new JSONArray(p.getString("customTimes", "[]"));
                for (int dd = 0; dd <= 16; dd++) {
                    for (int k = 0; k < arr.length(); k++) {
                        JSONObject e = arr.optJSONObject(k); if (e == null) continue;
                        // Entries are objects with "t" as "H:MM" and an optional "days" array;
                        // entries without a colon are skipped.
                        String[] hm = e.optString("t", "").split(":"); if (hm.length < 2) continue;
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.DAY_OF_YEAR, dd);
                        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                        long ms = c.getTimeInMillis();
                        // A slot is only kept if it is more than 31 s ahead, so a slot at 14:00:20
                        // is skipped when it is 13:59:50.
                        if (ms <= nowMs + LEAD_MS + 1000) continue;
                        JSONArray days = e.optJSONArray("days");
                        // A missing or empty days array matches every weekday.
                        if (days != null && days.length() > 0) {
                            int jsDay = c.get(Calendar.DAY_OF_WEEK) - 1; // So=0
                            boolean match = false;
                            for (int di = 0; di < days.length(); di++) if (days.optInt(di, -1) == jsDay) { match = true; break; }
                            if (!match) continue;
                        }
                        int cur = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
                        if (ms < best && !quietContains(p, cur)) best = ms;
                    }
                }
            } catch (Exception e) {}
        } else {
            String interval = p.getString("interval", "both");
            // "full" keeps only :00 slots and "half" only :30 slots; any other value keeps both.
            boolean wantHalf = !interval.equals("full");
            boolean wantFull = !interval.equals("half");
            // Grid mode looks at the current hour and the next 15. For example, at 14:10 the 14:00
            // slot is past, so 14:30 wins.
            for (int dh = 0; dh <= 15; dh++) {
                for (int m : new int[]{0, 30}) {
                    if (m == 0 && !wantFull) continue;
                    if (m == 30 && !wantHalf) continue;
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.HOUR_OF_DAY, dh);
                    c.set(Calendar.MINUTE, m); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                    long ms = c.getTimeInMillis();
                    int cur = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
                    if (ms > nowMs + LEAD_MS + 1000 && ms < best && !quietContains(p, cur)) best = ms;
                }
            }
        }
        // If every candidate falls in quiet hours or is too close, no alarm is armed and the chain
        // of switches stops.
        if (best == Long.MAX_VALUE) return;
        // The alarm goes off LEAD_MS early; a 15:00 slot fires at 14:59:30.
        arm(this, best - LEAD_MS);
    }

    /** Stellt den SWITCH-Alarm auf fire; MainActivity stellt ihn beim Start ebenso. */
    static void arm(Context ctx, long fire) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent i = new Intent(ctx, AlarmReceiver.class); i.setAction("de.cyrifen.spotifynews.SWITCH");
        // A fixed request code and intent make each call replace the previously armed SWITCH alarm
        // rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 1000, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pi);
            else am.setExact(AlarmManager.RTC_WAKEUP, fire, pi);
        } catch (SecurityException e) { am.set(AlarmManager.RTC_WAKEUP, fire, pi); }
    }

    private void startFg(String title, String text) {
        Notification n = buildNotif(title, text);
        try {
            // From Q on, the service is declared as media playback when it enters the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NID, n);
        } catch (Exception fgEx) {
            // Start im Vordergrund fehlgeschlagen -> nicht abstuerzen
            try { stopSelf(); } catch (Exception ignore) {}
        }
    }

    private Notification buildNotif(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel is harmless, so it is registered on every build at
            // low importance.
            NotificationChannel ch = new NotificationChannel(CH, "Nachrichten-Wiedergabe", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CH)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title).setContentText(text)
                .setOngoing(true).setContentIntent(pi).build();
    }

    private void updateNotif(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NID, buildNotif(title, text));
    }

    /**
     * The player and wake lock are released on every stop path that destroys the service, and a
     * pending return to music is dropped.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); stopRadio(); if (wl != null && wl.isHeld()) wl.release(); super.onDestroy(); }
}
