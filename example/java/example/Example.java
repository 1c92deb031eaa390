/*
 * A short example of the library as an app uses it, against the stand-ins in stubs/: the realtime
 * data client on the data server stand-in, the authorize page and redirect from an Activity (under
 * Robolectric, its host here), and the native player stand-in. It prints what each call gives.
 *
 * Run: mvn -B -q test -Dtest=Example
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.authentication.SpotifyAuthentication;
import com.spotify.sdk.android.playback.Config;
import com.spotify.sdk.android.playback.ConnectionStateCallback;
import com.spotify.sdk.android.playback.NativeSdkPlayer;
import com.spotify.sdk.android.playback.PlaybackEventRelay;
import com.spotify.sdk.android.playback.PlayerState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.DataServer;

import java.util.concurrent.Semaphore;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts the answers the test waits for: Printer releases one permit per value event and one
     * per finished write, and run blocks in acquire until enough have come, so each step starts
     * after the previous one has shown its effects.
     */
    private final Semaphore answered = new Semaphore(0);

    /** Prints each event at one location or query; a value or a completed write lets the example go on. */
    private class Printer implements ValueEventListener, ChildEventListener, Firebase.CompletionListener, ConnectionStateCallback {
        /**
         * Label that starts each printed line, so output from different locations and queries can
         * be told apart; the player callbacks print a fixed prefix instead.
         */
        private final String where;

        Printer(String where) {
            this.where = where;
        }

        public void onDataChange(DataSnapshot snapshot) {
            System.out.println(where + " value: " + snapshot.getValue());
            answered.release();
        }

        /**
         * Child events only print and release nothing, so the run never waits on them;
         * previousChildName prints as null for the first child.
         */
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            System.out.println(where + " child added: " + snapshot.getName() + " = " + snapshot.getValue() + ", after " + previousChildName);
        }

        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            System.out.println(where + " child changed: " + snapshot.getName() + " = " + snapshot.getValue());
        }

        public void onChildRemoved(DataSnapshot snapshot) {
            System.out.println(where + " child removed: " + snapshot.getName());
        }

        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            System.out.println(where + " child moved: " + snapshot.getName() + ", after " + previousChildName);
        }

        public void onCancelled(FirebaseError error) {
            System.out.println(where + " cancelled: " + error.getMessage());
        }

        /**
         * Each finished write releases one permit, successful or not; ref is the written location,
         * so its name here is the last path segment, such as ada.
         */
        public void onComplete(FirebaseError error, Firebase ref) {
            System.out.println(where + " wrote " + ref.getName() + ": " + (error == null ? "ok" : error.getMessage()));
            answered.release();
        }

        public void onLoggedIn() {
            System.out.println("player: logged in");
        }

        public void onTemporaryError() {
            System.out.println("player: temporary error");
        }

        public void onConnectionMessage(String message) {
            System.out.println("player: " + message);
        }

        public void onNewCredentials(String credentials) {
            System.out.println("player: new credentials " + credentials);
        }

        public void onLoggedOut() {
            System.out.println("player: logged out");
        }

        public void onLoginFailed(Throwable error) {
            System.out.println("player: login failed: " + error.getMessage());
        }
    }

    @Test
    public void run() throws Exception {
        try (DataServer server = new DataServer(0)) {
            // Built from the port the server reports, so every reference below reaches this
            // server.
            String url = "http://127.0.0.1:" + server.getPort() + "/chat";
            Firebase chat = new Firebase(url);
            chat.addValueEventListener(new Printer("/chat"));
            chat.addChildEventListener(new Printer("/chat"));
            // Waits for the first value event, which comes once the server has answered the
            // listen; child events do not count.
            answered.acquire();
            // A new reference to a child location of the same server; the two permits awaited next
            // are the value event for the changed /chat and this write's completion.
            new Firebase(url + "/ada").setValue("hello", new Printer("/chat"));
            answered.acquire(2);
            new Firebase(url + "/bob").setValue("hi", 1, new Printer("/chat"));
            answered.acquire(2);
            // A limited query with its own listener; with no start it keeps only the last child,
            // and its events print under their own label.
            chat.limit(1).addChildEventListener(new Printer("/chat limit(1)"));
            // Writing null removes bob, which the limited view also sees; again one value event
            // and one completion are awaited.
            new Firebase(url + "/bob").setValue(null, new Printer("/chat"));
            answered.acquire(2);
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpotifyAuthentication.openAuthWindow("example-client", "token", "example://callback", new String[]{"streaming"}, "42", activity);
        // Robolectric records the Intent the activity started instead of launching it, so the
        // authorize page's action and URI can be printed.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("authorize: " + intent.getAction() + " " + intent.getData());
        // The redirect carries token, state and lifetime in the URI fragment; state 42 is the
        // value passed to openAuthWindow above.
        AuthenticationResponse response = SpotifyAuthentication.parseOauthResponse(
                Uri.parse("example://callback#access_token=example-token&state=42&expires_in=3600"));
        System.out.println("redirect: " + response.getType() + ", token " + response.getAccessToken()
                + ", state " + response.getState() + ", expires in " + response.getExpiresIn() + " s");

        NativeSdkPlayer player = new NativeSdkPlayer();
        player.setConnectionStateCallback(new Printer("player"));
        new PlaybackEventRelay(player, new PlaybackEventRelay.Listener() {
            public void onPlaybackEvent(int eventType, PlayerState playerState) {
                System.out.println("player event " + eventType + ": " + playerState);
            }
        });
        player.initialize(new Config("example-client"));
        // Logs in with the access token parsed from the redirect above.
        player.login(response.getAccessToken());
        player.pumpEvents();
        player.playTrackList(new String[]{"spotify:track:first", "spotify:track:second"});
        player.skipToNext();
        player.pumpEvents();
        System.out.println("player state: " + player.getPlayerState());
        player.destroy();
    }
}
