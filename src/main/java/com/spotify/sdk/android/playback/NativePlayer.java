/*
 * Sets out the contract of a player driven through native methods. It covers setup via initialize
 * with a Config, login and logout with an OAuth token, and queueing and playback control. It also
 * exposes state queries and connectivity updates. Audio output is decoupled through the two nested
 * callback interfaces. NativeSdkPlayer is the implementation here. Most control calls can throw
 * NativeSpotifyException.
 */
package com.spotify.sdk.android.playback;

public interface NativePlayer {
    void registerAudioDeliveredCallback(AudioDeliveredCallback callback);

    void registerAudioFlushCallback(AudioFlushCallback callback);

    void pumpEvents();

    void initialize(Config config) throws NativeSpotifyException;

    void destroy();

    void login(String oauthToken) throws NativeSpotifyException;

    void logout();

    void setConnectionStateCallback(ConnectionStateCallback callback);

    void playUri(String uri) throws NativeSpotifyException;

    void playTrackList(String[] uris) throws NativeSpotifyException;

    void playTrackListFromIndex(String[] uris, int indexInTrackList) throws NativeSpotifyException;

    void queue(String uri) throws NativeSpotifyException;

    void clearQueue() throws NativeSpotifyException;

    void pause() throws NativeSpotifyException;

    void resume() throws NativeSpotifyException;

    void skipToNext() throws NativeSpotifyException;

    void skipToPrevious() throws NativeSpotifyException;

    void seekToPosition(int position) throws NativeSpotifyException;

    void setShuffle(boolean shuffle) throws NativeSpotifyException;

    void setRepeat(boolean repeat) throws NativeSpotifyException;

    PlayerState getPlayerState();

    void setConnectivityStatus(int connectivity);

    void setPlayerNotificationCallback(NativePlayerNotificationCallback callback);

    /**
     * Receives a block of 16-bit samples with its frame count, sample rate and channel count. The
     * int it returns is handed back to the caller.
     */
    interface AudioDeliveredCallback {

        int onAudioDelivered(short[] frames, int numFrames, int sampleRate, int channels);
    }

    /**
     * Signals that buffered audio should be dropped; takes no data.
     */
    interface AudioFlushCallback {

        void onAudioFlush();
    }

}
