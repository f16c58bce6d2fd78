// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// Sign-in entry points. The picker is SignInActivity (declare it in the app manifest); it stores the picked
// account in the stand-in's own SharedPreferences ("gms_stand_in_sign_in"), which getLastSignedInAccount reads
// and GoogleSignInClient.signOut clears, and returns the account's email in its result intent.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
    /** Result-intent extra of SignInActivity: the email of the picked account. */
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.stand_in.EMAIL";

    static final String KEY_SIGNED_IN_EMAIL = "signed_in_email";

    private static final String PREFERENCES_NAME = "gms_stand_in_sign_in";

    private GoogleSignIn()
    {
    }

    /**
     * The picker offers every "com.google" account whatever the options ask for.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(context);
    }

    /**
     * The account last picked in SignInActivity, or null when none was picked or it was signed out since.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        String email = preferences(context).getString(KEY_SIGNED_IN_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /**
     * Reads the result intent of SignInActivity. Without a picked account (the user went back, or no
     * "com.google" account is on the device) the task fails with an ApiException of status CANCELED.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null)
        {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "No account was picked")));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
