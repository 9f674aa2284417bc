/*
 * Loads a native banner ad into a given LinearLayout and, if that ad fails, falls back to loading
 * a supplied AdView instead. Both methods build a NativeBannerAd from the same ad unit string and
 * attach a listener. On success the listener clears the layout, gives it the ad background, adds a
 * "Sponsored" label and the rendered 120-height banner, and makes it visible. On error it loads
 * the fallback AdView through InterstitialAds.loadAdView when that view is not null. The two
 * methods differ only in that showNativeBanner also turns on auto-flip in NowPlaying after the
 * banner is shown.
 */
package com.fenbezo.musicplayer.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.android.gms.ads.AdView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.musicplay.NowPlaying;

public class BannerAds {
    /**
     * The listener holds layout and the fallback adView until the load finishes. A null adView
     * means nothing is loaded when the native banner fails.
     */
    public static void showNativeBanner(final LinearLayout layout, final AdView adView) {
        final Context context = layout.getContext();
        final NativeBannerAd nativeBannerAd = new NativeBannerAd(context, context.getString(R.string.fb_native_banner_id));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (adView != null)
                    InterstitialAds.loadAdView(adView);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Inflate Native Banner Ad into Container
                View adView = NativeBannerAdView.render(context, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120);
                adView.setBackgroundColor(context.getResources().getColor(R.color.ads_bg_color));
                layout.setVisibility(View.VISIBLE);
                // Old children are removed first, so repeated loads replace the banner instead of
                // stacking banners in the layout.
                layout.removeAllViews();
                TextView sponsored = new TextView(context);
                sponsored.setPadding(10, 5, 0, 0);
                sponsored.setTextColor(context.getResources().getColor(R.color.black));
                sponsored.setText("Sponsored");
                layout.setBackgroundResource(R.drawable.native_ad_bg);
                layout.addView(sponsored);
                layout.addView(adView);
                // Auto-flip is turned on only once a banner is actually shown, not on error.
                NowPlaying.setAutoFlip(true);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
        AdSettings.addTestDevice("");
        // Load the Ad
        nativeBannerAd.loadAd();
    }

    /**
     * Same flow as showNativeBanner, without the NowPlaying auto-flip.
     */
    public static void showBanner(final LinearLayout layout, final AdView adView) {
        final Context context = layout.getContext();
        final NativeBannerAd nativeBannerAd = new NativeBannerAd(context, context.getString(R.string.fb_native_banner_id));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (adView != null)
                    InterstitialAds.loadAdView(adView);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Inflate Native Banner Ad into Container
                View adView = NativeBannerAdView.render(context, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120);
                adView.setBackgroundColor(context.getResources().getColor(R.color.ads_bg_color));
                layout.setVisibility(View.VISIBLE);
                layout.removeAllViews();
                TextView sponsored = new TextView(context);
                sponsored.setPadding(10, 5, 0, 0);
                sponsored.setTextColor(context.getResources().getColor(R.color.black));
                sponsored.setText("Sponsored");
                layout.setBackgroundResource(R.drawable.native_ad_bg);
                layout.addView(sponsored);
                layout.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
        AdSettings.addTestDevice("");
        // Load the Ad
        nativeBannerAd.loadAd();
    }
}
