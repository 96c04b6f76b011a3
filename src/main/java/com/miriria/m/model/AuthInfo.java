package com.miriria.m.model;

import com.miriria.m.model.auth.User;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Login state: the user and token from the LoginCredentials reply, plus the server and client id
 * set locally after login. server and clientId are not JSON fields. An empty jwt means logged out.
 */
public class AuthInfo implements Serializable {

    private static final long serialVersionUID = 5016829716427633907L;

    @JsonProperty("user")
    private User user;

    /** sent verbatim as the Authorization header */
    @JsonProperty("jwt")
    private String jwt;

    private String server;

    private String clientId;

    public AuthInfo() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
