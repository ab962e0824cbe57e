/*
 * Shows recommended health articles in a list that supports pull-to-refresh and load-more.
 * KnowledgeProcessor fills the first page from cache at start, then fetches pages, and reports
 * back through onListSuccess or onListError. The fields mPageNum and mLastId act as a paging
 * cursor: page 1 resets them, and each non-empty page advances them. Refresh asks for page 1 with
 * last id 0, while load-more asks for mPageNum + 1 with mLastId.
 */
package cn.lanvorio.androidapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.adapter.KnowledgeListAdapter;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.fragment.KnowledgeProcessor;
import cn.lanvorio.androidapp.widget.CustomerListView;
import cn.lanvorio.androidapp.widget.CustomerSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 知识推荐Fragment。
 */
public class KnowledgeRecommendFragment extends BaseFragment implements KnowledgeProcessor.IKnowledgeCallback {

    private static final String TAG = KnowledgeRecommendFragment.class.getSimpleName();

    // Processor
    private KnowledgeProcessor mKnowledgeProcessor;

    // 上拉加载ListView
    private CustomerListView mListView;

    // 下拉刷新控件
    private CustomerSwipeRefreshLayout mRefreshLayout;

    // ListView数据适配器
    private KnowledgeListAdapter mAdapter;

    // 文章源数据
    private List<Knowledge> mArticles;

    // 最后一项id
    private int mLastId;

    // 当前页码
    private int mPageNum;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mKnowledgeProcessor = new KnowledgeProcessor(this);
        // Uses the tip layout and its view ids.
        initFragment(mKnowledgeProcessor, R.layout.fragment_knowledge_tip);
        initView();
        initData();
    }

    private void initView() {
        mListView = (CustomerListView) mContent.findViewById(R.id.fragment_knowledge_tip_lv);
        mRefreshLayout = (CustomerSwipeRefreshLayout) mContent.findViewById(R.id.fragment_knowledge_tip_srl);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mKnowledgeProcessor.get(1, 1, 0);
            }
        });
        mListView.setOnLoadListener(new CustomerListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Example: after page 1 arrives with lastId 40, this requests page 2 with lastId
                // 40.
                mKnowledgeProcessor.get(mPageNum + 1, 1, mLastId);
            }
        });
    }

    private void initData() {
        mArticles = new ArrayList<>();
        mAdapter = new KnowledgeListAdapter(getActivity(), mArticles);
        mListView.setAdapter(mAdapter);
        // Shows cached page 1 first. The result comes back through onListSuccess like a network
        // page.
        mKnowledgeProcessor.getFromCache(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mKnowledgeProcessor.onDestroy();
    }

    @Override
    public void onListSuccess(int pageNum, List<Knowledge> result, int lastId) {
        // Page 1 replaces the list and resets the cursor before the new items are added. For page
        // 1, an empty result leaves the list cleared and mPageNum at 0, so the next load-more asks
        // for page 1 again.
        if (pageNum == 1) {
            mRefreshLayout.setRefreshing(false);
            mListView.hideFooterView();
            mArticles.clear();
            mPageNum = 0;
            mLastId = 0;
        } else {
            mListView.hideFooterView();
            // For a later page, an empty result keeps the cursor unchanged, so another load-more
            // requests the same page again.
            if (result == null || result.size() == 0) {
                ToastHelper.toast(getActivity(), R.string.fragment_knowledge_last_data_toast);
                return;
            }
        }
        if (result != null && result.size() > 0) {
            // The log shows the first item's id, while the cursor takes the lastId passed to this
            // method.
            WeLog.d(TAG, "lastId = " + result.get(0).getLast_health_article_id());
            mLastId = lastId;
            mPageNum = pageNum;
            mArticles.addAll(result);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListError(String error) {
        // Only one indicator is cleared. A load-more in progress takes priority over a refresh.
        if (mListView.isLoading()) {
            mListView.hideFooterView();
        } else if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
        ToastHelper.toast(getActivity(), error);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WeLog.d(TAG, "destroy");
        // Stops the refresh spinner so it is not left running when the view is rebuilt.
        mRefreshLayout.setRefreshing(false);
    }
}
