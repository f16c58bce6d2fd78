// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// An auth failure the user can fix with the activity of getIntent(). The stand-in never throws it; it is here
// because google-api-client-android's GoogleAccountCredential catches it (and hands getIntent() on).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent)
    {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent()
    {
        return intent == null ? null : new Intent(intent);
    }
}
