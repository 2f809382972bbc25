/*
 * Keeps a static Context for code that has none of its own, such as DeviceListAdapter reading
 * string resources. It also fills the shared AdConfig with ad unit ids and test device ids before
 * starting CommonLib.
 */
package com.tool.mimimicphone;

import android.app.Application;
import android.content.Context;

import com.lafonapps.common.CommonLib;
import com.lafonapps.common.config.AdConfig;

public class MyApplication extends Application {
  private static Context appContext;

  /**
   * Assigned in the constructor, before onCreate, so getAppContext returns non-null as soon as the
   * application object exists.
   */
  public MyApplication() {
    appContext = this;
  }

  public static Context getAppContext() {
    return appContext;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Every AdConfig field is assigned before CommonLib.init at the end of onCreate.
    AdConfig.shared.adMobAppId = "YOUR_ADMOB_APP_ID";
    AdConfig.shared.adMobBannerId = "YOUR_ADMOB_BANNER_UNIT_ID";
    AdConfig.shared.adMobInterstitialId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    AdConfig.shared.adMobNativeId = "";
    AdConfig.shared.adMobVideoId = "";
    AdConfig.shared.adMobSplashId = "YOUR_ADMOB_SPLASH_UNIT_ID";
    AdConfig.shared.adMobRewardedId = "YOUR_ADMOB_REWARDED_UNIT_ID";
    AdConfig.shared.miAppId = "YOUR_MI_APP_ID";
    AdConfig.shared.miAppKey = "YOUR_MI_APP_KEY";
    AdConfig.shared.miBannerId = "YOUR_MI_BANNER_ID";
    AdConfig.shared.miInterstitialId = "YOUR_MI_INTERSTITIAL_ID";

    AdConfig.shared.miNativeId = "";
    AdConfig.shared.miSplashId = "YOUR_MI_SPLASH_ID";
    AdConfig.shared.miRewardedId = "YOUR_MI_REWARDED_ID";

    AdConfig.shared.testDevices = new String[]{
        "YOUR_TEST_DEVICE_ID_1",
        "YOUR_TEST_DEVICE_ID_2", "YOUR_TEST_DEVICE_ID_3",
        "YOUR_TEST_DEVICE_ID_4", "YOUR_TEST_DEVICE_ID_5"
    };

    CommonLib.init(this);
  }

  @Override public void onLowMemory() {
    super.onLowMemory();

    appContext = getApplicationContext();
  }
}
