// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// The account picker that GoogleSignInClient.getSignInIntent() opens: a list of the AccountManager accounts of
// type "com.google". A tap signs that account in (GoogleSignIn.getLastSignedInAccount returns it from then on)
// and finishes with RESULT_OK and the account's email in the result intent. Back, or no such account on the
// device, finishes with RESULT_CANCELED. The app manifest must declare this activity.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SignInActivity extends ListActivity
{
    private Account[] accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        accounts = AccountManager.get(this).getAccountsByType(GoogleSignInAccount.ACCOUNT_TYPE);
        if (accounts.length == 0)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++)
        {
            names[i] = accounts[i].name;
        }
        setTitle("Choose an account");
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        String email = accounts[position].name;
        GoogleSignIn.preferences(this).edit().putString(GoogleSignIn.KEY_SIGNED_IN_EMAIL, email).commit();
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email));
        finish();
    }
}
