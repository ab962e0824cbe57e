/*
 * Decides once per gesture whether a drag is sideways. The down position is saved, and the first
 * move that travels more than the touch slop horizontally, and further across than up or down,
 * marks the gesture horizontal. From then on interception is refused until up or cancel resets the
 * flag; every other event goes to the SwipeRefreshLayout logic.
 */
package cn.lanvorio.androidapp.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * SwipeRefreshLayout that leaves sideways drags to its children (the pagers in the lists), so a
 * horizontal swipe never starts a pull-to-refresh.
 */
public class CustomerSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Distance in pixels a finger must move before it counts as a drag.
     */
    private int mTouchSlop;
    private float mStartX;
    private float mStartY;
    // 当前手势是否为横向滑动
    private boolean mIsHorizontalDrag;

    public CustomerSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomerSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getAction() is not masked, so secondary-pointer events match no case and go straight to
        // super.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = ev.getX();
                mStartY = ev.getY();
                mIsHorizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsHorizontalDrag) {
                    return false;
                }
                float dx = Math.abs(ev.getX() - mStartX);
                float dy = Math.abs(ev.getY() - mStartY);
                // With a slop of 16, moving 20 across and 10 down is horizontal; 20 across and 25
                // down is left to the parent class.
                if (dx > mTouchSlop && dx > dy) {
                    mIsHorizontalDrag = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsHorizontalDrag = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
