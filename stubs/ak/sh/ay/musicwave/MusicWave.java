// Small working replacement for the MusicWave view, which no registry serves: it draws the last
// waveform capture that it was handed as a line across the view.
package ak.sh.ay.musicwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MusicWave extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private byte[] samples;

  public MusicWave(Context context) {
    this(context, null);
  }

  public MusicWave(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.rgb(67, 160, 71));
    paint.setStrokeWidth(2f);
  }

  /** Takes one waveform capture (unsigned 8-bit samples, 128 the centre) and redraws. */
  public void a(byte[] bytes) {
    samples = bytes;
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (samples == null || samples.length < 2) {
      return;
    }
    float step = (float) getWidth() / (samples.length - 1);
    for (int i = 1; i < samples.length; i++) {
      canvas.drawLine((i - 1) * step, y(samples[i - 1]), i * step, y(samples[i]), paint);
    }
  }

  private float y(byte sample) {
    return getHeight() / 2f - ((sample & 0xFF) - 128) * getHeight() / 256f;
  }
}
