/*
 * Tests SwitchService against SpotifyStub on a local port. setUp points the API and accounts URLs
 * at the stub with a matching client id and a refresh token, and registers the radio URL with
 * Host. Each start() sends one command and waits for the service's threads. Afterwards the stub's
 * per-token player map, Host.stream(), the notification and the preferences show what happened.
 */
package de.cyrifen.spotifynews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import stubs.SpotifyStub;

@RunWith(RobolectricTestRunner.class)
public class SwitchServiceTest {
    static final String RADIO = "http://radio.test/live";
    SharedPreferences p = Host.prefs();
    ServiceController<SwitchService> sc = Robolectric.buildService(SwitchService.class).create();
    SpotifyStub stub;

    @Before public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; "cid" matches the stored clientId, so refreshes
        // succeed unless a test changes it.
        stub = new SpotifyStub(0, "cid");
        p.edit().putString("apiUrl", stub.url()).putString("accountsUrl", stub.url()).putString("stationUrl", RADIO)
                .putString("clientId", "cid").putString("refreshToken", "rt").apply();
        Host.station(RADIO);
    }

    /**
     * stop(0) frees the port at once.
     */
    @After public void tearDown() { stub.server.stop(0); }

    private void start(Intent i) { Host.step(() -> sc.withIntent(i).startCommand(0, 1)); }

    private String token() { return p.getString("accessToken", null); }

    @Test public void switchPausesMusicAndPlaysStation() {
        long t0 = System.currentTimeMillis();
        start(new Intent());
        assertEquals("Schalte um …", shadowOf(sc.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The state sits under the token the service stored, so this also shows that it paused
        // with that token.
        assertEquals("paused", stub.player.get(token()));
        assertEquals(State.STARTED, Host.stream());
        assertEquals("Nachrichten laufen / Live-Radio", Host.notif());
        assertTrue(p.getLong("lastSwitchMs", 0) >= t0);
    }

    @Test public void nextSwitchReleasesEarlierStream() {
        start(new Intent());
        MediaPlayer first = Host.player;
        start(new Intent());
        // END shows that the earlier player was released, not merely stopped.
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(State.STARTED, Host.stream());
    }

    @Test public void failedStreamResumesMusicAndEnds() {
        start(new Intent());
        Host.step(() -> shadowOf(Host.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        assertEquals(State.END, Host.stream());
        // Resuming uses the same stored token, which is now marked playing.
        assertEquals("playing", stub.player.get(token()));
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test public void tokenNearExpiryIsRenewedAndStored() {
        String old = stub.issue();
        // With 30 s left the token is renewed; with 120 s, in validTokenIsReused, it is kept. So
        // the renewal margin lies between the two.
        p.edit().putString("accessToken", old).putString("expiresAt", "" + (System.currentTimeMillis() + 30000)).apply();
        start(new Intent());
        assertNotEquals(old, token());
        assertEquals("paused", stub.player.get(token()));
        // The stub's expires_in of 3600 s puts expiresAt near now + 3 600 000 ms; the 3 500 000
        // bound leaves 100 s of slack.
        assertTrue(Long.parseLong(p.getString("expiresAt", "0")) > System.currentTimeMillis() + 3500000);
    }

    @Test public void validTokenIsReused() {
        String t = stub.issue();
        p.edit().putString("accessToken", t).putString("expiresAt", "" + (System.currentTimeMillis() + 120000)).apply();
        start(new Intent());
        assertEquals(t, token());
        assertEquals("paused", stub.player.get(t));
        // A single entry means no refresh issued a second token.
        assertEquals(1, stub.player.size());
    }

    @Test public void refusedRefreshKeepsOldToken() {
        String old = stub.issue();
        // A clientId the stub doesn't know makes the refresh fail with 400; the old token is still
        // used to pause.
        p.edit().putString("accessToken", old).putString("clientId", "other").apply();
        start(new Intent());
        assertEquals(old, token());
        assertEquals("paused", stub.player.get(old));
    }

    @Test public void autoReturnResumesMusicAfterMinutes() {
        p.edit().putString("autoReturn", "1").putString("autoReturnMin", "2").apply();
        start(new Intent());
        Host.passMinutes(1);
        assertEquals(State.STARTED, Host.stream());
        Host.passMinutes(1);
        assertEquals(State.END, Host.stream());
        assertEquals("playing", stub.player.get(token()));
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test public void stopEndsStreamAndNeverResumesMusic() {
        p.edit().putString("autoReturn", "1").apply();
        start(new Intent());
        start(new Intent(SwitchService.ACTION_STOP));
        assertEquals(State.END, Host.stream());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        Host.passMinutes(5);
        // Five minutes after the stop and destroy, the earlier autoReturn has still not sent play.
        assertEquals("paused", stub.player.get(token()));
    }
}
