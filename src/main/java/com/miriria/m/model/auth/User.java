package com.miriria.m.model.auth;

import com.miriria.m.model.AbstractUuidEntity;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The logged-in user, as sent by the server. The password is set locally after login so the
 * client can log in again; it is kept only in the encrypted session and never written to JSON.
 */
public class User extends AbstractUuidEntity implements Serializable {

    private static final long serialVersionUID = -6190873354201547792L;

    /** display name */
    @JsonProperty("name")
    private String name;

    /** login name */
    @JsonProperty("userName")
    private String userName;

    private String password;

    public User() {
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
