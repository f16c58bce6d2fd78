// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// What a sign-in asks for. The stand-in's picker only hands back the account the user picks; the requested
// scopes, email and ID-token client id are kept here as asked, but nothing on the device checks them.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Collections.<Scope>emptySet(), false, null);

    private final Set<Scope> scopes;

    private final boolean emailRequested;

    private final String serverClientId;

    private GoogleSignInOptions(Set<Scope> scopes, boolean emailRequested, String serverClientId)
    {
        this.scopes = Collections.unmodifiableSet(new HashSet<Scope>(scopes));
        this.emailRequested = emailRequested;
        this.serverClientId = serverClientId;
    }

    public static final class Builder
    {
        private final Set<Scope> scopes;

        private boolean emailRequested;

        private String serverClientId;

        public Builder(GoogleSignInOptions options)
        {
            scopes = new HashSet<Scope>(options.scopes);
            emailRequested = options.emailRequested;
            serverClientId = options.serverClientId;
        }

        public Builder requestEmail()
        {
            emailRequested = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId)
        {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes)
        {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(scopes, emailRequested, serverClientId);
        }
    }
}
