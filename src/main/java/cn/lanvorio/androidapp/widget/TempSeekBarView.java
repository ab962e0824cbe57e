/*
 * A vertical slider for a whole value from 30 to 60, plus 0 as a separate bottom stop that sits
 * mZeroDistance below the 30 position. onMeasure fixes the track geometry and places the thumb Y
 * from mValue. A touch that goes down on the thumb starts a drag: each move shifts mCircleButtonY
 * by the finger's delta, clamps it to the track, converts it back to a value and reports it to the
 * listener. On release, setValue snaps the thumb to the exact position of the rounded value.
 * onDraw paints the track, a highlight from the thumb down, and either the small thumb with its
 * number or, while dragging, a larger handle with a bigger number. At the bottom it draws an
 * indicator dot or a status icon, chosen from the connection and sensor states.
 */
package cn.lanvorio.androidapp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.WeLog;

public class TempSeekBarView extends View {
    private static final String TAG = TempSeekBarView.class.getSimpleName();

    private TempSeekBarListener mListener;

    /**
     * Value range of the track. Any value other than 0 must lie in mStart..mEnd for setValue to
     * accept it.
     */
    private int mStart = 30;
    private int mEnd = 60;
    /**
     * The span mEnd - mStart, which is 30. It is set once in initialize from these defaults.
     */
    private float mDifference;
    /**
     * Either 0 or a value in 30..60. onDraw and each drag move recompute it from mCircleButtonY.
     */
    private int mValue;
    /**
     * Vertical centre of the thumb in view pixels. Smaller values are higher up, which means
     * larger values on the slider.
     */
    private float mCircleButtonY;

    private int mCircleButtonHeight;
    /**
     * Touch Y of the last handled event. Moves apply the difference from it rather than the
     * absolute Y.
     */
    private float mPreY;
    private boolean mIsDraggable = true;

    private int mWidth;
    private int mHeight;
    private RectF mSeekBarRect;
    private float mSeekBarHeight;
    /**
     * Track distance between the 0 stop and the 30 position, in pixels after dp conversion.
     */
    private float mZeroDistance;
    private float mIndicatorCircleRadius;
    /**
     * Height reserved under the track for the dot or status icon.
     */
    private float mBottomIndicatorHeight;

    public enum State {
        NORMAL,
        ERROR
    };

    private State mCurrentLineState = State.NORMAL;
    private State mCurrentTempState = State.NORMAL;

    /**
     * True from a down on the thumb until up or cancel. It selects the handle drawing and is what
     * onTouchEvent returns.
     */
    private boolean isDownInSmallCircle;

    private Paint mSeekBarPaint;
    private float mSeekBarWidth;
    private int mSeekBarColor;
    private Paint mCircleButtonPaint;
    private Bitmap mCircleButtonBitmap;
    private Paint mHandlerPaint;
    private Bitmap mHandlerBitmap;
    private Paint mIndicatorPaint;
    private int mIndicatorColor;

    private Bitmap mDisconnectIcon;
    private Bitmap mTempSensorErrorIcon;

    private Paint mStatusIconPaint;

    private Paint mSeekBarHighlightPaint;
    private int mSeekBarHighlightColor;
    private static final int DEFAULT_SEEK_BAR_HIGHLIGHT_COLOR = 0xFF68C4DB;
    private static final int DEFAULT_SEEK_BAR_COLOR = 0xFFF4EFE9;
    private static final int DEFAULT_ERROR_SEEK_BAR_HIGHLIGHT_COLOR = 0xFFDBDBDB;
    private static final float DEFAULT_ZERO_DISTANCE = 8.0f;
    private static final float DEFAULT_GAP = 0;
    private static final float DEFAULT_SEEK_BAR_WIDTH = 5.0f;
    private static final float DEFAULT_INDICATOR_CIRCLE_RADIUS = 2.5f;

    private Paint mSmallNumberPaint;
    private float mSmallNumberSize;
    private static final float DEFAULT_SMALL_NUMBER_SIZE = 16.0f;
    private Paint mBigNumberPaint;
    private float mBigNumberSize;
    private static final float DEFAULT_BIG_NUMBER_SIZE = 32.0f;
    private int mNumberColor;
    private static final int DEFAULT_NUMBER_COLOR = 0xFFFA7777;


    private static final String INSTANCE_STATUS = "instance_status";
    private static final String STATUS_VALUE = "status_value";

    private float mGap;

    public TempSeekBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public TempSeekBarView(Context context) {
        this(context, null);
    }

    public TempSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initialize() {
        WeLog.d(TAG, "init");
        mDifference = mEnd - mStart;
        WeLog.d(TAG, "Difference = " + mDifference);

        mCircleButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.activity_control_seekbar_circle);
        // Cached because getYFromValue and getValueFromY use the thumb's height in every position
        // calculation.
        mCircleButtonHeight = mCircleButtonBitmap.getHeight();
        mHandlerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.activity_control_seekbar_push);
        mDisconnectIcon = BitmapFactory.decodeResource(getResources(), R.drawable.activity_control_hardware_disconnect);
        mTempSensorErrorIcon = BitmapFactory.decodeResource(getResources(), R.drawable.activity_control_hardware_error);

        mSeekBarWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SEEK_BAR_WIDTH, getContext().getResources().getDisplayMetrics());
        mSmallNumberSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SMALL_NUMBER_SIZE, getContext().getResources().getDisplayMetrics());
        mBigNumberSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BIG_NUMBER_SIZE, getContext().getResources().getDisplayMetrics());
        mGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_GAP, getContext().getResources().getDisplayMetrics());
        mZeroDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ZERO_DISTANCE, getContext().getResources().getDisplayMetrics());
        mIndicatorCircleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_INDICATOR_CIRCLE_RADIUS, getContext().getResources().getDisplayMetrics());

        mSeekBarColor = DEFAULT_SEEK_BAR_COLOR;
        mSeekBarHighlightColor = DEFAULT_SEEK_BAR_HIGHLIGHT_COLOR;
        mNumberColor = DEFAULT_NUMBER_COLOR;
        mSeekBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSeekBarPaint.setStyle(Paint.Style.FILL);
        mSeekBarPaint.setColor(mSeekBarColor);
        mCircleButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mHandlerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint.setStyle(Paint.Style.FILL);

        mSeekBarHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSeekBarHighlightPaint.setStyle(Paint.Style.FILL);
        mSeekBarHighlightPaint.setColor(mSeekBarHighlightColor);

        mSmallNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallNumberPaint.setStyle(Paint.Style.FILL);
        mSmallNumberPaint.setColor(mNumberColor);
        mSmallNumberPaint.setTextSize(mSmallNumberSize);

        mBigNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBigNumberPaint.setStyle(Paint.Style.FILL);
        mBigNumberPaint.setColor(mNumberColor);
        mBigNumberPaint.setTextSize(mBigNumberSize);

        mStatusIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The bottom area is as tall as the tallest of the dot and the two status icons, so
        // swapping between them does not shift the track.
        mBottomIndicatorHeight = Math.max(Math.max(mDisconnectIcon.getHeight(), mIndicatorCircleRadius * 2), mTempSensorErrorIcon.getHeight());

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed from the thumb position on every draw and move, so getValue() returns the
        // value as of the last of them.
        mValue = getValueFromY();

        // mSeekBarRect is built in onMeasure, so a measure pass must come before the first draw.
        canvas.drawRoundRect(mSeekBarRect, mSeekBarWidth / 2, mSeekBarWidth / 2, mSeekBarPaint);

        // The highlight runs from the thumb centre down to the 0 stop, the bottom end of the
        // track.
        RectF seekBarHighlightRect = new RectF((getWidth() - mSeekBarWidth) / 2, mCircleButtonY, (getWidth() + mSeekBarWidth) / 2, getHeight()
                - mCircleButtonBitmap.getHeight() / 2 - mGap - mBottomIndicatorHeight);
        canvas.drawRoundRect(seekBarHighlightRect, mSeekBarWidth / 2, mSeekBarWidth / 2, mSeekBarHighlightPaint);

        if (!isDownInSmallCircle) {
            canvas.drawBitmap(mCircleButtonBitmap, (mWidth - mCircleButtonBitmap.getWidth()) / 2, mCircleButtonY - mCircleButtonBitmap.getHeight() / 2,
                    mCircleButtonPaint);

            // The number is centred on the thumb. x comes from measureText, and the baseline is
            // the thumb centre plus half the digits' bounds height.
            canvas.drawText("" + mValue, (mWidth - mSmallNumberPaint.measureText("" + mValue)) / 2, mCircleButtonY + getFontHeight(mSmallNumberPaint, "" + mValue) / 2,
                    mSmallNumberPaint);

        } else {
            // The handle's bottom edge is placed at the bottom edge of the thumb circle: y -
            // handleHeight + thumbHeight / 2.
            canvas.drawBitmap(mHandlerBitmap, (mWidth - mHandlerBitmap.getWidth()) / 2, (mCircleButtonY - mHandlerBitmap.getHeight() + mCircleButtonBitmap.getHeight() / 2), mHandlerPaint);
            // The large number is centred at handleTop + handleWidth / 2, which is the centre of a
            // square the width of the handle at its top.
            canvas.drawText("" + mValue, (mWidth - mBigNumberPaint.measureText("" + mValue)) / 2, mCircleButtonY - (mHandlerBitmap.getHeight() - mCircleButtonBitmap.getHeight() / 2 - mHandlerBitmap.getWidth() / 2)
                    + getFontHeight(mBigNumberPaint, "" + mValue) / 2, mBigNumberPaint);
        }

        if (mCurrentTempState == State.NORMAL && mCurrentLineState == State.NORMAL) {
            canvas.drawCircle(mWidth / 2, mHeight - mIndicatorCircleRadius, mIndicatorCircleRadius, mIndicatorPaint);

        } else {
            // When both states are ERROR, the disconnect icon wins over the sensor-error icon.
            if (mCurrentLineState == State.ERROR) {
                canvas.drawBitmap(mDisconnectIcon, (mWidth - mDisconnectIcon.getWidth()) / 2, mHeight - mDisconnectIcon.getHeight(), mStatusIconPaint);
            } else if (mCurrentTempState == State.ERROR) {
                canvas.drawBitmap(mTempSensorErrorIcon, (mWidth - mTempSensorErrorIcon.getWidth()) / 2, mHeight - mTempSensorErrorIcon.getHeight(), mStatusIconPaint);
            }
        }
    }

    /**
     * The same colour also tints both status icons. The highlight picks it up only on the next
     * setConnectState or setTempSensorState call.
     */
    public void setIndicatorColor(int color) {
        mIndicatorPaint.setColor(color);
        mIndicatorColor = color;
        setStatusIconColor(color);
        invalidate();
    }

    private void setStatusIconColor(int color) {
        // SRC_IN keeps each icon's alpha shape and replaces its colour with the given one.
        PorterDuffColorFilter cf = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        mStatusIconPaint.setColorFilter(cf);
    }

    public void setConnectState(State state) {
        mCurrentLineState = state;
        updateHighlightColor();
        invalidate();
    }

    /**
     * ERROR in either state turns the highlight grey. Otherwise the paint takes the indicator
     * colour, or the default highlight colour while none is set.
     */
    private void updateHighlightColor() {
        if (mCurrentLineState == State.ERROR || mCurrentTempState == State.ERROR) {
            mSeekBarHighlightColor = DEFAULT_ERROR_SEEK_BAR_HIGHLIGHT_COLOR;
            mSeekBarHighlightPaint.setColor(mSeekBarHighlightColor);
        } else {
            mSeekBarHighlightColor = mIndicatorColor != 0 ? mIndicatorColor : DEFAULT_SEEK_BAR_HIGHLIGHT_COLOR;
            mSeekBarHighlightPaint.setColor(mSeekBarHighlightColor);
        }
    }

    public void setTempSensorState(State state) {
        mCurrentTempState = state;
        updateHighlightColor();
        invalidate();
    }

    /**
     * Height of the given text's tight bounds, used to centre digits vertically on the thumb or
     * handle.
     */
    private float getFontHeight(Paint textPaint, String text) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        return bounds.height();
    }

    public void setHighlightColor(int color) {
        // Ignored while either state is ERROR, so the grey error highlight is kept. There is no
        // invalidate here, so the change appears on the next redraw.
        if (mCurrentLineState != State.ERROR && mCurrentTempState != State.ERROR) {
            mSeekBarHighlightColor = color;
            mSeekBarHighlightPaint.setColor(color);
        }
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        // Any other value, such as 25 or 61, is dropped silently and the previous value and thumb
        // position stay.
        if (value == 0 || (value >= mStart && value <= mEnd)) {
            mValue = value;
            // Before the first measure, mHeight is 0 and this Y is provisional. onMeasure
            // recomputes it from mValue.
            mCircleButtonY = getYFromValue();
            invalidate();
        }
    }

    private float getYFromValue() {
        float circleButtonY;

        if (mValue == 0) {
            // 0 puts the thumb centre at the bottom end of the track.
            circleButtonY = mHeight - mCircleButtonHeight / 2 - mGap - mBottomIndicatorHeight;
        } else {
            // 30 sits mZeroDistance above the 0 stop, and each unit adds (mSeekBarHeight -
            // mZeroDistance) / 30 pixels. For example, with 330 and 30, a unit is 10 px, so 45
            // sits 150 px above 30 and 60 lands on the track top.
            circleButtonY = mHeight - mBottomIndicatorHeight - mGap - mZeroDistance - mCircleButtonHeight / 2
                    - ((float) (mValue - mStart) / mDifference) * (mSeekBarHeight - mZeroDistance);
        }

        return circleButtonY;
    }

    private int getValueFromY() {
        int value;
        // Any Y below the 30 position, even a pixel into the zero gap, reads as 0, so no value
        // between 0 and 30 is possible.
        if (mCircleButtonY > (mHeight - mCircleButtonHeight / 2 - mGap - mZeroDistance - mBottomIndicatorHeight)) {
            value = 0;
        } else {
            // Rounded to the nearest value. For example, halfway up the 30..60 span gives 30 + 30 *
            // 0.5 = 45.
            value = Math.round(mStart + mDifference
                    * ((mHeight - mCircleButtonY - mZeroDistance - mCircleButtonHeight / 2 - mGap - mBottomIndicatorHeight) / (mSeekBarHeight - mZeroDistance)));
        }
        return value;
    }

    private boolean isInCircle(float x, float y) {
        // Distance from the touch to the thumb centre, whose x is the view's horizontal centre. It
        // counts as a hit within half the thumb bitmap's width.
        double distance = Math.sqrt((x - mWidth / 2) * (x - mWidth / 2) + (y - mCircleButtonY) * (y - mCircleButtonY));
        if (distance < mCircleButtonBitmap.getWidth() / 2) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While dragging is disabled, every event is ignored and the current drag flag is returned
        // unchanged.
        if (!mIsDraggable)
            return isDownInSmallCircle;

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Only a down on the thumb starts a drag. A down elsewhere returns false, so Android
            // sends this view no further events of that gesture.
            if (isInCircle(event.getX(), event.getY())) {
                if (mListener != null) {
                    mListener.onSeekBarStart(getValue());
                }
                mPreY = event.getY();
                isDownInSmallCircle = true;
                invalidate();
            }

            break;
        case MotionEvent.ACTION_MOVE:
            if (isDownInSmallCircle) {
                // Moving by the delta keeps the grab offset, so the thumb does not jump when
                // pressed off-centre.
                mCircleButtonY = mCircleButtonY + (event.getY() - mPreY);
                // Clamps the thumb between the 0 stop at the bottom and the track top, which is
                // the 60 position.
                if (mCircleButtonY > (mHeight - mCircleButtonBitmap.getHeight() / 2 - mGap - mBottomIndicatorHeight)) {
                    mCircleButtonY = mHeight - mCircleButtonBitmap.getHeight() / 2 - mGap - mBottomIndicatorHeight;
                } else if (mCircleButtonY < (mHandlerBitmap.getHeight() - mCircleButtonBitmap.getHeight() / 2)) {
                    mCircleButtonY = mHandlerBitmap.getHeight() - mCircleButtonBitmap.getHeight() / 2;
                }
                mPreY = event.getY();
                // Updated before the listener call so onSeekBarChange receives the value of this
                // move.
                mValue = getValueFromY();

                if (mListener != null) {
                    mListener.onSeekBarChange(getValue());
                }
                invalidate();
            }

            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (isDownInSmallCircle) {
                isDownInSmallCircle = false;
                if (mListener != null) {
                    mListener.onSeekBarEnd(getValue());
                }
                // Snaps the thumb to its value's exact Y. For example, a release at the 44.6 point
                // rounds to 45 and the thumb moves to the 45 position.
                setValue(getValue());
            }
            break;
        }
        // Returning true while dragging keeps the rest of the gesture coming to this view.
        return isDownInSmallCircle;
    }

    /**
     * @see android.view.View#measure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WeLog.i(TAG, "onMeasure");
        // The width is always the handle bitmap's width, whatever widthMeasureSpec asks. The
        // height is the spec's size, whatever its mode.
        mWidth = mHandlerBitmap.getWidth();
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(mWidth, mHeight);

        // The track runs from the 60 position (handleHeight - thumbHeight / 2) down to the 0 stop.
        mSeekBarRect = new RectF((mWidth - mSeekBarWidth) / 2, mHandlerBitmap.getHeight() - mCircleButtonBitmap.getHeight() / 2, (mWidth + mSeekBarWidth) / 2, mHeight
                - mCircleButtonBitmap.getHeight() / 2 - mGap - mBottomIndicatorHeight);

        // Pixel length of the track from the 60 position to the 0 stop.
        mSeekBarHeight = mHeight - mHandlerBitmap.getHeight() - mGap - mBottomIndicatorHeight;
        // Placing the thumb here also applies a value set or restored before layout.
        mCircleButtonY = getYFromValue();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        WeLog.d(TAG, "onSaveInstanceState");
        Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATUS, super.onSaveInstanceState());
        bundle.putInt(STATUS_VALUE, getValue());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        WeLog.d(TAG, "onRestoreInstanceState");
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATUS));
            // Only mValue is restored. The next onMeasure moves the thumb there, and it must run
            // before a draw, because onDraw recomputes mValue from the thumb's Y.
            mValue = bundle.getInt(STATUS_VALUE);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public void setDraggable(boolean isDraggable) {
        mIsDraggable = isDraggable;
    }

    /**
     * View height minus the pixel span between the 30 and 60 positions: handleHeight + gap +
     * zeroDistance + bottom area.
     */
    public float getMinusHeight() {
        return mHandlerBitmap.getHeight() + mGap + mZeroDistance + mBottomIndicatorHeight;
    }

    public float getBottomGap() {
        // Distance from the view's bottom edge up to the thumb centre at the 30 position.
        return mCircleButtonBitmap.getHeight() / 2 + mGap + mZeroDistance + mBottomIndicatorHeight;
    }

    public float getTopLength() {
        // Y of the track top, which is the thumb centre at 60.
        return mHandlerBitmap.getHeight() - mCircleButtonBitmap.getHeight() / 2;
    }

    public void setTempSeekBarListener(TempSeekBarListener listener) {
        this.mListener = listener;
    }

    /**
     * onSeekBarStart fires on a down on the thumb, onSeekBarChange on each clamped move, and
     * onSeekBarEnd on up or cancel with the final rounded value.
     */
    public interface TempSeekBarListener {
        public void onSeekBarStart(int value);

        public void onSeekBarChange(int value);

        public void onSeekBarEnd(int value);
    }

    @Override
    protected void onDetachedFromWindow() {
        WeLog.d(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        // After detach, the view must not be measured or drawn again, as onMeasure and onDraw read
        // these bitmaps.
        mHandlerBitmap.recycle();
        mCircleButtonBitmap.recycle();
        mDisconnectIcon.recycle();
        mTempSensorErrorIcon.recycle();

        mHandlerBitmap = null;
        mCircleButtonBitmap = null;
        mDisconnectIcon = null;
        mTempSensorErrorIcon = null;
    }
}
