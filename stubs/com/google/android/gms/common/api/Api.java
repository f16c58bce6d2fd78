// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// Names an API a GoogleApiClient is built with (here only LocationServices.API).
package com.google.android.gms.common.api;

public final class Api
{
    private final String name;

    public Api(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
