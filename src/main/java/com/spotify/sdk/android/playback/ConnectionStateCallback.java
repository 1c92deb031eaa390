/*
 * Lists the connection and login events the player reports, each marked as used by native code,
 * including new credentials, temporary errors and login failures.
 */
package com.spotify.sdk.android.playback;

import com.spotify.jni.annotations.UsedByNativeCode;

public interface ConnectionStateCallback {

    @UsedByNativeCode
    void onLoggedIn();

    @UsedByNativeCode
    void onTemporaryError();

    @UsedByNativeCode
    void onConnectionMessage(String message);

    @UsedByNativeCode
    void onNewCredentials(String credentials);

    @UsedByNativeCode
    void onLoggedOut();

    @UsedByNativeCode
    void onLoginFailed(Throwable error);

}
