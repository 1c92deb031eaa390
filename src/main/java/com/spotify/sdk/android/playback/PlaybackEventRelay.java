/*
 * Forwards player notifications to an app listener. The constructor stores the listener and then
 * registers the relay on the given player. Each onPlaybackEvent call then passes the event code
 * and state through unchanged.
 */
package com.spotify.sdk.android.playback;

/**
 * Registers itself as the player's notification callback and hands each playback event to the
 * app's listener.
 */
public class PlaybackEventRelay implements NativePlayerNotificationCallback {
    public static final int EVENT_PLAY = 0;
    public static final int EVENT_PAUSE = 1;
    public static final int EVENT_TRACK_CHANGED = 2;
    public static final int EVENT_POSITION_CHANGED = 3;
    public static final int EVENT_SHUFFLE_CHANGED = 4;
    public static final int EVENT_REPEAT_CHANGED = 5;
    public static final int EVENT_QUEUE_CHANGED = 6;

    private final Listener listener;

    public PlaybackEventRelay(NativePlayer player, Listener listener) {
        this.listener = listener;
        // Registration comes last, so the listener field is already set before the player can call
        // back.
        player.setPlayerNotificationCallback(this);
    }

    @Override
    public void onPlaybackEvent(int eventType, PlayerState playerState) {
        listener.onPlaybackEvent(eventType, playerState);
    }

    public interface Listener {
        void onPlaybackEvent(int eventType, PlayerState playerState);
    }
}
