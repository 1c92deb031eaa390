/*
 * Implements NativePlayer as a thin JNI bridge in which each public method forwards to a matching
 * private native method. The two audio callbacks are kept in Java fields and reached through
 * private methods marked for native use. The connection-state and notification callbacks are
 * instead passed straight into native code. Native libraries are loaded when the class
 * initialises, before any instance exists.
 */
package com.spotify.sdk.android.playback;

import com.spotify.jni.NativeObject;
import com.spotify.jni.annotations.UsedByNativeCode;

public class NativeSdkPlayer extends NativeObject implements NativePlayer {

    static {
        nativeInit();
    }

    /**
     * Held only on the Java side and read on each delivery. A null value means no listener, and
     * then onAudioDelivered returns 0.
     */
    private AudioDeliveredCallback mAudioDeliveredCallback;
    private AudioFlushCallback mAudioFlushCallback;

    /**
     * Must only be called once before any method calls on this object.
     */
    private static void nativeInit() {
        // The three libraries are loaded in this order. Keep the sequence if a library depends on
        // one loaded before it.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("spotify_embedded_shared");
        System.loadLibrary("spotify_sdk");
    }

    /**
     * Replaces any earlier listener rather than adding to it. Passing null turns delivery
     * forwarding off.
     */
    public void registerAudioDeliveredCallback(AudioDeliveredCallback audioDeliveredCallback) {
        mAudioDeliveredCallback = audioDeliveredCallback;
    }

    public void registerAudioFlushCallback(AudioFlushCallback audioFlushCallback) {
        mAudioFlushCallback = audioFlushCallback;
    }

    @Override
    public void pumpEvents() {
        nativePumpEvents();
    }

    @Override
    public void initialize(Config config) throws NativeSpotifyException {
        nativeInitialize(config);
    }

    @Override
    public void login(final String oauthToken) throws NativeSpotifyException {
        nativeLogin(oauthToken);
    }

    @Override
    public void logout() {
        nativeLogout();
    }

    /**
     * Unlike the audio callbacks, this reference is not kept in a Java field. It is passed
     * directly to the native side.
     */
    @Override
    public void setConnectionStateCallback(ConnectionStateCallback callback) {
        nativeSetConnectionStateCallback(callback);
    }

    @Override
    public void playUri(String uri) throws NativeSpotifyException {
        nativePlayUri(uri);
    }

    @Override
    public void playTrackList(String[] uris) throws NativeSpotifyException {
        nativePlayTrackList(uris);
    }

    @Override
    public void playTrackListFromIndex(String[] uris, int indexInTrackList) throws NativeSpotifyException {
        nativePlayTrackListFromIndex(uris, indexInTrackList);
    }

    @Override
    public void queue(String uri) throws NativeSpotifyException {
        nativeQueue(uri);
    }

    @Override
    public void clearQueue() throws NativeSpotifyException {
        nativeClearQueue();
    }

    @Override
    public void pause() throws NativeSpotifyException {
        nativePause();
    }

    @Override
    public void resume() throws NativeSpotifyException {
        nativeResume();
    }

    @Override
    public void skipToNext() throws NativeSpotifyException {
        nativeSkipToNext();
    }

    @Override
    public void skipToPrevious() throws NativeSpotifyException {
        nativeSkipToPrevious();
    }

    @Override
    public void seekToPosition(int position) throws NativeSpotifyException {
        nativeSeekToPosition(position);
    }

    @Override
    public void setShuffle(boolean shuffle) throws NativeSpotifyException {
        nativeSetShuffle(shuffle);
    }

    @Override
    public void setRepeat(boolean repeat) throws NativeSpotifyException {
        nativeSetRepeat(repeat);
    }

    /**
     * Returns whatever object the native call builds; no caching happens in Java.
     */
    @Override
    public PlayerState getPlayerState() {
        return nativeGetPlayerState();
    }

    @Override
    public void setConnectivityStatus(int connectivity) {
        nativeSetConnectivityStatus(connectivity);
    }

    @Override
    public void setPlayerNotificationCallback(NativePlayerNotificationCallback callback) {
        nativeSetPlayerNotificationCallback(callback);
    }

    /**
     * Nothing in Java calls this private method; it is marked as used by native code, so its name
     * and signature must stay as they are. With no listener registered it returns 0 without
     * looking at the frames. Otherwise it returns the listener's result unchanged.
     */
    @UsedByNativeCode
    private int onAudioDelivered(short[] frames, int numFrames, int sampleRate, int channels) {
        return (mAudioDeliveredCallback != null) ? mAudioDeliveredCallback.onAudioDelivered(frames, numFrames, sampleRate, channels) : 0;
    }

    /**
     * With no listener registered, the flush is silently ignored.
     */
    @UsedByNativeCode
    private void onAudioFlush() {
        if (mAudioFlushCallback != null) {
            mAudioFlushCallback.onAudioFlush();
        }
    }

    /**
     * These declarations carry no Java body; the implementations come from the libraries loaded in
     * the static block.
     */
    private native void nativePumpEvents();

    private native void nativeInitialize(Config config) throws NativeSpotifyException;

    /**
     * Declared public and native directly, so destroy satisfies the interface with no Java
     * wrapper.
     */
    public native void destroy();

    private native void nativeLogin(String oauthToken) throws NativeSpotifyException;

    private native void nativeLogout();

    private native void nativeSetConnectionStateCallback(ConnectionStateCallback callback);

    private native void nativePlayUri(String uri) throws NativeSpotifyException;

    private native void nativePlayTrackList(String[] uris) throws NativeSpotifyException;

    private native void nativePlayTrackListFromIndex(String[] uris, int indexInTrackList) throws NativeSpotifyException;

    private native void nativeQueue(String uri) throws NativeSpotifyException;

    private native void nativeClearQueue() throws NativeSpotifyException;

    private native void nativePause() throws NativeSpotifyException;

    private native void nativeResume() throws NativeSpotifyException;

    private native void nativeSkipToNext() throws NativeSpotifyException;

    private native void nativeSkipToPrevious() throws NativeSpotifyException;

    private native void nativeSeekToPosition(int position) throws NativeSpotifyException;

    private native void nativeSetShuffle(boolean shuffle) throws NativeSpotifyException;

    private native void nativeSetRepeat(boolean repeat) throws NativeSpotifyException;

    private native PlayerState nativeGetPlayerState();

    private native void nativeSetConnectivityStatus(int nwType);

    private native void nativeSetPlayerNotificationCallback(NativePlayerNotificationCallback callback);
}
