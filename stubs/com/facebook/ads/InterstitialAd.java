// Stand-in for the audience network SDK's interstitial: loaded only when FacebookSdk.testFill is
// set; show() reports whether there was an ad to show.
package com.facebook.ads;

import android.content.Context;

import com.facebook.FacebookSdk;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
        loaded = FacebookSdk.testFill;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        return loaded;
    }
}
