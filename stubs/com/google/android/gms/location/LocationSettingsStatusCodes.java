// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// Status codes of a failed location-settings check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes
{
    public static final int RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED;

    private LocationSettingsStatusCodes()
    {
    }
}
