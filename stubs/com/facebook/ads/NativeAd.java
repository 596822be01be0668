// Stand-in for the audience network SDK's native ad: placeholder texts; loads fail (no network)
// unless FacebookSdk.testFill is set.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.FacebookSdk;

import java.util.List;

public class NativeAd implements Ad {

    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    /**
     * Every getter returns a fixed string, even before a load, where the real SDK returns the
     * loaded ad's texts.
     */
    public String getAdvertiserName() {
        return "Advertiser";
    }

    public String getAdSocialContext() {
        return "Sponsored content";
    }

    public String getAdBodyText() {
        return "Ad text";
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public boolean hasCallToAction() {
        return true;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    /**
     * There is no network request: the answer is posted to the main looper and is chosen by
     * testFill at call time.
     */
    public void loadAd(LoadConfig config) {
        listener = config.listener;
        final boolean fill = FacebookSdk.testFill;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener == null) {
                    return; // destroyed before the answer came
                }
                if (fill) {
                    listener.onAdLoaded(this);
                } else {
                    listener.onError(this, new AdError(1001, "No fill"));
                }
            });
        }
    }

    public void destroy() {
        listener = null;
    }

    public void registerViewForInteraction(View adView, MediaView mediaView, MediaView iconView,
                                           List<View> clickableViews) {
        for (View view : clickableViews) {
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(this);
                }
            });
        }
    }

    public static class LoadConfigBuilder {
        private NativeAdListener listener;

        public LoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }

    public static class LoadConfig {
        private final NativeAdListener listener;

        private LoadConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }
}
