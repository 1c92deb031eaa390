package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SpotifyAuthentication {

    private static final String ACCOUNTS_AUTHORITY = "accounts.spotify.com";
    private static final String ACCOUNTS_PATH      = "authorize";

    /**
     * Open Spotify auth window.
     *
     * @param clientId    The unique client id of the application requesting authentication.
     * @param responseType The type of the response.
     * @param redirectUri The URI to redirect to after the user grants/denies permission.
     * @param scopes      The scopes to request; sent as one space separated list.
     * @param state       An optional string that is sent back on callback.
     * @param activity    The {@link android.app.Activity} to start the browser from.
     */
    public static void openAuthWindow(String clientId,
                                      String responseType,
                                      String redirectUri,
                                      String[] scopes,
                                      String state,
                                      Activity activity) {

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority(ACCOUNTS_AUTHORITY)
                .appendPath(ACCOUNTS_PATH)
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("redirect_uri", redirectUri);

        // A null scopes array throws here. An empty array leaves out the scope parameter. Each
        // scope gets a trailing space and trim() removes the last one, so {"a","b"} becomes "a b".
        if (scopes.length > 0){
            StringBuilder concatScopes = new StringBuilder();
            for (String scope : scopes){
                concatScopes.append(scope);
                concatScopes.append(" ");
            }
            uriBuilder.appendQueryParameter("scope", concatScopes.toString().trim());
        }
        // A null state leaves out the parameter. An empty string is still sent as "state=".
        if (state != null){
            uriBuilder.appendQueryParameter("state", state);
        }

        Uri uriUrl = uriBuilder.build();

        // ACTION_VIEW hands the https URI to whichever app handles it. If none is installed,
        // startActivity throws ActivityNotFoundException.
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        activity.startActivity(launchBrowser);
    }

    /**
     * Parses the response that comes back from the auth service.
     *
     * @param uri The redirect uri as received from the auth service.
     * @return The response received from Spotify accounts.
     */
    public static AuthenticationResponse parseOauthResponse(Uri uri){
        AuthenticationResponse response = new AuthenticationResponse();

        // The checks run in order: error, then code, then the fragment. A redirect that carries
        // both error and code is reported as ERROR.
        String possibleError = uri.getQueryParameter("error");
        if (possibleError != null){
            String state = uri.getQueryParameter("state");
            response.setError(possibleError);
            response.setState(state);
            response.setType(AuthenticationResponse.AuthResponseType.ERROR);
        } else {
            String possibleCode = uri.getQueryParameter("code");
            if (possibleCode != null){
                String state = uri.getQueryParameter("state");
                response.setCode(possibleCode);
                response.setState(state);
                response.setType(AuthenticationResponse.AuthResponseType.CODE);
            } else {
                String possibleImplicit = uri.getFragment();
                // A missing or empty fragment gives UNKNOWN.
                if (possibleImplicit != null && possibleImplicit.length() > 0){

                    // Parts that do not split into exactly one key and one value are skipped. Keys
                    // only need to start with the name, and a later matching part overwrites an
                    // earlier one.
                    String[] parts = possibleImplicit.split("\\&");
                    String accessToken = null;
                    String state = null;
                    String expiresIn = null;
                    for (String s : parts){
                        String[] partSplit = s.split("=");
                        if (partSplit.length == 2){
                            if (partSplit[0].startsWith("access_token")){
                                accessToken = partSplit[1];
                            }
                            if (partSplit[0].startsWith("state")){
                                state = partSplit[1];
                            }
                            if (partSplit[0].startsWith("expires_in")){
                                expiresIn = partSplit[1];
                            }
                        }
                    }
                    response.setAccessToken(accessToken);
                    response.setState(state);
                    // A missing or non-integer expires_in leaves the expiry unset. For example,
                    // "3600" gives 3600.
                    if (expiresIn != null) {
                        try {
                            response.setExpiresIn(Integer.parseInt(expiresIn));
                        } catch (NumberFormatException e){
                            // A malformed expires_in value is ignored
                        }
                    }
                    // The type is IMPLICIT even when no access_token part was found, so the access
                    // token may be null.
                    response.setType(AuthenticationResponse.AuthResponseType.IMPLICIT);
                } else {
                    response.setType(AuthenticationResponse.AuthResponseType.UNKNOWN);
                }
            }
        }

        return response;
    }
}
