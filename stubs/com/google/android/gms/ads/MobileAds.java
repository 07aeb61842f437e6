// Stand-in for Google Mobile Ads (not served by the registry): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
