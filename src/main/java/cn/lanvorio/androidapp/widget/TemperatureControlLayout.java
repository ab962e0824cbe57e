/*
 * Lays out a temperature panel from six children that must appear in a fixed order: a TextView
 * label, a TemperatureIndicatorView scale, then four TempSeekBarView bars. The constructor loads
 * one color per bar, and every measure pass re-reads the children by index and applies those
 * colors. The first layout pass then places the label and sizes the scale from the first bar's
 * measurements and the scale's own font height. Touch dispatch ignores extra fingers.
 */
package cn.lanvorio.androidapp.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.DimenHelper;

public class TemperatureControlLayout extends FrameLayout {
    private static final String TAG = TemperatureControlLayout.class.getSimpleName();

    private TextView mLabel;
    private TemperatureIndicatorView mIndicatorView;
    /**
     * Filled from child indexes 2 to 5; only index 0 provides the measurements that onLayout uses
     * for positioning.
     */
    private TempSeekBarView[] mTempSeekBarView = new TempSeekBarView[4];

    /**
     * Limits the margin and height changes in onLayout to one pass; it is never reset, so later
     * size changes don't recompute them.
     */
    private boolean mIsFirst = true;

    /**
     * Loaded once in initialize and matched by index to mTempSeekBarView, so bar i gets color i as
     * both its highlight and its indicator color.
     */
    private int[] mIndicatorColor = new int[4];

    public TemperatureControlLayout(final Context context) {
        this(context, null);
    }

    public TemperatureControlLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TemperatureControlLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        mIndicatorColor[0] = getResources().getColor(R.color.color_activity_control_temp_one_indicator);
        mIndicatorColor[1] = getResources().getColor(R.color.color_activity_control_temp_two_indicator);
        mIndicatorColor[2] = getResources().getColor(R.color.color_activity_control_temp_three_indicator);
        mIndicatorColor[3] = getResources().getColor(R.color.color_activity_control_temp_four_indicator);
    }

    /**
     * Children are cast by position, so a child of another type at any index throws
     * ClassCastException, and fewer than six children leave getChildAt returning null and fail at
     * the first setter.
     */
    private void getViews() {
        mLabel = (TextView) getChildAt(0);
        mIndicatorView = (TemperatureIndicatorView) getChildAt(1);
        mTempSeekBarView[0] = (TempSeekBarView) getChildAt(2);
        mTempSeekBarView[0].setHighlightColor(mIndicatorColor[0]);
        mTempSeekBarView[0].setIndicatorColor(mIndicatorColor[0]);

        mTempSeekBarView[1] = (TempSeekBarView) getChildAt(3);
        mTempSeekBarView[1].setHighlightColor(mIndicatorColor[1]);
        mTempSeekBarView[1].setIndicatorColor(mIndicatorColor[1]);

        mTempSeekBarView[2] = (TempSeekBarView) getChildAt(4);
        mTempSeekBarView[2].setHighlightColor(mIndicatorColor[2]);
        mTempSeekBarView[2].setIndicatorColor(mIndicatorColor[2]);

        mTempSeekBarView[3] = (TempSeekBarView) getChildAt(5);
        mTempSeekBarView[3].setHighlightColor(mIndicatorColor[3]);
        mTempSeekBarView[3].setIndicatorColor(mIndicatorColor[3]);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the children are measured on every pass, so the child references exist before
        // the first onLayout reads them.
        getViews();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // setLayoutParams below requests another layout; without this guard every pass would redo
        // the work and request yet another layout.
        if (mIsFirst) {
            FrameLayout.LayoutParams lp = (LayoutParams) mLabel.getLayoutParams();
            // The top margin is the first bar's getTopLength() minus the label's text height minus
            // 20 dp. For example, a top length of 200 px, text 30 px and 20 dp = 60 px gives a 110
            // px margin; the params object is changed in place.
            lp.setMargins(0, (int) (mTempSeekBarView[0].getTopLength() - getFontHeight(mLabel.getPaint(), mLabel.getText().toString()) - DimenHelper.dp2px(getContext(), 20)), 0, 0);

            // The scale gets one full font height more than getMeasuredHeight() -
            // getMinusHeight(). Its top and bottom ticks sit half a font height inside each edge,
            // so the tick span is exactly that difference.
            mIndicatorView.getLayoutParams().height = (int) (getMeasuredHeight() - mTempSeekBarView[0].getMinusHeight() + mIndicatorView.getTempFontHeight());
            lp = (FrameLayout.LayoutParams) mIndicatorView.getLayoutParams();
            // Subtracting half the font height places the lowest tick, which sits half a font
            // height above the scale's bottom edge, exactly getBottomGap() above the parent's
            // bottom.
            lp.setMargins(0, 0, 0, (int) (mTempSeekBarView[0].getBottomGap() - mIndicatorView.getTempFontHeight() / 2));
            mIndicatorView.setLayoutParams(lp);

            mIsFirst = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret;
        int action = ev.getActionMasked();
        switch (action) {
            // Returning true without calling super keeps the children from seeing the second
            // pointer; later moves and pointer-ups still pass through super.
            case MotionEvent.ACTION_POINTER_DOWN:
                // Swallow additional pointers so only a single touch is handled
                ret = true;
                break;
            default:
                ret = super.dispatchTouchEvent(ev);
                break;
        }
        return ret;
    }

    /**
     * Uses the ink bounds of the whole label string, so the result depends on its actual glyphs
     * rather than on the font's ascent and descent.
     */
    private float getFontHeight(final Paint paint, final String content) {
        Rect rect = new Rect();
        paint.getTextBounds(content, 0, content.length(), rect);
        return rect.height();
    }

}
