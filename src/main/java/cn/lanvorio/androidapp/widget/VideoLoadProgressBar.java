/*
 * Shows load progress as an outlined circle with a filled pie slice that grows clockwise from 12
 * o'clock. Callers pass the sweep angle to setCurrentDegree, which stores it and invalidates the
 * view; onDraw then redraws both shapes from the current width and height. The size comes from the
 * normal View measuring.
 */
package cn.lanvorio.androidapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.lanvorio.androidapp.helper.DimenHelper;
import cn.lanvorio.androidapp.helper.WeLog;

public class VideoLoadProgressBar extends View {

    private static final String TAG = VideoLoadProgressBar.class.getSimpleName();

    private static final int DEFAULT_CIRCLE_BORDER = 2;
    private static final int DEFAULT_COLOR = 0xccffffff;

    /**
     * Stroke-only paint for the outer ring; its width is the 2 dp border converted in initialize.
     */
    private Paint mCirclePaint;
    private Paint mSectorPaint;

    private RectF mRect;
    private float mCircleBorder;
    /**
     * This is the sweep in degrees, with 0 drawing no slice and 90 drawing a quarter. It starts at
     * 0 until setCurrentDegree is called.
     */
    private int mCurrentDegree;

    public VideoLoadProgressBar(final Context context) {
        this(context, null);
    }

    public VideoLoadProgressBar(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoLoadProgressBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        mCircleBorder = DimenHelper.dp2px(getContext(), DEFAULT_CIRCLE_BORDER);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(DEFAULT_COLOR);
        mCirclePaint.setStrokeWidth(mCircleBorder);

        mSectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSectorPaint.setStyle(Paint.Style.FILL);
        mSectorPaint.setColor(DEFAULT_COLOR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is reduced by half the stroke on each side so that the stroke stays inside
        // the width; the radius is based on width alone, while the center uses both dimensions.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - mCircleBorder) / 2, mCirclePaint);

        mRect = new RectF(0, 0, getWidth(), getHeight());
        // Starting at -90 begins at the top, and useCenter = true closes the arc into a pie. For
        // example, 90 fills the quarter from 12 to 3 o'clock; the slice spans the whole view,
        // under the ring.
        canvas.drawArc(mRect, -90, mCurrentDegree, true, mSectorPaint);

        WeLog.d(TAG, "onDraw");
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * invalidate schedules onDraw, which is the only place the new angle takes effect.
     */
    public void setCurrentDegree(int degree) {
        mCurrentDegree = degree;
        WeLog.d(TAG, "degree = " + degree);
        invalidate();
    }

}
