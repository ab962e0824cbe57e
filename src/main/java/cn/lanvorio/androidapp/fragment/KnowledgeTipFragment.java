/*
 * Shows a paged list of knowledge articles that supports pull-to-refresh and load-more. onCreate
 * creates a KnowledgeProcessor with this fragment as its callback and hands it to initFragment
 * with the layout. It then wires the widgets and asks the processor for cached data; results come
 * back through onListSuccess or onListError. A refresh requests page 1 with cursor 0, and
 * load-more requests mPageNum+1 with mLastId. onListSuccess keeps those two fields and the shared
 * mArticles list in step.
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
 * @description 专业知识界面
 */
public class KnowledgeTipFragment extends BaseFragment implements KnowledgeProcessor.IKnowledgeCallback
{
    private static final String TAG=KnowledgeTipFragment.class.getSimpleName();

    /**
     * 控件
     */
    private CustomerListView mListView;//显示Knowledge数据的ListView
    private CustomerSwipeRefreshLayout mRefreshLayout;//下拉刷新控件

    /**
     * 适配器
     */
    private KnowledgeListAdapter mAdapter;

    /**
     * 业务处理器
     */
    private KnowledgeProcessor mKnowledgeProcessor;

    /**
     * 数据
     */
    private List<Knowledge> mArticles;
    /**
     * Starts at 0, so the first load-more before any data asks for page 1. Page 1 sets it back to
     * 0; otherwise it changes only when a non-empty page arrives.
     */
    private int mPageNum;//当前是第几页
    /**
     * Passed back as the cursor on load-more. Like mPageNum, it is reset by page 1 and otherwise
     * set only from a non-empty result, so an empty later page does not move it.
     */
    private int mLastId;//当前数据集合最后一条数据的id(这里是文章的id)


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //表明当前的Fragment需要添加Toolbar上的menu
        setHasOptionsMenu(true);

        // Created before initFragment receives it, and before initView's listeners and initData's
        // getFromCache use it.
        mKnowledgeProcessor=new KnowledgeProcessor(this);
        initFragment(mKnowledgeProcessor,R.layout.fragment_knowledge_tip);

        // initView must run before initData, because initData sets the adapter on the mListView
        // that initView looks up.
        initView();
        initData();
    }


    //初始化控件
    private void initView()
    {
        //通过mContent指向的View获取控件
        mListView=(CustomerListView)mContent.findViewById(R.id.fragment_knowledge_tip_lv);
        mRefreshLayout=(CustomerSwipeRefreshLayout) mContent.findViewById(R.id.fragment_knowledge_tip_srl);

        //设置下拉刷新
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                //加载第一页的专业知识
                mKnowledgeProcessor.get(1,2,0);
            }
        });

        //设置上拉加载
        mListView.setOnLoadListener(new CustomerListView.OnLoadListener()
        {
            @Override
            public void onLoad()
            {
                // Example: after page 3 arrived with last id 57, this asks for page 4 with cursor
                // 57. Before any data has arrived, it asks for page 1 with cursor 0.
                mKnowledgeProcessor.get(mPageNum+1,2,mLastId);
            }
        });
    }


    //初始化数据
    private void initData()
    {
        mArticles=new ArrayList<>();
        // mArticles is given to the adapter here and is later only changed in place (cleared or
        // appended), never replaced, before notifyDataSetChanged is called.
        mAdapter=new KnowledgeListAdapter(getActivity(),mArticles);
        mListView.setAdapter(mAdapter);

        mKnowledgeProcessor.getFromCache(2);
    }


    @Override
    public void onDestroy()
    {
        // The processor is created once in onCreate and is released here.
        super.onDestroy();

        //销毁Processor
        mKnowledgeProcessor.onDestroy();
    }


    @Override
    public void onListSuccess(int current_page_num,List<Knowledge> articles,int lastId)
    {
        // Page 1 is a full reload: both loading indicators stop, and the list and paging state
        // start over even if the new page is empty, so an empty refresh leaves an empty list.
        if(current_page_num==1)
        {
            //第一页
            //停止刷新动画
            mRefreshLayout.setRefreshing(false);
            mListView.hideFooterView();
            //清空原来的数据
            mArticles.clear();
            mPageNum=0;
            mLastId=0;
        }
        else
        {
            //大于1页
            //隐藏加载更多控件
            mListView.hideFooterView();

            // For a later page, a null or empty result ends here with a toast. The list, mPageNum
            // and mLastId stay unchanged, so the next load-more asks for the same page again.
            if(articles==null||articles.size()==0)
            {
                //说明没有更多的文章
                //显示toast提示
                ToastHelper.toast(getActivity(),R.string.fragment_knowledge_last_data_toast);
                return;
            }
        }

        // Reached for page 1 or for a non-empty later page. Example: page 2 with 10 articles and
        // lastId 40 appends ten items and sets mPageNum to 2 and mLastId to 40.
        if(articles!=null&&articles.size()>0)
        {
            mLastId=lastId;
            mPageNum=current_page_num;

            mArticles.addAll(articles);//有新数据加载进来
        }

        //提示更新adapter
        //注：这里必须执行，如果articles==null||articles.size()==0
        //（也就是没有加载到新的数据）时，原有数据在下拉刷新时已经被清空了
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Stops only one indicator: the load-more footer if it is loading, otherwise the refresh
     * spinner. The list and paging state are left as they were, so the same request can be
     * repeated.
     */
    @Override
    public void onListError(String error_msg)
    {
        //停止刷新动画
        if(mListView.isLoading())
        {
            //隐藏刷新动画
            mListView.hideFooterView();
        }
        else if(mRefreshLayout.isRefreshing())
        {
            //隐藏刷新动画
            mRefreshLayout.setRefreshing(false);
        }

        //提示失败Toast
        ToastHelper.toast(getActivity(),error_msg);
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        WeLog.d(TAG,"destroy");
        // Clears any refresh spinner still running when the view is torn down.
        mRefreshLayout.setRefreshing(false);
    }
}
