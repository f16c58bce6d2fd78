/*
 * Holds a user's email, host and user id, which are set only in the constructor and read through
 * getters.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

public class User {
    
    private String email;
    private String host;
    private String userId;
    

    public User(String email, String host, String userId) {
        super();
        this.email = email;
        this.host = host;
        this.userId = userId;
    }


    public String getEmail() {
        return email;
    }

    public String getHost() {
        return host;
    }


    public String getUserId() {
        return userId;
    }


}
