/*
 * Shows two fragments, UnderPhysiotherapyFragment followed by HistoryPhysiotherapyFragment, in a
 * ViewPager whose tabs sit in a TabLayout inside a custom action bar view. When UserHelper reports
 * the login as not correct, the activity finishes before any layout is set.
 */
package cn.lanvorio.androidapp.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.adapter.MineFragmentPageAdapter;
import cn.lanvorio.androidapp.fragment.HistoryPhysiotherapyFragment;
import cn.lanvorio.androidapp.fragment.UnderPhysiotherapyFragment;
import cn.lanvorio.androidapp.helper.UserHelper;

import java.util.ArrayList;
import java.util.List;

public class MineActivity extends BaseActivity{

    private static final String TAG = MineActivity.class.getSimpleName();
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private MineFragmentPageAdapter mPagerAdapter;
    private List<Fragment> mFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!UserHelper.getInstance().isLoginCorrect()){
            finish();
        }else {
            super.initActivity(-1, true, R.layout.activity_mine);
            // The title is replaced by a custom view, and initView looks up the TabLayout inside
            // that view, so it must be installed first.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.view_actionbar_acrivity_mine);
            // initData must run before initView because the adapter it builds is handed to the
            // ViewPager there.
            initData();
            initView();
        }
    }

    private void initData(){
        mFragments = new ArrayList<>();
        // The order in this list is the order of the pages and their tabs.
        mFragments.add(new UnderPhysiotherapyFragment());
        mFragments.add(new HistoryPhysiotherapyFragment());
        mPagerAdapter = new MineFragmentPageAdapter(this, getSupportFragmentManager(), mFragments);
    }

    private void initView() {
        mTabLayout = (TabLayout)(getSupportActionBar().getCustomView())
                .findViewById(R.id.view_actionbar_activity_mine_tablayout);
        mViewPager = (ViewPager)findViewById(R.id.activity_mine_vp);
        mViewPager.setAdapter(mPagerAdapter);
        // setupWithViewPager creates one tab for each adapter page and keeps tab selection and
        // paging in step.
        mTabLayout.setupWithViewPager(mViewPager);
    }
}
