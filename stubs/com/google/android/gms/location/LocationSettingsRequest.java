// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// The location requests a settings check is made for (SettingsClient does not look into them).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest
{
    private final List<LocationRequest> locationRequests;

    private LocationSettingsRequest(List<LocationRequest> locationRequests)
    {
        this.locationRequests = Collections.unmodifiableList(locationRequests);
    }

    public static final class Builder
    {
        private final List<LocationRequest> locationRequests = new ArrayList<LocationRequest>();

        public Builder()
        {
        }

        public Builder addLocationRequest(LocationRequest request)
        {
            locationRequests.add(request);
            return this;
        }

        public LocationSettingsRequest build()
        {
            return new LocationSettingsRequest(new ArrayList<LocationRequest>(locationRequests));
        }
    }
}
