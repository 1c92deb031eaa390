package com.spotify.sdk.android.playback;

import com.spotify.jni.annotations.UsedByNativeCode;

/**
 * The player's state at one moment; the native side creates it and fills its fields.
 */
public class PlayerState {
    public boolean playing;
    public boolean shuffling;
    public boolean repeating;
    public String trackUri;
    public int positionInMs;

    /**
     * Native code creates states through this no-argument constructor, so it has to stay.
     */
    @UsedByNativeCode
    public PlayerState() {
    }

    public String toString() {
        return "PlayerState(" + trackUri + " at " + positionInMs + " ms, playing=" + playing
                + ", shuffling=" + shuffling + ", repeating=" + repeating + ")";
    }
}
