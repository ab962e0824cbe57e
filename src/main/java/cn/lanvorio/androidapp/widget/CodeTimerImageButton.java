/*
 * Turns an image button into a countdown display: startTimer(n) disables it and draws the
 * remaining seconds centred on a gray fill instead of its background. A java.util.Timer thread
 * decrements the count once a second and requests a redraw with postInvalidate. At zero the timer
 * is cancelled and mTiming is cleared, so onDraw re-enables the button and restores the saved
 * background. stopTimer ends a countdown early.
 */
package cn.lanvorio.androidapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import java.util.Timer;
import java.util.TimerTask;

public class CodeTimerImageButton extends ImageButton {
	private int mCurrentTime;
	private boolean mTiming;
	private Timer mTimer;
	private Paint mPaint;

	private Drawable mDrawable;
	private TimerTask mTimerTask;

	public CodeTimerImageButton(Context context) {
		this(context, null);
	}

	public CodeTimerImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CodeTimerImageButton(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Captured once here so onDraw can put it back after each countdown.
		mDrawable = this.getBackground();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
				this.getContext().getResources().getDisplayMetrics()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mTiming) {
			canvas.drawColor(Color.GRAY);
			this.setEnabled(false);
			// Baseline sits half the text height below centre, so the digits appear vertically
			// centred.
			canvas.drawText("" + mCurrentTime, (getMeasuredWidth() - mPaint.measureText("" + mCurrentTime)) / 2,
					(getMeasuredHeight() + getFontHeight(mPaint, "" + mCurrentTime)) / 2, mPaint);
		} else {
			this.setEnabled(true);
			setBackgroundDrawable(mDrawable);
			super.onDraw(canvas);
		}
	}

	private float getFontHeight(Paint paint, String str) {
		Rect rect = new Rect();
		// Only the first character is measured; for "10" the height comes from "1".
		paint.getTextBounds(str, 0, 1, rect);
		return rect.height();
	}

	public void startTimer(int time) {
		// Calls made while counting, or with a time of zero or less, are ignored.
		if (!mTiming) {
			if (time > 0) {
				// A fresh Timer is needed because a cancelled Timer cannot schedule again.
				mTimer = new Timer();
				mTiming = true;
				mCurrentTime = time;
				mTimerTask = new TimerTask() {
					@Override
					public void run() {
						mCurrentTime--;
						// Starting at 3 shows 3, 2, 1; at 0 counting stops, so 0 is never drawn.
						if (mCurrentTime == 0) {
							mTimer.cancel();
							mTiming = false;
						}
						CodeTimerImageButton.this.postInvalidate();
					}
				};
				mTimer.schedule(mTimerTask, 1000, 1000);
				invalidate();
			}
		}
	}

	public void stopTimer() {
		if (mTiming) {
			mTiming = false;
			if (null != mTimer) {
				mTimer.cancel();
			}
		}
	}
}
