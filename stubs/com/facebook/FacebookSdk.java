// Stand-in for the audience network SDK's entry point: nothing to initialise; holds the test switch.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /** Test switch: when true, ad loads succeed instead of reporting no fill. */
    public static boolean testFill = false;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
