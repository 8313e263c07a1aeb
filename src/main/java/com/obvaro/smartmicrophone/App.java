/*
 * Counts app launches in the default shared preferences when the process starts and marks whether
 * the rate prompt should be offered, then sets up and loads banner ads on request. Activities call
 * initAds the first time and loadAd after that, and the static consentGiven flag, set by the
 * initialization callback, tells them which one to call.
 */
package com.obvaro.smartmicrophone;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.ads.AdSettings;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class App extends Application {

    /**
     * Read by the activity when it builds its options menu. It is true on every launch until the
     * "rated" preference has been stored.
     */
    boolean ratePrompt = false;
    static boolean nonPersonalizedAds = true, consentGiven;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        try {
            // A missing count reads as 0, so the first launch stores 1.
            long launchCount = prefs.getLong("launchCount", 0) + 1;
            long firstLaunch = prefs.getLong("firstLaunch", 0);
            boolean rated = prefs.getBoolean("rated", false);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("launchCount", launchCount);

            // The timestamp is written only once, while none has been stored yet.
            if (firstLaunch == 0) {
                editor.putLong("firstLaunch", System.currentTimeMillis());
            }

            editor.commit();

            if (!rated) {
                ratePrompt = true;
            }
        } catch (Exception ex) {
        }
    }

    public static void initAds(Activity activity, final AdView adView) {
        nonPersonalizedAds = ConsentInformation.getInstance(activity).h();

        AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);

        // The ad is loaded from the callback, so the first ad request is made only after the SDK
        // has finished initializing.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // The flag is static, so later resumes skip initialization and call loadAd
                // directly.
                consentGiven = true;

                App.loadAd(adView);
            }
        });
    }

    public static void loadAd(AdView adView) {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // request non-personalized ads
        if (nonPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequestBuilder = adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        adView.loadAd(adRequestBuilder.build());
    }
}
