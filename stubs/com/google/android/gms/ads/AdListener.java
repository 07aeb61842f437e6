// Stand-in for Google Mobile Ads (not served by the registry): only the members this app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
