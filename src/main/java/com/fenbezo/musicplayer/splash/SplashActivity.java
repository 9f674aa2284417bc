/*
 * Shows a splash layout while an interstitial ad loads, and closes itself on whichever happens
 * first: the ad loading, the ad failing to load, or a six-second timer. delayElapsed is the state
 * shared between the timer and the ad callback, so a load reported after the timer has fired does
 * not show the ad.
 */
package com.fenbezo.musicplayer.splash;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.forgroundConfig.MyApplication;

public class SplashActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;
    private boolean delayElapsed=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //initialize ad
        setupAd();
        startDelayTimer();
    }

    private void setupAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                finish();

                // Shows the ad only while the six-second window is still open.
                if(!delayElapsed){
                    showAd();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                finish();
            }
        });
    }

    private void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            // Records when the ad was shown in whole minutes since the epoch, e.g. 7,260,000 ms
            // becomes 121.
            MyApplication.lastActiveMinute = System.currentTimeMillis()/1000/60;
        }
    }

    private void startDelayTimer(){
        // 6*1000 is a 6000 ms delay; when it runs it marks the window as closed before finishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delayElapsed=true;
                finish();
            }
        }, 6*1000);
    }

    /**
     * Empty override so Back cannot leave the splash early.
     */
    @Override
    public void onBackPressed() {
        // Back is disabled on the splash screen
    }

}
