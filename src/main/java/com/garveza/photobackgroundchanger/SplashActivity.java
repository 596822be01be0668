/*
 * Shows a splash screen that sends the user on to LandingActivity after a fixed 5-second delay,
 * possibly showing an ad first. onCreate starts a Remote Config fetch that copies every ad unit id
 * and the check_ads flag into SharedPreferences. It also starts loading an interstitial using the
 * id already stored there, so each launch works with values saved by an earlier fetch. When the
 * delay ends, the network state and the stored flag decide the exit. The exit is either straight
 * to landing, an interstitial shown as landing opens, or a native ad that stays until the user
 * skips it or it fails to load.
 */
package com.garveza.photobackgroundchanger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created on the main thread along with the activity, so the delayed hand-off runs on the UI
     * thread; onDestroy clears every message queued on it.
     */
    private final Handler handler = new Handler();

    /**
     * Read once in onCreate from preferences, before the fetch started there has finished; with
     * nothing stored yet it is false.
     */
    private boolean checkAds;

    /**
     * The "gameSetting" preferences hold the ad unit ids and check_ads; the fetch listener writes
     * them and the ad loaders read them.
     */
    private SharedPreferences prefs;

    /**
     * Assigned in loadNativeAd; onAdLoaded compares the loaded ad against this reference, and
     * onDestroy destroys it when set.
     */
    private NativeAd nativeAd;
    private NativeAdLayout nativeAdContainer;
    private View nativeAdView;

    /**
     * Kept as a field so the asynchronous completion listener can read the fetched values through
     * it.
     */
    private FirebaseRemoteConfig remoteConfig;
    //Admob
    private InterstitialAd interstitialAd;

    /**
     * getActiveNetworkInfo returns null when there is no active network, so the dereference
     * throws; the catch turns that and any other failure into false.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fallback used only when no interstitial is ready and check_ads is false: it fills
     * native_ad_container with an ad whose placement id comes from the stored
     * fullscreen_splash_fan value.
     */
    private void loadNativeAd() {
        nativeAd = new NativeAd(this, prefs.getString("fullscreen_splash_fan", ""));
        nativeAdContainer = findViewById(R.id.native_ad_container);
        // Inflated with attachToRoot false and added by hand just below, after the container is
        // emptied.
        nativeAdView = LayoutInflater.from(this).inflate(R.layout.view_native_ads, nativeAdContainer, false);

        // Clearing first means the container never holds more than this one ad view.
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(nativeAdView);

        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // A failed load leaves nothing to show and no skip button wired up, so it goes
                // straight on to landing.
                goToLanding();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores a callback for any ad object other than the one currently held, so a
                // stale load cannot fill the views.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }

                nativeAdContainer.setVisibility(View.VISIBLE);

                MediaView nativeAdIcon = nativeAdView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = nativeAdView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = nativeAdView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
                Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_shining_cta);
                TextView sponsoredLabel = nativeAdView.findViewById(R.id.native_ad_sponsored_label);

                nativeAdTitle.setText(nativeAd.getAdvertiserName());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdBody.setText(nativeAd.getAdBodyText());
                // INVISIBLE rather than GONE keeps the button's space in the layout when the ad
                // has no call to action.
                nativeAdCallToAction.setVisibility(
                        nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                // The ad-choices control goes into its own container, emptied first and inserted
                // at index 0, so a repeat load does not add a second control.
                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                AdOptionsView adOptionsView = new AdOptionsView(SplashActivity.this, nativeAd, nativeAdContainer);
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adOptionsView, 0);

                // Only the call-to-action button is registered as clickable; the rest of the ad
                // view is not in this list.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdCallToAction);

                nativeAd.registerViewForInteraction(nativeAdView, nativeAdMedia, nativeAdIcon, clickableViews);

                // The skip button is wired only once an ad has loaded, so before that the splash
                // leaves only through onError.
                Button skipAd = findViewById(R.id.skip_ad);
                skipAd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToLanding();
                    }
                });
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());
    }

    /**
     * Used when check_ads is true. With no loaded interstitial it just goes to landing; otherwise
     * landing is started and this activity finished before show is called.
     */
    private void showInterstitialAndLeave() {
        goToLanding();
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    /**
     * Same order as showInterstitialAndLeave when an interstitial is ready; otherwise the splash
     * stays open and loads a native ad instead.
     */
    private void showInterstitialOrLoadNative() {
        if (interstitialAd != null) {
            goToLanding();
            interstitialAd.show(this);
        } else {
            loadNativeAd();
        }
    }

    /**
     * Finishing removes the splash from the back stack, so Back on the landing screen does not
     * return here.
     */
    private void goToLanding() {
        Intent myIntent = new Intent(SplashActivity.this, LandingActivity.class);
        SplashActivity.this.startActivity(myIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.getInstance().setEnabled(true);
        setContentView(R.layout.activity_splash);

        FacebookSdk.sdkInitialize(getApplicationContext());
        // The editor is taken out here and captured by the completion listener, which writes to it
        // later.
        prefs = getSharedPreferences("gameSetting", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Get Remote Config instance.
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // With a one-hour minimum interval, values fetched less than an hour ago are reused
        // instead of being fetched again.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // The listener runs on completion whether or not the fetch succeeded; it copies whatever
        // values Remote Config holds at that point.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(SplashActivity.this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        String fullscreenSplashFan = remoteConfig.getString("fullscreen_splash_fan");
                        String fullscreenSplashAdmob = remoteConfig.getString("fullscreen_splash_admob");
                        String fullscreenLandingFan = remoteConfig.getString("fullscreen_landing_fan");
                        String fullscreenLandingAdmob = remoteConfig.getString("fullscreen_landing_admob");
                        String bannerMainFan = remoteConfig.getString("banner_main_fan");
                        String bannerMainAdmob = remoteConfig.getString("banner_main_admob");
                        String nativeLandingFan = remoteConfig.getString("native_landing_fan");
                        String nativeLandingAdmob = remoteConfig.getString("native_landing_admob");
                        String bannerCropFan = remoteConfig.getString("banner_crop_fan");
                        String bannerCropAdmob = remoteConfig.getString("banner_crop_admob");
                        String nativeShareFan = remoteConfig.getString("native_share_fan");
                        String nativeShareAdmob = remoteConfig.getString("native_share_admob");
                        String nativeQuitFan = remoteConfig.getString("native_quit_fan");
                        String nativeQuitAdmob = remoteConfig.getString("native_quit_admob");
                        String fullscreenShareFan = remoteConfig.getString("fullscreen_share_fan");
                        String fullscreenShareAdmob = remoteConfig.getString("fullscreen_share_admob");
                        boolean isCheckAds = remoteConfig.getBoolean("check_ads");

                        editor.putString("fullscreen_splash_fan", fullscreenSplashFan);
                        editor.putString("fullscreen_splash_admob", fullscreenSplashAdmob);
                        editor.putString("fullscreen_landing_fan", fullscreenLandingFan);
                        editor.putString("fullscreen_landing_admob", fullscreenLandingAdmob);
                        editor.putString("banner_main_fan", bannerMainFan);
                        editor.putString("banner_main_admob", bannerMainAdmob);
                        editor.putString("native_landing_fan", nativeLandingFan);
                        editor.putString("native_landing_admob", nativeLandingAdmob);
                        editor.putString("native_share_fan", nativeShareFan);
                        editor.putString("native_share_admob", nativeShareAdmob);
                        editor.putString("banner_crop_fan", bannerCropFan);
                        editor.putString("banner_crop_admob", bannerCropAdmob);
                        editor.putString("fullscreen_share_fan", fullscreenShareFan);
                        editor.putString("fullscreen_share_admob", fullscreenShareAdmob);
                        editor.putString("native_quit_fan", nativeQuitFan);
                        editor.putString("native_quit_admob", nativeQuitAdmob);
                        editor.putBoolean("check_ads", isCheckAds);
                        // apply writes asynchronously. Because this runs after the reads below,
                        // the new values serve the next launch, not this one.
                        editor.apply();
                    }
                });

        // Taken from preferences saved by an earlier launch's fetch, not from the fetch started
        // above.
        checkAds = prefs.getBoolean("check_ads", false);

        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id is the one stored by an earlier fetch; with nothing stored, the empty
        // default is passed.
        InterstitialAd.load(
                this,
                prefs.getString("fullscreen_splash_admob", ""),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // Stored only on load, so the 5-second task finds it set only if loading
                        // finished within that delay.
                        interstitialAd = ad;
                        ad.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Cleared on dismissal and on a failed show, so the same
                                        // interstitial is never shown twice.
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {}
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load leaves the field null, so the delayed task falls back to
                        // landing or to the native ad.
                        interstitialAd = null;
                    }
                });

        // Both branches wait 5000 ms and go straight to landing when offline. They differ only
        // when online: true never shows a native ad, false falls back to one.
        if (checkAds) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(isNetworkConnected()) {
                        showInterstitialAndLeave();
                    } else {
                        goToLanding();
                    }
                }
            }, 5000L);
        } else {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(isNetworkConnected()) {
                        showInterstitialOrLoadNative();
                    } else {
                        goToLanding();
                    }
                }
            }, 5000L);
        }
    }

    /**
     * Leaving the splash early, e.g. with Back, drops the pending hand-off and the native ad, so
     * neither reaches a finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }
}
