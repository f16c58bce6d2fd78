// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// A signed-in Google account: one of the AccountManager accounts of type "com.google", known by its email.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount
{
    static final String ACCOUNT_TYPE = "com.google";

    private final String email;

    GoogleSignInAccount(String email)
    {
        this.email = email;
    }

    public String getEmail()
    {
        return email;
    }

    public Account getAccount()
    {
        return new Account(email, ACCOUNT_TYPE);
    }
}
