/*
 * Callback for playback events: an integer event type plus the player's state.
 */
package com.spotify.sdk.android.playback;

import com.spotify.jni.annotations.UsedByNativeCode;

interface NativePlayerNotificationCallback {

    @UsedByNativeCode
    void onPlaybackEvent(int eventType, PlayerState playerState);
}
