/*
 * Stand-in for the native player library libspotify_sdk (own code, not the real library): it holds
 * a player's state in memory (initialized, logged in, track list and index, queue, playing,
 * position, shuffle, repeat, connectivity), plays no real audio, and answers every native method of
 * NativeSdkPlayer. Connection, playback and audio callbacks are queued and made on pumpEvents:
 * while playing, each pump delivers 100 ms of silent 44.1 kHz stereo frames, and the position
 * moves on by what onAudioDelivered reports it took. A call the player cannot take throws
 * NativeSpotifyException.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SAMPLE_RATE 44100
#define CHANNELS 2
#define FRAMES_PER_PUMP (SAMPLE_RATE / 10)
#define MAX_EVENTS 64

/* Playback event codes, as PlaybackEventRelay names them. */
enum { EVENT_PLAY, EVENT_PAUSE, EVENT_TRACK_CHANGED, EVENT_POSITION_CHANGED, EVENT_SHUFFLE_CHANGED,
       EVENT_REPEAT_CHANGED, EVENT_QUEUE_CHANGED };
enum { LOGGED_IN, LOGIN_FAILED, LOGGED_OUT, TEMPORARY_ERROR, CONNECTION_MESSAGE, NEW_CREDENTIALS,
       PLAYBACK, FLUSH };

/* What PlayerState shows; a playback event keeps the one it happened in. */
typedef struct { char *uri; int playing, position_ms, shuffle, repeat; } State;

typedef struct { int kind; int code; char *text; State state; } Event;

typedef struct {
    int initialized, logged_in, connectivity;
    char **tracks; int track_count, index;
    char **queue; int queue_count;
    char *current;
    int playing, position_ms, shuffle, repeat;
    jobject connection_callback, notification_callback;
    Event events[MAX_EVENTS]; int event_count;
} Player;

static jfieldID handle_field(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeHandle", "J");
}

static Player *player(JNIEnv *env, jobject self) {
    Player *p = (Player *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
    if (p == NULL) {
        p = calloc(1, sizeof(Player));
        p->connectivity = 1;
        (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) p);
    }
    return p;
}

static void throw(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/spotify/sdk/android/playback/NativeSpotifyException"), message);
}

static void post(Player *p, int kind, int code, const char *text) {
    if (p->event_count < MAX_EVENTS) {
        Event *e = &p->events[p->event_count++];
        e->kind = kind;
        e->code = code;
        e->text = text ? strdup(text) : NULL;
        e->state = (State) {p->current ? strdup(p->current) : NULL, p->playing, p->position_ms, p->shuffle, p->repeat};
    }
}

/* Checks that the player can take a playback call; throws and returns 0 when it cannot. */
static int ready(JNIEnv *env, Player *p) {
    if (!p->initialized) {
        throw(env, "The player is not initialized");
    } else if (!p->logged_in) {
        throw(env, "The player is not logged in");
    }
    return p->initialized && p->logged_in;
}

static char *copy(JNIEnv *env, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

static void free_list(char **list, int count) {
    for (int i = 0; i < count; i++) {
        free(list[i]);
    }
    free(list);
}

static void start_track(Player *p, const char *uri, int flush) {
    free(p->current);
    p->current = strdup(uri);
    p->position_ms = 0;
    p->playing = 1;
    if (flush) {
        post(p, FLUSH, 0, NULL);
    }
    post(p, PLAYBACK, EVENT_TRACK_CHANGED, NULL);
    post(p, PLAYBACK, EVENT_PLAY, NULL);
}

static void play_list(JNIEnv *env, jobject self, jobjectArray uris, jint index) {
    Player *p = player(env, self);
    if (!ready(env, p)) {
        return;
    }
    jsize count = (*env)->GetArrayLength(env, uris);
    if (index < 0 || index >= count) {
        throw(env, "The index is outside the track list");
        return;
    }
    free_list(p->tracks, p->track_count);
    p->tracks = malloc(sizeof(char *) * count);
    for (int i = 0; i < count; i++) {
        p->tracks[i] = copy(env, (jstring) (*env)->GetObjectArrayElement(env, uris, i));
    }
    p->track_count = count;
    p->index = index;
    start_track(p, p->tracks[index], p->current != NULL);
}

static jobject player_state(JNIEnv *env, State *s) {
    jclass cls = (*env)->FindClass(env, "com/spotify/sdk/android/playback/PlayerState");
    jobject state = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetBooleanField(env, state, (*env)->GetFieldID(env, cls, "playing", "Z"), s->playing);
    (*env)->SetBooleanField(env, state, (*env)->GetFieldID(env, cls, "shuffling", "Z"), s->shuffle);
    (*env)->SetBooleanField(env, state, (*env)->GetFieldID(env, cls, "repeating", "Z"), s->repeat);
    (*env)->SetIntField(env, state, (*env)->GetFieldID(env, cls, "positionInMs", "I"), s->position_ms);
    (*env)->SetObjectField(env, state, (*env)->GetFieldID(env, cls, "trackUri", "Ljava/lang/String;"),
                           s->uri ? (*env)->NewStringUTF(env, s->uri) : NULL);
    return state;
}

static void call_connection(JNIEnv *env, Player *p, const char *name, const char *signature, jobject arg) {
    if (p->connection_callback != NULL) {
        jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p->connection_callback), name, signature);
        if (arg != NULL) {
            (*env)->CallVoidMethod(env, p->connection_callback, method, arg);
        } else {
            (*env)->CallVoidMethod(env, p->connection_callback, method);
        }
    }
}

#define JNI(name) JNICALL Java_com_spotify_sdk_android_playback_NativeSdkPlayer_##name

JNIEXPORT void JNI(nativePumpEvents)(JNIEnv *env, jobject self) {
    Player *p = player(env, self);
    jclass cls = (*env)->GetObjectClass(env, self);
    int count = p->event_count;
    p->event_count = 0;
    for (int i = 0; i < count && !(*env)->ExceptionCheck(env); i++) {
        Event *e = &p->events[i];
        jstring text = e->text ? (*env)->NewStringUTF(env, e->text) : NULL;
        switch (e->kind) {
            case LOGGED_IN: call_connection(env, p, "onLoggedIn", "()V", NULL); break;
            case LOGGED_OUT: call_connection(env, p, "onLoggedOut", "()V", NULL); break;
            case TEMPORARY_ERROR: call_connection(env, p, "onTemporaryError", "()V", NULL); break;
            case CONNECTION_MESSAGE: call_connection(env, p, "onConnectionMessage", "(Ljava/lang/String;)V", text); break;
            case NEW_CREDENTIALS: call_connection(env, p, "onNewCredentials", "(Ljava/lang/String;)V", text); break;
            case LOGIN_FAILED: {
                jclass error_class = (*env)->FindClass(env, "com/spotify/sdk/android/playback/NativeSpotifyException");
                jobject error = (*env)->NewObject(env, error_class,
                        (*env)->GetMethodID(env, error_class, "<init>", "(Ljava/lang/String;)V"), text);
                call_connection(env, p, "onLoginFailed", "(Ljava/lang/Throwable;)V", error);
                break;
            }
            case FLUSH:
                (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "onAudioFlush", "()V"));
                break;
            case PLAYBACK:
                if (p->notification_callback != NULL) {
                    jobject callback = p->notification_callback;
                    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onPlaybackEvent",
                            "(ILcom/spotify/sdk/android/playback/PlayerState;)V");
                    (*env)->CallVoidMethod(env, callback, method, e->code, player_state(env, &e->state));
                }
                break;
        }
        free(e->text);
        free(e->state.uri);
    }
    if (p->playing && !(*env)->ExceptionCheck(env)) {
        jshortArray frames = (*env)->NewShortArray(env, FRAMES_PER_PUMP * CHANNELS);
        jint taken = (*env)->CallIntMethod(env, self, (*env)->GetMethodID(env, cls, "onAudioDelivered", "([SIII)I"),
                frames, FRAMES_PER_PUMP, SAMPLE_RATE, CHANNELS);
        p->position_ms += (int) ((long) taken * 1000 / SAMPLE_RATE);
    }
}

JNIEXPORT void JNI(nativeInitialize)(JNIEnv *env, jobject self, jobject config) {
    Player *p = player(env, self);
    jstring client_id = NULL;
    if (config != NULL) {
        client_id = (jstring) (*env)->GetObjectField(env, config,
                (*env)->GetFieldID(env, (*env)->GetObjectClass(env, config), "clientId", "Ljava/lang/String;"));
    }
    if (client_id == NULL || (*env)->GetStringUTFLength(env, client_id) == 0) {
        throw(env, "The config has no client id");
        return;
    }
    p->initialized = 1;
}

JNIEXPORT void JNI(destroy)(JNIEnv *env, jobject self) {
    Player *p = player(env, self);
    free_list(p->tracks, p->track_count);
    free_list(p->queue, p->queue_count);
    free(p->current);
    for (int i = 0; i < p->event_count; i++) {
        free(p->events[i].text);
        free(p->events[i].state.uri);
    }
    if (p->connection_callback) (*env)->DeleteGlobalRef(env, p->connection_callback);
    if (p->notification_callback) (*env)->DeleteGlobalRef(env, p->notification_callback);
    free(p);
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
}

JNIEXPORT void JNI(nativeLogin)(JNIEnv *env, jobject self, jstring token) {
    Player *p = player(env, self);
    if (!p->initialized) {
        throw(env, "The player is not initialized");
        return;
    }
    if (token == NULL || (*env)->GetStringUTFLength(env, token) == 0) {
        post(p, LOGIN_FAILED, 0, "Login failed: no access token");
        return;
    }
    char *credentials = copy(env, token);
    p->logged_in = 1;
    post(p, LOGGED_IN, 0, NULL);
    post(p, NEW_CREDENTIALS, 0, credentials);
    free(credentials);
}

JNIEXPORT void JNI(nativeLogout)(JNIEnv *env, jobject self) {
    Player *p = player(env, self);
    if (p->logged_in) {
        p->logged_in = 0;
        p->playing = 0;
        post(p, LOGGED_OUT, 0, NULL);
    }
}

JNIEXPORT void JNI(nativeSetConnectionStateCallback)(JNIEnv *env, jobject self, jobject callback) {
    Player *p = player(env, self);
    if (p->connection_callback) (*env)->DeleteGlobalRef(env, p->connection_callback);
    p->connection_callback = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
}

JNIEXPORT void JNI(nativeSetPlayerNotificationCallback)(JNIEnv *env, jobject self, jobject callback) {
    Player *p = player(env, self);
    if (p->notification_callback) (*env)->DeleteGlobalRef(env, p->notification_callback);
    p->notification_callback = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
}

JNIEXPORT void JNI(nativePlayUri)(JNIEnv *env, jobject self, jstring uri) {
    jobjectArray list = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), uri);
    play_list(env, self, list, 0);
}

JNIEXPORT void JNI(nativePlayTrackList)(JNIEnv *env, jobject self, jobjectArray uris) {
    play_list(env, self, uris, 0);
}

JNIEXPORT void JNI(nativePlayTrackListFromIndex)(JNIEnv *env, jobject self, jobjectArray uris, jint index) {
    play_list(env, self, uris, index);
}

JNIEXPORT void JNI(nativeQueue)(JNIEnv *env, jobject self, jstring uri) {
    Player *p = player(env, self);
    if (ready(env, p)) {
        p->queue = realloc(p->queue, sizeof(char *) * (p->queue_count + 1));
        p->queue[p->queue_count++] = copy(env, uri);
        post(p, PLAYBACK, EVENT_QUEUE_CHANGED, NULL);
    }
}

JNIEXPORT void JNI(nativeClearQueue)(JNIEnv *env, jobject self) {
    Player *p = player(env, self);
    if (ready(env, p)) {
        free_list(p->queue, p->queue_count);
        p->queue = NULL;
        p->queue_count = 0;
        post(p, PLAYBACK, EVENT_QUEUE_CHANGED, NULL);
    }
}

static void set_playing(JNIEnv *env, jobject self, int playing) {
    Player *p = player(env, self);
    if (!ready(env, p)) {
        return;
    }
    if (p->current == NULL) {
        throw(env, "Nothing is playing");
        return;
    }
    p->playing = playing;
    post(p, PLAYBACK, playing ? EVENT_PLAY : EVENT_PAUSE, NULL);
}

JNIEXPORT void JNI(nativePause)(JNIEnv *env, jobject self) {
    set_playing(env, self, 0);
}

JNIEXPORT void JNI(nativeResume)(JNIEnv *env, jobject self) {
    set_playing(env, self, 1);
}

/* Queued tracks play first; then the list goes on, at random when shuffling, and wraps only when repeating. */
JNIEXPORT void JNI(nativeSkipToNext)(JNIEnv *env, jobject self) {
    Player *p = player(env, self);
    if (!ready(env, p)) {
        return;
    }
    if (p->queue_count > 0) {
        char *next = p->queue[0];
        memmove(p->queue, p->queue + 1, sizeof(char *) * --p->queue_count);
        start_track(p, next, 1);
        free(next);
        return;
    }
    int next = p->shuffle && p->track_count > 1 ? (p->index + 1 + rand() % (p->track_count - 1)) % p->track_count : p->index + 1;
    if (next >= p->track_count && !p->repeat) {
        throw(env, "There is no next track");
        return;
    }
    p->index = next % p->track_count;
    start_track(p, p->tracks[p->index], 1);
}

JNIEXPORT void JNI(nativeSkipToPrevious)(JNIEnv *env, jobject self) {
    Player *p = player(env, self);
    if (!ready(env, p)) {
        return;
    }
    if (p->index == 0 && !p->repeat) {
        throw(env, "There is no previous track");
        return;
    }
    p->index = (p->index + p->track_count - 1) % p->track_count;
    start_track(p, p->tracks[p->index], 1);
}

JNIEXPORT void JNI(nativeSeekToPosition)(JNIEnv *env, jobject self, jint position) {
    Player *p = player(env, self);
    if (!ready(env, p)) {
        return;
    }
    if (p->current == NULL || position < 0) {
        throw(env, "Cannot seek there");
        return;
    }
    p->position_ms = position;
    post(p, FLUSH, 0, NULL);
    post(p, PLAYBACK, EVENT_POSITION_CHANGED, NULL);
}

JNIEXPORT void JNI(nativeSetShuffle)(JNIEnv *env, jobject self, jboolean shuffle) {
    Player *p = player(env, self);
    if (ready(env, p)) {
        p->shuffle = shuffle;
        post(p, PLAYBACK, EVENT_SHUFFLE_CHANGED, NULL);
    }
}

JNIEXPORT void JNI(nativeSetRepeat)(JNIEnv *env, jobject self, jboolean repeat) {
    Player *p = player(env, self);
    if (ready(env, p)) {
        p->repeat = repeat;
        post(p, PLAYBACK, EVENT_REPEAT_CHANGED, NULL);
    }
}

JNIEXPORT jobject JNI(nativeGetPlayerState)(JNIEnv *env, jobject self) {
    Player *p = player(env, self);
    State now = {p->current, p->playing, p->position_ms, p->shuffle, p->repeat};
    return player_state(env, &now);
}

/* Going offline while logged in is a temporary error; each change is also told as a message. */
JNIEXPORT void JNI(nativeSetConnectivityStatus)(JNIEnv *env, jobject self, jint connectivity) {
    Player *p = player(env, self);
    if (connectivity == p->connectivity) {
        return;
    }
    p->connectivity = connectivity;
    if (connectivity == 0 && p->logged_in) {
        post(p, TEMPORARY_ERROR, 0, NULL);
    }
    post(p, CONNECTION_MESSAGE, 0, connectivity == 0 ? "offline" : "online");
}
