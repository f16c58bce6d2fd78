// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// An auth failure because the services app is missing or unusable. The stand-in plays that app, so it never
// throws it; it is here because google-api-client-android's GoogleAccountCredential catches it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent)
    {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode()
    {
        return connectionStatusCode;
    }
}
