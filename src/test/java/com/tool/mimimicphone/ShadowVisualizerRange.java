/*
 * Gives Visualizer's static capture-size range and maximum capture rate fixed values, so activity
 * code that sizes or paces its capture from them gets usable numbers.
 */
package com.tool.mimimicphone;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/** Answers the two static queries that a device answers and Robolectric leaves at null and 0. */
@Implements(Visualizer.class)
public class ShadowVisualizerRange extends ShadowVisualizer {

  @Implementation protected static int[] getCaptureSizeRange() {
    return new int[] {128, 1024};
  }

  @Implementation protected static int getMaxCaptureRate() {
    return 20000;
  }
}
