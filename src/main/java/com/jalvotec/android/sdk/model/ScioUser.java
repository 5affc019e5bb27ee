/*
 * Mutable holder for a user's first name, last name and username. It is created empty and filled
 * through setters, and each getter returns null until its setter has been called.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

@ScioApi
public class ScioUser {

    private String firstName;
    private String lastName;
    private String username;

    public ScioUser() { }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @ScioApi
    public String getFirstName() {
        return firstName;
    }

    @ScioApi
    public String getLastName() {
        return lastName;
    }

    @ScioApi
    public String getUsername() {
        return username;
    }
}
