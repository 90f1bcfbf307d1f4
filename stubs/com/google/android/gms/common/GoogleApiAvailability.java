package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Play services' GoogleApiAvailability: Play services count as present when the
 * package com.google.android.gms is installed (tests install it through Robolectric's package manager).
 */
public class GoogleApiAvailability
{
    private static final GoogleApiAvailability gInst = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return gInst;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            // Being installed is enough here; Play services also reports outdated or disabled.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
