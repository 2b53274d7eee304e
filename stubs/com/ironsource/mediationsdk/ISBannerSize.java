// Stand-in for the ad SDK's banner size, which no registry serves.
package com.ironsource.mediationsdk;

public class ISBannerSize {

    public static final ISBannerSize BANNER = new ISBannerSize();
}
