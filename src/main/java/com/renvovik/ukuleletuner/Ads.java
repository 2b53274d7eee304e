/*
 * Shows an IronSource banner ad inside a layout container passed in by the caller. The constructor
 * initializes the SDK for banners, creates the banner, adds it to the container, attaches the
 * listener and starts loading. The listener makes the banner visible once an ad arrives, and
 * destroy releases it.
 */
package com.renvovik.ukuleletuner;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

public class Ads {

    /*****************************************************    IRON SOURCE ADS  ***************************************************/
    Activity currentActivity = null;
    final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    IronSourceBannerLayout banner;
    private boolean activityVisible = true;

    final ISBannerSize BANNER_SIZE = ISBannerSize.BANNER;

    /**
     * The order matters: the SDK is initialized before createBanner, and the listener is attached
     * before loadBanner so the load callback is not missed.
     */
    public Ads(Activity currentActivity, FrameLayout adContainer) {

        this.currentActivity = currentActivity;

        IronSource.init(currentActivity, APP_KEY, IronSource.AD_UNIT.BANNER);
        banner = IronSource.createBanner(this.currentActivity, BANNER_SIZE);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Index 0 makes the banner the container's first child, so in a FrameLayout it is drawn
        // beneath any views already there.
        adContainer.addView(banner, 0, layoutParams);

        banner.setBannerListener(bannerListener);

        IronSource.loadBanner(banner);
    }

    public void destroy(){
        IronSource.destroyBanner(banner);
    }

    public void setActivityVisible(boolean visible){
        this.activityVisible = visible;
    }

    BannerListener bannerListener = new BannerListener() {
        @Override
        public void onBannerAdLoaded() {
            // This is the only place in this class that changes the banner's visibility, so it
            // appears only after an ad has loaded.
            banner.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBannerAdLoadFailed(IronSourceError error) {
        }

        @Override
        public void onBannerAdClicked() {
        }

        @Override
        public void onBannerAdScreenPresented() {
        }

        @Override
        public void onBannerAdScreenDismissed() {
        }

        @Override
        public void onBannerAdLeftApplication()  {
        }
    };
    /*****************************************************************************************************************************/

}
