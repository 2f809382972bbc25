package com.tool.mimimicphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import com.lafonapps.common.config.AdConfig;
import com.wodemaikef.ci.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

  private DemoActivity startWithMic() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    return Robolectric.buildActivity(DemoActivity.class).setup().get();
  }

  @Test public void appStartsFromManifestAndBuildsTheMainScreen() {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof MyApplication);
    assertSame(app, MyApplication.getAppContext());
    assertEquals("YOUR_ADMOB_BANNER_UNIT_ID", AdConfig.shared.adMobBannerId);

    DemoActivity activity = startWithMic();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_ad).getVisibility());
  }
}
