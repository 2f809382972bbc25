/*
 * Draws a two-position slide switch from four bitmaps, a track and a knob for each of on and off,
 * sized in density-independent pixels. The int state picks the picture: 0 and 1 draw the resting
 * positions, and 2 draws a split track with the knob centred at currentX, after which onDraw
 * resolves the state by which half currentX is in. A drag moves currentX and starts a short thread
 * that marks state 2 and redraws, while a tap starts a thread that steps the knob to the other
 * end. The listener hears the outcome when the finger lifts.
 */
package com.tool.mimimicphone;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.wodemaikef.ci.R;

public class CustomSwitch extends View  {


    Bitmap onBackground, offBackground, onPoint, offPoint;
    // 0: off, 1: on, 2: sliding
    private volatile int state = 0;
    private boolean dragging = false;
    private int downX = 0;
    /**
     * Knob centre in view pixels, written by onTouchEvent and by animation threads and read in
     * onDraw; volatile because of those different threads, and touches clamp it to the range minX
     * to maxX.
     */
    private volatile int currentX = 0;
    private Rect pointRect = null;
    private Rect trackRect = null;
    private Rect backRect = null;
    private int switchWidth = 0, switchHeight = 0, pointSize = 0;
    /**
     * Limits for the knob centre that keep the whole knob over the track.
     */
    private int minX = 0, maxX = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSwitchChangedListener listener = null;

    public CustomSwitch(Context context) {
        this(context, null);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
    }

    private void initResources() {
        Resources res = getResources();
        offBackground = BitmapFactory.decodeResource(res, R.drawable.home_mic_off_back);
        onBackground = BitmapFactory.decodeResource(res, R.drawable.home_mic_on_back);
        onPoint = BitmapFactory.decodeResource(res, R.drawable.home_mic_on_point);
        offPoint = BitmapFactory.decodeResource(res, R.drawable.home_mic_off_point);


        // At density 2.0 the track is 120 by 60 px and the knob 60 px, giving minX = 60 - 30 = 30
        // and maxX = 120 - 30 = 90, so a knob centred at either limit touches one end of the
        // track. Writing minX as size minus half rounds up for odd sizes, e.g. 45 gives 23.
        float de = getResources().getDisplayMetrics().density;

        switchWidth = (int) (60 * de);

        switchHeight= (int) (30*de);

        pointSize = (int) (30 * de);


        pointRect = new Rect(0, 0, pointSize, pointSize);

        backRect = new Rect(0, 0, switchWidth, switchHeight);

        minX = pointSize - (pointSize / 2);
        maxX = switchWidth - minX;





        // Rescaled because onDraw passes null destination rects for the resting states, which
        // draws each bitmap at its own pixel size.
        onBackground = Bitmap.createScaledBitmap(onBackground, switchWidth, switchHeight, true);
        offBackground = Bitmap.createScaledBitmap(offBackground, switchWidth, switchHeight, true);
        onPoint = Bitmap.createScaledBitmap(onPoint, pointSize, pointSize, true);
        offPoint = Bitmap.createScaledBitmap(offPoint, pointSize, pointSize, true);
    }

    /**
     * A null src draws the whole bitmap, and a null dst becomes the bitmap's own bounds at the
     * current canvas origin, so callers place it by translating the canvas.
     */
    public void drawBitmapRegion(Canvas canvas, Rect src, Rect dst, Bitmap bitmap) {
        if (dst == null) {
            dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (state == 0) {

            drawBitmapRegion(canvas, null, null, offBackground);
            drawBitmapRegion(canvas, null, null, offPoint);
            canvas.translate(pointSize, (switchHeight - pointSize) / 2);

        }
        else if (state == 1)

        {

            drawBitmapRegion(canvas, null, null, onBackground);
            int saveCount = canvas.save();
            // Shifting right by one knob width puts the knob in the right half; the vertical
            // offset is zero while track height and knob size are both 30 dp.
            canvas.translate(pointSize, (switchHeight - pointSize) / 2);
            drawBitmapRegion(canvas, null, null, onPoint);
            canvas.restoreToCount(saveCount);
        }
        else {

            // Resolves the slide by the midpoint: at density 2.0 the midpoint is 60, so currentX
            // 70 ends as on and 60 as off, and the next draw uses a resting branch.
            state = currentX > (switchWidth / 2) ? 1 : 0;

            // The track left of currentX comes from the on bitmap and the rest from the off
            // bitmap, so the on colour follows the knob.
            Rect clip = new Rect(0, 0, currentX, switchHeight);
            drawBitmapRegion(canvas, clip, clip, onBackground);


            int saveCount = canvas.save();
            canvas.translate(currentX, 0);
            clip = new Rect(currentX, 0, switchWidth, switchHeight);
            Rect dst = new Rect(0, 0, switchWidth - currentX, switchHeight);
            drawBitmapRegion(canvas, clip, dst, offBackground);
            canvas.restoreToCount(saveCount);

            saveCount = canvas.save();
            clip = new Rect(currentX, 0, switchWidth, switchHeight);
            canvas.clipRect(clip);
            canvas.translate(pointSize, 0);
            canvas.restoreToCount(saveCount);

            saveCount = canvas.save();
            // Shifting by half a knob centres it on currentX; with the clamp, at density 2.0 its
            // left edge runs from 0 to 60.
            canvas.translate(currentX - (pointSize / 2), 0);
            if (state == 1) {
                drawBitmapRegion(canvas, null, pointRect, onPoint);
            } else {
                drawBitmapRegion(canvas, null, pointRect, offPoint);
            }
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        Log.d("SlideSwitch", "onTouchEvent x=" + event.getX());
        // Always returns true, consuming ACTION_DOWN so the view keeps receiving the move and up
        // events of that gesture.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = (int) event.getX();
                currentX = Math.max(currentX, minX);
                currentX = Math.min(currentX, maxX);

                // A move that changes the position counts as a drag; each such move starts a
                // mode-0 thread, which only marks state 2 and redraws at the currentX set here.
                if (downX != currentX) {
                    dragging = true;
                    new Thread(new SlideAnimation(downX, currentX, 0)).start();
                    downX = currentX;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A touch without movement is a tap. abs(state - 1) maps 0 to 1 and 1 to 0, and
                // the knob then animates to the matching end. status keeps the state the release
                // set, since the animation thread soon sets state to 2.
                int status = state;
                if (!dragging)
                {
                    status = state = Math.abs(state - 1);
                    int from = minX;
                    int to = maxX;
                    if (state == 0) {
                        from = maxX;
                        to = minX;
                    }
                    new Thread(new SlideAnimation(from, to, 1)).start();
                } else {
                    invalidate();
                    dragging = false;
                }
                if (listener != null) {
                    listener.onSwitchChanged(this, status);
                }
                break;
        }
        return true;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Overrides any requested size with the track size, so the view always matches its
        // bitmaps.
        params.width = switchWidth;
        params.height = switchHeight;
        super.setLayoutParams(params);
    }

    public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
        this.listener = listener;
    }

    public boolean getStatus() {
        // Also false while sliding, since state is then 2.
        return state == 1;
    }

    public void setStatus(boolean isOn) {

        state = isOn ? 1 : 0;
    }

    /**
     * Runs on its own thread and reaches the view only through the volatile fields and
     * postInvalidate.
     */
    private class SlideAnimation implements Runnable {
        private int start, end;
        // 0: follow the finger, 1: animate to the end position
        private int mode;

        public SlideAnimation(float x0, float x1, int mode) {
            this.start = (int) x0;
            this.end = (int) x1;
            this.mode = mode;
        }

        @Override
        public void run() {
            // Becomes +5 or -5 px per step depending on direction.
            int speed = 5;
            if (end > start) {
                speed = Math.abs(speed);
            } else {
                speed = -Math.abs(speed);
            }
            if (mode == 0)
            {
                state = 2;
                postInvalidate();
            } else
            {
                Log.d("SlideSwitch", "start Animation: [ " + start + " , " + end + " ]");
                int tempX = start + speed;
                // Steps every 10 ms until within 5 px of the end: at density 2.0, going from 30 to
                // 90 draws 35 through 80 in ten frames, then snaps to 90, which resolves to on.
                // With start equal to end the loop is skipped and it snaps at once.
                while (Math.abs(tempX - end) > 5) {
                    currentX = tempX;
                    state = 2;
                    postInvalidate();
                    tempX = tempX + speed;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                currentX = end;
                state = (currentX > (switchWidth / 2) ? 1 : 0);
                postInvalidate();
            }
        }
    }

    public interface OnSwitchChangedListener {
        /**
         * status is the value of state read when the finger lifts.
         */
        void onSwitchChanged(CustomSwitch obj, int status);
    }
}
