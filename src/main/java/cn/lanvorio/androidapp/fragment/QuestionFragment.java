/*
 * Shows a paged question list with pull-to-refresh and load-more, topped by a carousel of top
 * questions that advances on its own. QuestionProcessor is created with this fragment as its
 * callback. A refresh requests page 1 with cursor 0, and load-more requests mPageNum+1 with
 * mLastId. onListSuccess rebuilds or extends mQuestions and, on page 1, refills mTopQuestions and
 * adds or removes the header view. A Timer thread fires every five seconds and, unless the
 * carousel is being dragged, posts a message to mHandler, which moves the ViewPager forward one
 * page on the main thread.
 */
package cn.lanvorio.androidapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.AskQuestionActivity;
import cn.lanvorio.androidapp.activity.LoginActivity;
import cn.lanvorio.androidapp.activity.SearchActivity;
import cn.lanvorio.androidapp.adapter.QuestionHeaderViewPageAdapter;
import cn.lanvorio.androidapp.adapter.QuestionListAdapter;
import cn.lanvorio.androidapp.data.model.Question;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.fragment.QuestionProcessor;
import cn.lanvorio.androidapp.widget.CustomerListView;
import cn.lanvorio.androidapp.widget.CustomerSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @description 交流页面
 */
public class QuestionFragment extends BaseFragment implements QuestionProcessor.ISocialCallback
{
    private static final String TAG=QuestionFragment.class.getSimpleName();

    /**
     * 控件
     */
    private CustomerListView mListView;//显示Question数据的ListView
    /**
     * Disabled by enableDisableSwipeRefresh while the carousel scrolls, so a horizontal drag is
     * not taken as a pull-down.
     */
    private CustomerSwipeRefreshLayout mRefreshLayout;//下拉刷新控件
    //轮播控件相关
    private View mHeaderView;
    private ViewPager mHeaderViewPager;
    /**
     * Written on the main thread by the page listener and read on the Timer thread, hence
     * volatile.
     */
    private volatile boolean mIsScrolling;//ViewPager是否正在滑动
    
    /**
     * 数据
     */
    private List<Question> mQuestions;//存放Question数据
    /**
     * Reset to 0 by page 1 and otherwise set only from a non-empty page, so an empty later page
     * does not move it.
     */
    private int mPageNum;//当前是第几页
    private int mLastId;//当前数据集合最后一条数据的id(这里是Question的id)
    //轮播控件相关
    private List<Question> mTopQuestions=new ArrayList<>();
    
    /**
     * 适配器
     */
    private QuestionListAdapter mAdapter;
    //轮播控件相关
    private QuestionHeaderViewPageAdapter mHeaderAdapter;
    /**
     * Four dot slots, filled from the header's dot container in initializeView. setIndicator and
     * onListSuccess loop over all four.
     */
    private ImageView[] mIndicators=new ImageView[4];
    
    /**
     * 业务处理器
     */
    private QuestionProcessor mQuestionProcessor;
    
    //轮播定时器
    private Timer mTimer;
    
    /**
     * 用来处理通知轮播的Header往前走的Handler对象
     */
    private Handler mHandler=new Handler()
    {
        // Handler() binds to the looper of the thread that constructs the fragment, so messages
        // sent from the Timer thread are handled there, where the ViewPager may be touched.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            //ViewPager向下一页滑动
            int index=mHeaderViewPager.getCurrentItem();
            // Example with a count of 5: item 4 wraps to 0, and item 2 moves to 3. The message
            // carries no data; only the current item is read.
            if(index==mHeaderAdapter.getCount()-1)
            {
                //最后一页
                //向前滚动到第一页
                index=0;
            }
            else
            {
                //向后滑动一页
                index++;
            }
            // The smooth scroll fires onPageSelected, which moves the indicator dot.
            mHeaderViewPager.setCurrentItem(index,true);
        }
    };
    
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //表明当前的Fragment需要添加Toolbar上的menu
        setHasOptionsMenu(true);

        // Created before initFragment receives it, and before the listeners and initData use it.
        mQuestionProcessor=new QuestionProcessor(this);
        initFragment(mQuestionProcessor,R.layout.fragment_question);

        initializeView();
        initData();
    }


    //初始化数据
    private void initData()
    {
        mQuestions=new ArrayList<Question>();
        mAdapter=new QuestionListAdapter(getActivity(),mQuestions);
        mListView.setAdapter(mAdapter);

        mQuestionProcessor.getFromCache();

        //每5秒轮播一次
        mTimer=new Timer();
        // The first tick comes after five seconds and then one every five seconds on the Timer's
        // own thread. Ticks are skipped until onListSuccess has created a non-empty header
        // adapter, and also while the user is scrolling the carousel.
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if(mHeaderViewPager!=null&&mHeaderAdapter!=null&&mHeaderAdapter.getCount()>0)
                {
                    if(!mIsScrolling)
                    {
                        mHandler.obtainMessage().sendToTarget();
                    }
                }
            }
        },5000L,5000L);
    }

    
    //初始化控件
    private void initializeView()
    {
        //通过mContent指向的View获取控件
        mListView=(CustomerListView)mContent.findViewById(R.id.fragment_social_lv);

        /**************************头布局ViewPager start*************************/
        mHeaderView=LayoutInflater.from(getActivity()).inflate(R.layout.view_header_fragment_question,null);
        // The header is inflated once with no parent and kept in mHeaderView, so onListSuccess can
        // add and remove this same view instance.
        mHeaderViewPager=(ViewPager)mHeaderView.findViewById(R.id.fragment_question_header_vp);
        LinearLayout dotWrapper=(LinearLayout) mHeaderView.findViewById(R.id.fragment_question_header_dot_ll);
        // Each child of the dot container is cast to an ImageView and stored in order.
        for (int i=0;i<dotWrapper.getChildCount();i++)
        {
            mIndicators[i]=(ImageView)dotWrapper.getChildAt(i);
        }
        /**************************头布局ViewPager end*************************/

        mRefreshLayout=(CustomerSwipeRefreshLayout) mContent.findViewById(R.id.fragment_social_srl);

        //设置下拉刷新
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                //加载第一页的问题
                WeLog.d(TAG,"onRefreshing");
                // A refresh always starts from page 1 with cursor 0, whatever has already been
                // loaded.
                mQuestionProcessor.get(1,0);
            }
        });

        //设置上拉加载
        mListView.setOnLoadListener(new CustomerListView.OnLoadListener()
        {
            @Override
            public void onLoad()
            {
                // Example: after page 2 arrived with last id 120, this asks for page 3 with cursor
                // 120.
                mQuestionProcessor.get(mPageNum+1,mLastId);
            }
        });

        /**************************轮播ViewPager监听 start*************************/
        mHeaderViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                //设置页码指示器
                setIndicator(position);
            }

            // Idle re-enables refresh. Dragging or settling disables it and also sets
            // mIsScrolling, which pauses the auto-advance.
            @Override
            public void onPageScrollStateChanged(int state)
            {
                //ViewPager滑动时禁用SwipeRefreshLayout的下拉刷新
                enableDisableSwipeRefresh(state==ViewPager.SCROLL_STATE_IDLE);
            }
        });
        /**************************轮播ViewPager监听 end*************************/
    }


    /**
     * 根据轮播ViewPager是否空闲启用或禁用SwipeRefreshLayout，并记录是否正在滑动
     */
    private void enableDisableSwipeRefresh(boolean enable)
    {
        // mIsScrolling is the inverse of enable, so the timer skips exactly the ticks that fall
        // while refresh is disabled.
        mIsScrolling=!enable;
        if (mRefreshLayout != null)
        {
            mRefreshLayout.setEnabled(enable);
        }
    }


    /**
     * 设置页码指示器
     */
    private void setIndicator(int position)
    {
        if(mHeaderAdapter!=null&&mHeaderAdapter.getRealCount()>0)
        {
            // Example: with a real count of 3, position 301 gives index 1. The second dot gets the
            // chosen image and every other dot, hidden or not, gets the unchosen one.
            int index=position%mHeaderAdapter.getRealCount();
            for(int i=0;i<mIndicators.length;i++)
            {
                if(i==index)
                {
                    mIndicators[i].setImageResource(R.drawable.fragment_question_header_choose_dot);
                }
                else
                {
                    mIndicators[i].setImageResource(R.drawable.fragment_question_header_unchoose_dot);
                }
            }
        }
    }


    @Override
    public void onListSuccess(int current_page_num,List<Question> questions,List<Question> topQuestions,int lastId)
    {
        // Page 1 clears the list, the paging state and the top questions before refilling them,
        // even if the new results are empty.
        if(current_page_num==1)
        {
            //第一页
            //停止刷新动画
            mRefreshLayout.setRefreshing(false);
            mListView.hideFooterView();
            //清空原来的数据
            mQuestions.clear();
            mPageNum=0;
            mLastId=0;
            // Cleared in place because the header adapter, created only once, was given this same
            // list.
            mTopQuestions.clear();

            /**************************头布局ViewPager数据 start*************************/
            if(topQuestions!=null&&topQuestions.size()>0)
            {
                mTopQuestions.addAll(topQuestions);
                //初始化轮播ViewPager
                if(mHeaderAdapter==null)
                {
                    // Created on the first non-empty top list only; later refreshes reuse it with
                    // the refilled list.
                    mHeaderAdapter=new QuestionHeaderViewPageAdapter(getActivity(),mTopQuestions);
                    mHeaderViewPager.setAdapter(mHeaderAdapter);
                }

                //头布局处理
                //注：这里必须要判断头布局View没有被添加过
                if(mListView.getHeaderViewsCount()==0)
                {
                    //说明之前没有头布局
                    //添加头布局
                    mListView.addHeaderView(mHeaderView);
                }

                //只显示与置顶问题数量相同的指示点
                for(int i=0;i<mIndicators.length;i++)
                {
                    // Shows dots only for the first topQuestions.size() slots. Example: 2 top
                    // questions leave dots 0 and 1 visible and hide dots 2 and 3.
                    if(i<topQuestions.size())
                    {
                        //可见
                        mIndicators[i].setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        //不可见
                        mIndicators[i].setVisibility(View.GONE);
                    }
                }
                //让ViewPager从一个较大的位置开始，使轮播可以向前后两个方向滑动
                mHeaderViewPager.setCurrentItem(topQuestions.size()*100);
                // Example: with 3 top questions the pager starts at item 300, and
                // setIndicator(300) selects dot 0 because 300 % 3 is 0.
                setIndicator(topQuestions.size()*100);
            }
            else
            {
                //说明没有头布局
                if(mListView.getHeaderViewsCount()==1)
                {
                    //说明之前有头布局
                    //删除头布局
                    mListView.removeHeaderView(mHeaderView);
                }
            }
            //置顶问题已更新，通知轮播适配器
            if(mHeaderAdapter!=null)
            {
                // Runs on every page-1 result once the adapter exists, including when the top list
                // has just become empty.
                mHeaderAdapter.notifyDataSetChanged();
            }
            /**************************头布局ViewPager数据 end*************************/
        }
        else
        {
            //大于1页
            //隐藏加载更多控件
            mListView.hideFooterView();

            // For a later page, a null or empty result ends here with a toast, leaving the list
            // and paging state unchanged.
            if(questions==null||questions.size()==0)
            {
                //说明没有更多的问题
                //显示toast提示
                ToastHelper.toast(getActivity(),R.string.fragment_question_last_data_toast);
                return;
            }
        }

        // Example: page 3 with 10 questions and lastId 95 appends ten items and sets mPageNum to 3
        // and mLastId to 95.
        if(questions!=null&&questions.size()>0)
        {
            mLastId=lastId;
            mPageNum=current_page_num;

            mQuestions.addAll(questions);//有新数据加载进来
        }

        //提示更新adapter
        //注：这里必须执行，如果questions==null||questions.size()==0
        //（也就是没有加载到新的数据）时，原有数据在下拉刷新时已经被清空了
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Stops only one indicator: the load-more footer if it is loading, otherwise the refresh
     * spinner. The lists and paging state are left as they were.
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
    public void onDestroy()
    {
        // The timer is cancelled here, so no more ticks post to mHandler, and the processor is
        // released.
        super.onDestroy();

        //停止轮播
        mTimer.cancel();
        //销毁Processor
        mQuestionProcessor.onDestroy();
    }

    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_fragment_quuestion,menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId=item.getItemId();
        // Asking a question requires login. Search opens without a check and passes TYPE so the
        // search screen knows it came from this screen.
        if(itemId==R.id.menu_fragment_social_ask)
        {
            //跳转到提问页面
            if(UserHelper.getInstance().isLoginCorrect())
            {
                //已经登录
                startActivity(new Intent(getActivity(),AskQuestionActivity.class));
            }
            else
            {
                //没有登录，跳转到登录
                startActivity(new Intent(getActivity(),LoginActivity.class));
            }
        }
        else if(itemId==R.id.menu_fragment_social_search)
        {
            //跳转到搜索页面
            Intent searchIntent=new Intent(getActivity(),SearchActivity.class);
            searchIntent.putExtra("TYPE",SearchActivity.FROM_SOCIAL);
            startActivity(searchIntent);
        }
        // Returns the superclass result for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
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
