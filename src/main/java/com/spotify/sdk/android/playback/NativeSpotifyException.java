/*
 * Checked exception raised by native player calls, built from a single detail message.
 */
package com.spotify.sdk.android.playback;

import com.spotify.jni.annotations.UsedByNativeCode;

public class NativeSpotifyException extends Exception {

    @UsedByNativeCode
    public NativeSpotifyException(String detailMessage) {
        super(detailMessage);
    }
}
