package com.dorvavia.data.resource;

/**
 * Body of a token answer: the auth token and the principal id of its user, written as JSON by
 * Gson or as XML through the model.
 */
public class TokenResponse {
    private String token;
    private String userId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
