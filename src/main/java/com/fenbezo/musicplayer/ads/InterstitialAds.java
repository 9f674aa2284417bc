/*
 * Puts a full-screen interstitial ad in front of every other screen change and loads AdView
 * banners. All state is static and shared. openWithInterstitial stores the pending Intent or
 * Fragment, showPendingAd decides whether to show the loaded ad or start the Intent at once, and
 * the ad's onAdClosed listener starts the Intent after an ad is dismissed. Every show attempt and
 * every close ends with loadInterstitial, which keeps an ad loaded or loading for the next call.
 */
package com.fenbezo.musicplayer.ads;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.fenbezo.musicplayer.R;

public class InterstitialAds {
    /**
     * Flipped only when an ad is loaded; true means the current call shows the ad.
     */
    public static boolean alternate;
    private static String keyword = "";

    private static InterstitialAd interstitial;

    /**
     * Cleared once started, either directly in showPendingAd or in onAdClosed after an ad, so a
     * stored Intent is started at most once.
     */
    private static Intent pendingIntent;
    private static Fragment pendingFragment;

    /**
     * Example with an ad loaded each time and alternate false: the first call flips it to true and
     * shows the ad, and the second flips it to false and starts the Intent at once. With no ad
     * loaded the flag keeps its value and the Intent starts immediately either way.
     */
    private static void showPendingAd(Context context) {
        // A loaded ad flips the flag, so it is shown only on every other call
        if (interstitial != null) {
            if (interstitial.isLoaded()) {
                if (alternate) {
                    alternate = false;
                } else {
                    alternate = true;
                }
            }
        }
        if (alternate) {
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            } else {
                if (pendingIntent != null) {
                    context.startActivity(pendingIntent);
                    pendingIntent = null;
                } else if (pendingFragment != null) {
                    pendingFragment = null;
                }
            }
        } else {
            if (pendingIntent != null) {
                context.startActivity(pendingIntent);
                pendingIntent = null;
            } else if (pendingFragment != null) {
                pendingFragment = null;
            }
        }
        // Reloading here means a shown or missing ad is replaced for the next call.
        loadInterstitial(context);
    }

    /**
     * Setting both fields replaces anything still pending from an earlier call, e.g. when a
     * previous ad was never closed.
     */
    public static void openWithInterstitial(final Context context, Intent intent, Fragment fragment) {
        pendingIntent = intent;
        pendingFragment = fragment;
        showPendingAd(context);
    }

    /**
     * An ad that is loaded or still loading is kept. Otherwise, including the first call when
     * interstitial is null, a new ad object replaces it and starts loading. The listener uses the
     * context of the call that created the ad for startActivity when the ad closes.
     */
    public static void loadInterstitial(final Context context) {
        if (interstitial != null) {
            if (!interstitial.isLoaded() && !interstitial.isLoading()) {
                interstitial = new InterstitialAd(context);
                interstitial.setAdUnitId(context.getResources().getString(R.string.interstitial_full_screen));
                interstitial.loadAd(new AdRequest.Builder().addKeyword(keyword).build());
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();

                    }

                    @Override
                    public void onAdClosed() {
                        // Starting the pending Intent on close is what finishes
                        // openWithInterstitial when an ad was shown.
                        if (pendingIntent != null) {
                            context.startActivity(pendingIntent);
                            pendingIntent = null;
                        } else if (pendingFragment != null) {
                            pendingFragment = null;
                        }
                        loadInterstitial(context);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();

                    }
                });
            }
        } else {
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(context.getResources().getString(R.string.interstitial_full_screen));
            interstitial.loadAd(new AdRequest.Builder().addKeyword(keyword).build());
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                }

                @Override
                public void onAdClosed() {
                    if (pendingIntent != null) {
                        context.startActivity(pendingIntent);
                        pendingIntent = null;
                    } else if (pendingFragment != null) {
                        pendingFragment = null;
                    }
                    loadInterstitial(context);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
            });
        }
    }

    /**
     * Requests an ad for the given banner view and makes the view visible once the ad loads. On
     * failure its visibility is left unchanged.
     */
    public static void loadAdView(final AdView adView) {
        AdRequest adRequest = new AdRequest.Builder()
                .addKeyword(keyword)
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }
}
