// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// Issues the tokens that SyncUtil (server audience) and google-api-client-android's GoogleAccountCredential
// (OAuth2 scopes, sent as "Bearer <token>") ask for.
//
// Token format: "token:" + the account name (the email), for every scope. The replacement servers on these
// machines accept a token of this form and take the account from it. Tokens are only given for accounts of
// type "com.google" that android.accounts.AccountManager has on the device.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil
{
    private static final String ACCOUNT_TYPE = "com.google";

    private static final String TOKEN_PREFIX = "token:";

    private GoogleAuthUtil()
    {
    }

    /**
     * Returns "token:" + accountName. Throws GoogleAuthException when no "com.google" account of that name
     * is on the device (also for a null or empty name). The scope is not part of the token.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException
    {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE))
        {
            if (account.name.equals(accountName))
            {
                return TOKEN_PREFIX + account.name;
            }
        }
        throw new GoogleAuthException("No account \"" + accountName + "\" of type " + ACCOUNT_TYPE + " on this device");
    }

    /**
     * GoogleAccountCredential calls this after a 401 answer. The stand-in keeps no token cache (getToken
     * builds each token anew), so there is nothing to clear.
     */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException
    {
    }
}
