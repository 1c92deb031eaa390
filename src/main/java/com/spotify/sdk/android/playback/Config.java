package com.spotify.sdk.android.playback;

/**
 * What NativePlayer.initialize needs; the native side reads its fields.
 */
public class Config {
    /**
     * An empty id makes initialize throw NativeSpotifyException.
     */
    public final String clientId;

    public Config(String clientId) {
        this.clientId = clientId;
    }
}
