package cn.lanvorio.androidapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/**
 * android's customer list view use for load more.<br>
 * method for listening the scrolling of the listview.
 * 
 * @see {@link AbsListView.OnScrollListener#onScrollStateChanged(AbsListView view, int scrollState)}
 * @see {@link AbsListView.OnScrollListener#onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)}<br>
 * action： bottom
 * condition：1 . the list is empty or its last item is fully visible.<br>
 *                        2 . the load more function is enabled and no load is in progress.
 */
public class CustomerListView extends ListView implements AbsListView.OnScrollListener {
	private boolean mIsLoadingEnabled = true;
	private View mFooter;
	private boolean mLoading;

	private OnLoadListener mListener;

	public CustomerListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public CustomerListView(Context context) {
		this(context, null);
	}

	public CustomerListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	/**
	 * 初始化ListView父容器
	 */
	private void initialize() {
		setOverScrollMode(View.OVER_SCROLL_NEVER);
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		setHeaderDividersEnabled(false);
		setFooterDividersEnabled(false);
		mFooter = getFooterView();
		addFooterView(mFooter); // should be added before adaper set.

		// pause image loading while scrolling or flinging, forwarding scroll events to this view.
		setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));
	}

	private boolean canPullUp() {
		if (!mIsLoadingEnabled) {
			return false; // no load more if enabled is setted to false by user.
		}

		if ((getCount() == 0)) {
			// 没有item的时候也可以上拉加载
			return true;
		} else if (getLastVisiblePosition() == (getCount() - 1)) {
			// 滑到底部后自动加载，判断listview加载的最后一项的位置是否可见.
			return (getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) != null
					&& getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom() <= getMeasuredHeight()) ? true
					: false;
		}
		return false;
	}

	/**
	 * show load more view.
	 */
	public void showFooterView() {
		// This flag is what blocks further loads. The caller must call hideFooterView when loading
		// ends, or no later load will fire.
		mLoading = true;
		mFooter.setVisibility(VISIBLE);
	}

	/**
	 * hide load more view.
	 */
	public void hideFooterView() {
		mLoading = false;
		mFooter.setVisibility(GONE);
	}

	/**
	 * returns a view use to represent loading more items.
	 * 
	 * @return the current loading view.
	 */
	private View getFooterView() {
		TextView footerView = new TextView(getContext());
		footerView.setGravity(Gravity.CENTER);
		footerView.setText(getResources().getString(R.string.common_loading_message));
		// The footer starts hidden and is shown only while a load is in progress.
		footerView.setVisibility(View.GONE);
		return footerView;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		mListener = listener;
	}

	public void setLoadEnable(boolean enabled) {
		mIsLoadingEnabled = enabled;
	}

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * listener notified when more items should be loaded.
	 */
	public interface OnLoadListener {
		/**
		 * callback function
		 */
		public void onLoad();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// This is checked only when scrolling settles, so at most one load is requested per stop,
		// not one per scroll frame.
		if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE) && (null != mListener)) {
			// The footer is shown and mLoading set before onLoad runs, so a scroll event raised
			// during onLoad cannot start a second load.
			if (canPullUp() && !mLoading) {    // moving toward the items list bottom
				showFooterView();
				mListener.onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
