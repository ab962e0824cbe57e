/*
 * Keeps one value, the time in seconds, and turns it into drawing: onDraw sizes a circle to the
 * view on every frame, paints a full track and then the progress arc over it, and prints the time
 * and the hint at the centre. Touches and callers both go through setCurrentTime, which clamps and
 * redraws, so the stored value stays within 0 to 3600. Colours and sizes are fixed in code at
 * construction; the attribute set is not read.
 */
package cn.lanvorio.androidapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.lanvorio.androidapp.R;

/**
 * Round dial for the session time, in seconds. A full circle is 60 minutes; the arc from the top
 * shows the current time and the middle reads "mm:ss" above a hint. While enabled, a touch on the
 * dial sets the time to the whole minute under the finger, clockwise from the top.
 */
public class CircularTimerView extends View {
    private static final String TAG = CircularTimerView.class.getSimpleName();

    /**
     * One hour in seconds is the value of a full circle; the sweep is 360 * time / 3600, so 900 s
     * draws 90 degrees.
     */
    private static final int MAX_TIME = 60 * 60;
    private static final int DEFAULT_TRACK_COLOR = 0xFFF4EFE9;
    private static final int DEFAULT_ARC_COLOR = 0xFF68C4DB;
    private static final int DEFAULT_TIME_COLOR = 0xFFFA7777;
    private static final int DEFAULT_HINT_COLOR = 0x99866A60;
    /**
     * Sizes are in dp and are turned into pixels with the display density in initialize.
     */
    private static final float DEFAULT_ARC_WIDTH = 10.0f;
    private static final float DEFAULT_TIME_SIZE = 40.0f;
    private static final float DEFAULT_HINT_SIZE = 14.0f;

    /**
     * Seconds, 0..MAX_TIME; only setCurrentTime assigns it.
     */
    private int mCurrentTime;
    private String mHint;

    private float mArcWidth;
    private Paint mTrackPaint;
    private Paint mArcPaint;
    private Paint mTimePaint;
    private Paint mHintPaint;
    private RectF mArcRect = new RectF();

    public CircularTimerView(Context context) {
        this(context, null);
    }

    public CircularTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        mArcWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ARC_WIDTH, getResources().getDisplayMetrics());

        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(mArcWidth);
        mTrackPaint.setColor(DEFAULT_TRACK_COLOR);

        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mArcWidth);
        mArcPaint.setColor(DEFAULT_ARC_COLOR);

        mTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimePaint.setColor(DEFAULT_TIME_COLOR);
        mTimePaint.setTextAlign(Paint.Align.CENTER);
        mTimePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TIME_SIZE, getResources().getDisplayMetrics()));

        mHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHintPaint.setColor(DEFAULT_HINT_COLOR);
        mHintPaint.setTextAlign(Paint.Align.CENTER);
        mHintPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_HINT_SIZE, getResources().getDisplayMetrics()));

        mHint = getResources().getString(R.string.view_circular_timer_set_time);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One stroke width is kept inside half the smaller side, so the stroke, centred on the
        // path, is not cut at the edge: 300 px with a 30 px stroke gives 120. The halving is
        // integer division, so an odd size rounds down.
        float radius = Math.min(getWidth(), getHeight()) / 2 - mArcWidth;
        float cx = getWidth() / 2;
        float cy = getHeight() / 2;
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // The track goes first so that the progress arc is painted over it.
        canvas.drawArc(mArcRect, 0, 360, false, mTrackPaint);
        // Android angles run clockwise from three o'clock, so -90 starts at twelve; 1800 s sweeps
        // 180 degrees.
        canvas.drawArc(mArcRect, -90, 360f * mCurrentTime / MAX_TIME, false, mArcPaint);

        // Minutes and seconds: 754 gives "12:34" and 3600 gives "60:00".
        String time = String.format("%02d:%02d", mCurrentTime / 60, mCurrentTime % 60);
        // The centre is the time's baseline, and the hint sits two hint text sizes below it.
        canvas.drawText(time, cx, cy, mTimePaint);
        canvas.drawText(mHint, cx, cy + mHintPaint.getTextSize() * 2, mHintPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means the rest of that gesture is not delivered here
        // either.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Angle clockwise from the top, 0..360: 90 at three o'clock is 15 minutes.
                double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2, getHeight() / 2 - event.getY()));
                // atan2 gives -180..180; adding 360 to the negatives maps the left half to
                // 180..360, so nine o'clock, -90, becomes 270, which is 45 minutes.
                if (angle < 0) {
                    angle += 360;
                }
                // Six degrees per minute, rounded to the nearest minute, then turned into seconds:
                // 93 degrees gives 15.5, rounded to 16, so 960 s; 358 degrees rounds to 60, the
                // full 3600.
                setCurrentTime((int) Math.round(angle / 6) * 60);
                break;
        }
        // Consuming every event while enabled keeps MOVE and UP coming here, so dragging keeps
        // updating the time.
        return true;
    }

    public int getCurrentTime() {
        return mCurrentTime;
    }

    /**
     * @param time seconds, kept within 0..60 minutes
     */
    public void setCurrentTime(int time) {
        // Clamped to the dial: -5 becomes 0 and 4000 becomes 3600.
        mCurrentTime = Math.max(0, Math.min(MAX_TIME, time));
        // invalidate only schedules onDraw and must be called on the UI thread.
        invalidate();
    }

    /**
     * resId names a string resource; its text is looked up once here and then redrawn.
     */
    public void setHint(int resId) {
        mHint = getResources().getString(resId);
        invalidate();
    }
}
