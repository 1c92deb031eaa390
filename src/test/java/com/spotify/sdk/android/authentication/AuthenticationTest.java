/*
 * Exercises SpotifyAuthentication in an Activity under Robolectric. openAuthWindow must start an
 * ACTION_VIEW intent whose data is the authorize URL built from its arguments. parseOauthResponse
 * must sort a redirect URI into an error, code, implicit-token or unknown response.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The authorize page and the redirect, from an Activity under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    @Test
    public void openAuthWindowStartsViewActivityWithAuthorizeUri() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpotifyAuthentication.openAuthWindow("my-id", "token", "app://callback", new String[]{"streaming", "user-read-private"}, "xyz", activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Scopes are joined with a space, encoded as %20, and the redirect URI is percent-encoded.
        assertEquals("https://accounts.spotify.com/authorize?client_id=my-id&response_type=token"
                + "&redirect_uri=app%3A%2F%2Fcallback&scope=streaming%20user-read-private&state=xyz", intent.getData().toString());

        SpotifyAuthentication.openAuthWindow("my-id", "code", "app://callback", new String[0], null, activity);
        // An empty scope array and a null state leave both parameters out.
        assertEquals("https://accounts.spotify.com/authorize?client_id=my-id&response_type=code&redirect_uri=app%3A%2F%2Fcallback",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void parseOauthResponseTellsEachKindOfRedirect() {
        // error takes precedence even when a code is present, and the state is still read.
        AuthenticationResponse error = SpotifyAuthentication.parseOauthResponse(Uri.parse("app://callback?error=access_denied&code=c&state=s1"));
        assertEquals(AuthenticationResponse.AuthResponseType.ERROR, error.getType());
        assertEquals("access_denied s1", error.getError() + " " + error.getState());

        AuthenticationResponse code = SpotifyAuthentication.parseOauthResponse(Uri.parse("app://callback?code=abc&state=s2"));
        assertEquals(AuthenticationResponse.AuthResponseType.CODE, code.getType());
        assertEquals("abc s2", code.getCode() + " " + code.getState());

        // The implicit token comes from the fragment, not the query. The bare "junk" entry without
        // = is skipped, and expires_in is parsed to 3600.
        AuthenticationResponse implicit = SpotifyAuthentication.parseOauthResponse(Uri.parse("app://callback#access_token=T0&state=s3&expires_in=3600&junk"));
        assertEquals(AuthenticationResponse.AuthResponseType.IMPLICIT, implicit.getType());
        assertEquals("T0 s3 3600", implicit.getAccessToken() + " " + implicit.getState() + " " + implicit.getExpiresIn());

        // A non-numeric expires_in leaves the default 0, and with no access_token the getter
        // returns null.
        AuthenticationResponse badExpiry = SpotifyAuthentication.parseOauthResponse(Uri.parse("app://callback#expires_in=soon"));
        assertNull(badExpiry.getAccessToken());
        assertEquals(0, badExpiry.getExpiresIn());

        // A URI with neither query nor fragment parameters gives UNKNOWN.
        assertEquals(AuthenticationResponse.AuthResponseType.UNKNOWN, SpotifyAuthentication.parseOauthResponse(Uri.parse("app://callback")).getType());
    }
}
