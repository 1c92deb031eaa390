/*
 * Runs a NativeSdkPlayer through login, playback control and audio delivery the way an app would.
 * Connection callbacks, and in the last test audio and relayed playback events, all append strings
 * to one seen list, so each test asserts the exact order of what reached the app. Callbacks arrive
 * only when pumpEvents is called. Playback calls need initialize and then login first; loggedIn
 * does both and clears seen.
 */
package com.spotify.sdk.android.playback;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The player jobs, as an app drives a NativeSdkPlayer, on the native stand-in.
 */
public class PlaybackTest {
    private final List<String> seen = new ArrayList<String>();
    private NativeSdkPlayer player;

    @Before
    public void makePlayer() {
        player = new NativeSdkPlayer();
        player.setConnectionStateCallback(new ConnectionStateCallback() {
            public void onLoggedIn() {
                seen.add("logged in");
            }

            public void onTemporaryError() {
                seen.add("temporary error");
            }

            public void onConnectionMessage(String message) {
                seen.add("message " + message);
            }

            public void onNewCredentials(String credentials) {
                seen.add("credentials " + credentials);
            }

            public void onLoggedOut() {
                seen.add("logged out");
            }

            public void onLoginFailed(Throwable error) {
                seen.add("login failed: " + error.getMessage());
            }
        });
    }

    @After
    public void destroyPlayer() {
        // destroy runs after each test, on the player made in makePlayer.
        player.destroy();
    }

    private void loggedIn() throws NativeSpotifyException {
        player.initialize(new Config("client-id"));
        player.login("token");
        // Pumping delivers the login callbacks, so clearing seen afterwards keeps them out of
        // later assertions.
        player.pumpEvents();
        seen.clear();
    }

    /**
     * Also compares the exception message, which names the failed precondition.
     */
    private void assertThrows(String message, ThrowingRunnable call) {
        assertEquals(message, Assert.assertThrows(NativeSpotifyException.class, call).getMessage());
    }

    @Test
    public void sessionReportsConnectionStatesOnPumpEvents() throws Exception {
        // login before initialize and an empty client id both fail at once.
        assertThrows("The player is not initialized", () -> player.login("token"));
        assertThrows("The config has no client id", () -> player.initialize(new Config("")));
        player.initialize(new Config("client-id"));
        player.login("token");
        // Nothing is reported until pumpEvents; the queued callbacks then arrive in call order.
        assertTrue(seen.isEmpty());
        player.pumpEvents();
        // Status 0 is reported as a temporary error plus an offline message, and 1 as an online
        // message.
        player.setConnectivityStatus(0);
        player.setConnectivityStatus(1);
        player.logout();
        // An empty token does not throw; it fails at the next pump with a login error.
        player.login("");
        player.pumpEvents();
        assertEquals(List.of("logged in", "credentials token", "temporary error", "message offline", "message online",
                "logged out", "login failed: Login failed: no access token"), seen);
        // After logout and a failed login, playback calls are refused.
        assertThrows("The player is not logged in", () -> player.playUri("spotify:track:a"));
    }

    @Test
    public void playbackControlShowsInPlayerState() throws Exception {
        loggedIn();
        String[] tracks = {"spotify:track:a", "spotify:track:b", "spotify:track:c"};
        // Index 3 is past the end of the three tracks.
        assertThrows("The index is outside the track list", () -> player.playTrackListFromIndex(tracks, 3));
        player.playTrackListFromIndex(tracks, 1);
        assertEquals("spotify:track:b", player.getPlayerState().trackUri);
        player.skipToNext();
        // At c, the last track, with repeat off, skipping further throws.
        assertThrows("There is no next track", () -> player.skipToNext());
        player.skipToPrevious();
        player.seekToPosition(5000);
        player.pause();
        PlayerState state = player.getPlayerState();
        assertEquals("spotify:track:b", state.trackUri);
        assertEquals(5000, state.positionInMs);
        assertFalse(state.playing);

        player.resume();
        player.queue("spotify:track:q");
        // A queued track plays before the rest of the list.
        player.skipToNext();
        assertEquals("spotify:track:q", player.getPlayerState().trackUri);
        player.queue("spotify:track:r");
        // clearQueue drops r, so the next skip returns to the list at c.
        player.clearQueue();
        player.setRepeat(true);
        player.skipToNext();
        assertEquals("spotify:track:c", player.getPlayerState().trackUri);
        // With repeat on, skipping past c wraps to a.
        player.skipToNext();
        player.setShuffle(true);
        state = player.getPlayerState();
        assertEquals("spotify:track:a", state.trackUri);
        assertTrue(state.playing && state.repeating && state.shuffling);
        // playUri replaces whatever was playing.
        player.playUri("spotify:track:z");
        assertEquals("spotify:track:z", player.getPlayerState().trackUri);
    }

    @Test
    public void audioAndPlaybackEventsReachTheApp() throws Exception {
        loggedIn();
        // The callback accepts half of each delivery: 4410 frames arrive as 8820 interleaved
        // samples for two channels, and it returns 2205.
        player.registerAudioDeliveredCallback((frames, numFrames, sampleRate, channels) -> {
            seen.add("audio " + frames.length + " " + numFrames + " " + sampleRate + " " + channels);
            return numFrames / 2;
        });
        player.registerAudioFlushCallback(() -> seen.add("flush"));
        // The relay registers itself on the player, so playback events land in seen alongside the
        // audio ones.
        new PlaybackEventRelay(player, (eventType, playerState) -> seen.add("event " + eventType + " " + playerState.trackUri));
        player.pumpEvents();
        player.playUri("spotify:track:a");
        player.pumpEvents();
        player.pause();
        player.pumpEvents();
        // 50 ms equals the 2205 accepted frames at 44100 Hz.
        assertEquals(50, player.getPlayerState().positionInMs);
        player.seekToPosition(1000);
        player.pumpEvents();
        // playUri gives a track change (2) and then play (0), followed by one audio delivery and
        // pause (1). The seek flushes audio before the position change (3).
        assertEquals(List.of("event 2 spotify:track:a", "event 0 spotify:track:a", "audio 8820 4410 44100 2",
                "event 1 spotify:track:a", "flush", "event 3 spotify:track:a"), seen);
    }
}
