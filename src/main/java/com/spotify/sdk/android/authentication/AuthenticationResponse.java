package com.spotify.sdk.android.authentication;

/**
 * What the accounts service sent back to the redirect URI: an error, an authorization code, or
 * an access token with its expiry (IMPLICIT).
 */
public class AuthenticationResponse {

    /**
     * UNKNOWN is for a redirect with no error, code or token; a redirect holding both an error and
     * a code is ERROR.
     */
    public enum AuthResponseType {
        CODE,
        IMPLICIT,
        ERROR,
        UNKNOWN
    }

    private AuthResponseType type;
    private String code;
    private String accessToken;
    private String state;
    private String error;
    private int expiresIn;

    public AuthResponseType getType() {
        return type;
    }

    void setType(AuthResponseType type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    void setCode(String code) {
        this.code = code;
    }

    public String getAccessToken() {
        return accessToken;
    }

    void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getState() {
        return state;
    }

    void setState(String state) {
        this.state = state;
    }

    public String getError() {
        return error;
    }

    void setError(String error) {
        this.error = error;
    }

    /**
     * Seconds until the access token expires; 0 when not given.
     */
    public int getExpiresIn() {
        return expiresIn;
    }

    /**
     * The setters are package-private, so only code in this package can fill a response.
     */
    void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }
}
