// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// Thrown by GoogleAuthUtil when it can issue no token, e.g. for an account that is not on the device.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
    public GoogleAuthException(String message)
    {
        super(message);
    }
}
