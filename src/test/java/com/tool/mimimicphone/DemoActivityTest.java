/*
 * Drives DemoActivity, the main screen, under Robolectric: start-up through the manifest's
 * application class, the microphone and location requests, and the mic-to-speaker loop behind the
 * custom switch. It also covers the volume bar, the waveform view fed by a Visualizer, and the
 * Bluetooth switch with its hand-off to BluetoothActivity. The feedback, rate and ad buttons and
 * the back-key flow are checked as well. Permissions are granted through grant before the activity
 * is built, since the activity decides during setup what to request. Audio effects appear without
 * the main looper idling, so audio tests poll with waitUntil; dialogs and toasts are checked after
 * the looper runs.
 */
package com.tool.mimimicphone;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import ak.sh.ay.musicwave.MusicWave;

import com.lafonapps.common.config.AdConfig;
import com.wodemaikef.ci.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * BLUETOOTH and BLUETOOTH_ADMIN are always granted; only the runtime permissions passed in vary
   * per test.
   */
  private void grant(String... permissions) {
    // install-time permissions, as a device grants them
    shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN);
    shadowOf(app).grantPermissions(permissions);
  }

  /**
   * Whatever is not granted here is requested by the activity during setup.
   */
  private ActivityController<DemoActivity> start(String... granted) {
    grant(granted);
    return Robolectric.buildActivity(DemoActivity.class).setup();
  }

  /**
   * Polls every 5 ms for up to 5 s of wall-clock time and fails with "timed out" past the
   * deadline; it never idles the main looper, so only work done on other threads can make the
   * condition true.
   */
  private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  /**
   * Builds an event at (x, 1) with zero down and event times; a DOWN then UP at the same x acts as
   * a tap on the switch or a press-and-release on the seek bar.
   */
  private static void touch(View view, int action, float x) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
  }

  /**
   * Registers a store activity for a market details URI; until this runs, the rate button finds no
   * store and starts nothing.
   */
  private void addMarketApp() {
    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new ActivityInfo();
    store.activityInfo.packageName = "store.example";
    store.activityInfo.name = "store.example.Details";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent().setData(Uri.parse("market://details?id=android.browser")), store);
  }

  /**
   * The application is the manifest's MyApplication, which also publishes itself as the app
   * context, and the ad config carries the banner id placeholder.
   */
  @Test public void appStartsFromManifestAndBuildsTheMainScreen() {
    assertTrue(app instanceof MyApplication);
    assertSame(app, MyApplication.getAppContext());
    assertEquals("YOUR_ADMOB_BANNER_UNIT_ID", AdConfig.shared.adMobBannerId);

    DemoActivity activity = start(RECORD_AUDIO).get();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_ad).getVisibility());
  }

  /**
   * With nothing granted, microphone and location are requested together under code 2001.
   */
  @Test public void permissionResultsBuildTheScreenOrExplain() {
    DemoActivity activity = start().get();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(2001, request.requestCode);
    assertArrayEquals(new String[] {RECORD_AUDIO, ACCESS_FINE_LOCATION}, request.requestedPermissions);

    // microphone granted, location denied: the screen is built and a toast explains
    activity.onRequestPermissionsResult(2001, request.requestedPermissions,
        new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
    // The screen is built on the microphone alone; a location denial only adds the
    // cannot_use_bluetooth toast.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_ad).getVisibility());
    assertEquals(activity.getString(R.string.cannot_use_bluetooth), ShadowToast.getTextOfLatestToast());

    // with location already granted only the microphone is asked for
    activity = start(ACCESS_FINE_LOCATION).get();
    request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {RECORD_AUDIO}, request.requestedPermissions);
  }

  @Test public void micDeniedShowsFailureDialogWhoseOkFinishes() {
    DemoActivity activity = start().get();
    // Setup toasts are cleared, so a zero count shows the denial itself shows none.
    ShadowToast.reset();
    activity.onRequestPermissionsResult(2001, new String[] {RECORD_AUDIO, ACCESS_FINE_LOCATION},
        new int[] {PERMISSION_DENIED, PERMISSION_DENIED});

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.app_cannot_run_without_mic_permission),
        shadowOf(dialog).getMessage().toString());
    assertEquals(0, ShadowToast.shownToastCount());
    assertFalse(activity.isFinishing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idles the looper so work posted by the click runs before isFinishing is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  /**
   * A fake AudioRecord source copies the head of recorded into each read, and a track listener
   * keeps the last buffer written. Equal arrays therefore show the loop plays exactly what it
   * read, in 320-byte buffers.
   */
  @Test public void switchTapLoopsMicToSpeakerUntilTappedAgain() throws Exception {
    // Holds bytes 0, 1, …, 255, 0, …, 63, since the byte cast wraps at 256, so any shift or
    // truncation of the buffer would show.
    final byte[] recorded = new byte[320];
    for (int i = 0; i < recorded.length; i++) {
      recorded[i] = (byte) i;
    }
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        System.arraycopy(recorded, 0, data, offset, size);
        return size;
      }
    });
    AtomicReference<byte[]> played = new AtomicReference<>();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.set(data));
    ActivityController<DemoActivity> controller = start(RECORD_AUDIO);
    DemoActivity activity = controller.get();
    CustomSwitch micSwitch = activity.findViewById(R.id.switch1);

    // A DOWN/UP pair at x = 10 taps the switch on; playback starts off the main thread, so played
    // is polled rather than read at once.
    touch(micSwitch, MotionEvent.ACTION_DOWN, 10);
    touch(micSwitch, MotionEvent.ACTION_UP, 10);
    waitUntil(() -> played.get() != null);
    assertArrayEquals(recorded, played.get());
    waitUntil(micSwitch::getStatus);

    // a pause stops the running loop and a resume starts it again
    controller.pause();
    // pause must stop the track; played is cleared so that the next non-null value proves resume
    // restarted playback.
    waitUntil(() -> activity.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
    played.set(null);
    controller.resume();
    waitUntil(() -> played.get() != null);

    // A second tap stops the track and clears the activity's looping flag.
    touch(micSwitch, MotionEvent.ACTION_DOWN, 10);
    touch(micSwitch, MotionEvent.ACTION_UP, 10);
    waitUntil(() -> activity.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
    assertFalse(activity.looping);
  }

  @Test public void releasingVolumeBarSetsTrackVolume() {
    DemoActivity activity = start(RECORD_AUDIO).get();
    SeekBar volume = activity.findViewById(R.id.skbVolume);
    // The track's gain is read from its private volume fields by reflection; it starts at 0.5.
    assertEquals(0.5f, (float) ReflectionHelpers.getField(activity.audioTrack, "mLeftVolume"), 0f);

    // Touching at 80% of the bar's width should give progress above 50; gain is progress / 100 on
    // both channels, so progress 80 would give 0.8.
    float x = volume.getWidth() * 0.8f;
    touch(volume, MotionEvent.ACTION_DOWN, x);
    touch(volume, MotionEvent.ACTION_UP, x);
    assertTrue(volume.getProgress() > 50);
    float gain = volume.getProgress() / 100f;
    assertEquals(gain, (float) ReflectionHelpers.getField(activity.audioTrack, "mLeftVolume"), 0f);
    assertEquals(gain, (float) ReflectionHelpers.getField(activity.audioTrack, "mRightVolume"), 0f);
  }

  /**
   * The activity's Visualizer is fed a capture whose first sample is 128 and the rest 255, then
   * fires one data capture into the wave view.
   */
  @Test public void waveformCaptureIsDrawnByTheWaveView() {
    DemoActivity activity = start(RECORD_AUDIO).get();
    Visualizer visualizer = ReflectionHelpers.getField(activity, "visualizer");
    ShadowVisualizer shadowVisualizer = shadowOf(visualizer);
    shadowVisualizer.setSource(new ShadowVisualizer.VisualizerSource() {
      @Override public int getWaveForm(byte[] waveform) {
        Arrays.fill(waveform, (byte) 255);
        waveform[0] = (byte) 128;
        return Visualizer.SUCCESS;
      }
    });
    shadowVisualizer.triggerDataCapture();

    MusicWave waveView = activity.findViewById(R.id.waveView);
    Canvas canvas = new Canvas();
    waveView.draw(canvas);
    // One line joins each neighbouring pair of samples, so n samples give n − 1 lines; a height of
    // 256 puts 128 at y 128 and 255 at y 1, hence a first line rising from the middle.
    assertEquals(visualizer.getCaptureSize() - 1, shadowOf(canvas).getLinePaintHistoryCount());
    float middle = waveView.getHeight() / 2f;
    assertEquals(middle, shadowOf(canvas).getDrawnLine(0).startY, 0.01f);
    assertTrue(shadowOf(canvas).getDrawnLine(0).stopY < middle);
  }

  @Test public void bluetoothSwitchWithoutAdapterToastsAndTurnsOff() {
    // With Bluetooth unsupported, the default adapter is null, so turning the switch on is undone
    // at once with the device_not_support_bluetooth toast.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    DemoActivity activity = start(RECORD_AUDIO).get();
    Switch bluetoothSwitch = activity.findViewById(R.id.bluetooth_switch);
    bluetoothSwitch.setChecked(true);
    assertFalse(bluetoothSwitch.isChecked());
    assertEquals(activity.getString(R.string.device_not_support_bluetooth),
        ShadowToast.getTextOfLatestToast());
  }

  /**
   * With only the microphone granted, turning the switch on asks for location under 2002. A grant
   * opens BluetoothActivity; a denial opens the system Bluetooth settings. Both branches are
   * answered on one activity.
   */
  @Test public void bluetoothSwitchAsksLocationThenOpensListOrSettings() {
    DemoActivity activity = start(RECORD_AUDIO).get();
    ((Switch) activity.findViewById(R.id.bluetooth_switch)).setChecked(true);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(2002, request.requestCode);
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);

    activity.onRequestPermissionsResult(2002, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
    assertEquals(BluetoothActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    activity.onRequestPermissionsResult(2002, request.requestedPermissions, new int[] {PERMISSION_DENIED});
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  /**
   * With location granted and the adapter enabled, the switch starts BluetoothActivity for result
   * with code 1002. That list is closed at once with nothing connected, and its result turns the
   * switch off and disables the adapter.
   */
  @Test public void bluetoothSwitchTurnsOffWhenListReturnsNoConnectedDevice() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    DemoActivity activity = start(RECORD_AUDIO, ACCESS_FINE_LOCATION).get();
    Switch bluetoothSwitch = activity.findViewById(R.id.bluetooth_switch);
    bluetoothSwitch.setChecked(true);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1002, started.requestCode);

    BluetoothActivity list = Robolectric.buildActivity(BluetoothActivity.class, started.intent).setup().get();
    list.findViewById(R.id.bluetooth_back).performClick();
    shadowOf(activity).receiveResult(started.intent, shadowOf(list).getResultCode(),
        shadowOf(list).getResultIntent());
    assertFalse(bluetoothSwitch.isChecked());
    assertFalse(adapter.isEnabled());
  }

  /**
   * The feedback button wraps a mail intent in a chooser. Its subject joins the feedback label,
   * the app name, a version in parentheses, and the running device's model, release and SDK level.
   */
  @Test public void feedbackButtonOpensMailChooser() {
    DemoActivity activity = start(RECORD_AUDIO).get();
    activity.findViewById(R.id.settingBtn).performClick();

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals(activity.getString(R.string.setting_group_zero_child_zero) + " - "
            + activity.getString(R.string.app_name) + "(1.0)(" + Build.MODEL + ", "
            + Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT + ")",
        mail.getStringExtra(Intent.EXTRA_SUBJECT));
  }

  /**
   * Without a store nothing starts; once addMarketApp has run, the click opens the market details
   * page for the app's own package.
   */
  @Test public void rateButtonOpensStorePageOnlyWhenAStoreIsThere() {
    DemoActivity activity = start(RECORD_AUDIO).get();
    activity.findViewById(R.id.setting_score).performClick();
    assertNull(shadowOf(app).getNextStartedActivity());

    addMarketApp();
    activity.findViewById(R.id.setting_score).performClick();
    Intent market = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=com.wodemaikef.ci", market.getDataString());
  }

  /**
   * The first back press shows the rating dialog, whose positive button opens the store page.
   * After that, a press shows the exit toast and a second press within two seconds finishes.
   * Idling 2000 ms lets the window lapse, so the next press only shows the toast again and the one
   * after it finishes.
   */
  @Test public void backShowsRateDialogThenExitsOnSecondPressWithinTwoSeconds() {
    addMarketApp();
    DemoActivity activity = start(RECORD_AUDIO).get();
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    // true means the key was consumed, so the default back handling does not finish the activity.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.score_app), shadowOf(rate).getMessage().toString());
    rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("market://details?id=com.wodemaikef.ci",
        shadowOf(app).getNextStartedActivity().getDataString());

    activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertEquals(activity.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertFalse(activity.isFinishing());
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertTrue(activity.isFinishing());
  }

  /** Stands in for the ad library's showAd, to see that the ad button reaches it. */
  public static class AdSpyActivity extends DemoActivity {
    /**
     * Counts calls reaching the overridden showAd.
     */
    int adsShown;

    @Override public void showAd() {
      adsShown++;
    }
  }

  /**
   * One click on the ad button calls showAd once, and getBannerViewContainer hands out the very
   * view with id banner_view_container.
   */
  @Test public void adButtonShowsAdAndBannerContainerIsHandedOn() {
    grant(RECORD_AUDIO);
    AdSpyActivity activity = Robolectric.buildActivity(AdSpyActivity.class).setup().get();
    activity.findViewById(R.id.setting_ad).performClick();
    assertEquals(1, activity.adsShown);
    assertSame(activity.findViewById(R.id.banner_view_container), activity.getBannerViewContainer());
  }
}
