// Ad-service stand-in: the maker's ad library is not rebuilt here. It only holds the ids that
// MyApplication sets; no ads are loaded or shown.
package com.lafonapps.common.config;

/**
 * One shared instance holds plain public id fields that nothing here checks or reads.
 */
public class AdConfig {
  public static final AdConfig shared = new AdConfig();

  public String adMobAppId;
  public String adMobBannerId;
  public String adMobInterstitialId;
  public String adMobNativeId;
  public String adMobVideoId;
  public String adMobSplashId;
  public String adMobRewardedId;
  public String miAppId;
  public String miAppKey;
  public String miBannerId;
  public String miInterstitialId;
  public String miNativeId;
  public String miSplashId;
  public String miRewardedId;
  public String[] testDevices;
}
