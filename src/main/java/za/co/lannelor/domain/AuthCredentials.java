/*
 * Carries who the user is and whether they are signed in, as one serializable value. The identity
 * fields, the token and the authenticated flag are set independently through plain setters, so
 * callers are the ones who keep them consistent. LannelorMainActivity reads isAuthenticated on the
 * instance that AccountUtils.getAuthCredentials returns to decide whether sign-in is needed.
 */
package za.co.lannelor.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's identity and authentication state. A new instance is the signed-out user: id 0 and
 * not authenticated.
 */
public class AuthCredentials implements Serializable {
    private static final long serialVersionUID = 1L;

    private int userId = 0;
    private String authToken;
    /**
     * Independent of authToken: setting a token does not set this flag, and clearing the flag
     * keeps the token.
     */
    private boolean authenticated = false;
    private String email;
    private String username;
    private String firstName;
    private String lastName;
    /**
     * Stamped with the time the object is built, so a deserialized instance keeps its stored date
     * while a new one gets the current time.
     */
    private Date dateCreated = new Date();

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
