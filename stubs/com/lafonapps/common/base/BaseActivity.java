// Ad-service stand-in: the maker's ad library is not rebuilt here, and it shows no ads.
package com.lafonapps.common.base;

import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

/**
 * onResume calls getBannerViewContainer, which returns null unless overridden, and discards the
 * result.
 */
public class BaseActivity extends AppCompatActivity {

  /** Where the real library would place its banner; the stand-in leaves it empty. */
  protected ViewGroup getBannerViewContainer() {
    return null;
  }

  @Override protected void onResume() {
    super.onResume();
    // The banner would go here; the stand-in only asks for the container.
    getBannerViewContainer();
  }

  /** Would show an interstitial ad; the stand-in shows nothing. */
  public void showAd() {
  }
}
