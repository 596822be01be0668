// Stand-in for the mobile ads SDK's ad request; loads fail unless a test sets testFill.
package com.google.android.gms.ads;

public class AdRequest {

    /** Test switch: when true, ad loads succeed instead of reporting no fill. */
    public static boolean testFill = false;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
