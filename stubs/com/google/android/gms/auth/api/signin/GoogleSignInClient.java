// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// Starts the account picker and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
    private final Context context;

    GoogleSignInClient(Context context)
    {
        this.context = context;
    }

    /**
     * An intent for SignInActivity, to start with startActivityForResult.
     */
    public Intent getSignInIntent()
    {
        return new Intent(context, SignInActivity.class);
    }

    /**
     * Forgets the signed-in account, so getLastSignedInAccount returns null until the next pick.
     */
    public Task<Void> signOut()
    {
        GoogleSignIn.preferences(context).edit().remove(GoogleSignIn.KEY_SIGNED_IN_EMAIL).commit();
        return Tasks.forResult(null);
    }
}
