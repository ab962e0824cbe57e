/*
 * Pager adapter over a given fragment list, with each page's title taken from TITLE_IDS at the
 * same position.
 */
package cn.lanvorio.androidapp.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.lanvorio.androidapp.R;

import java.util.List;

/**
 * Pages of the knowledge screen: recommended articles, then professional tips. The page titles
 * are what the action bar TabLayout shows.
 */
public class KnowledgeFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by page position, so the fragment list must hold at most two pages, in this order; a
     * third page would have no title.
     */
    private static final int[] TITLE_IDS = {
            R.string.fragment_knowledge_recommend_title,
            R.string.fragment_knowledge_tip_title
    };

    private Context mContext;
    private List<Fragment> mFragments;

    public KnowledgeFragmentAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mContext = context;
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(TITLE_IDS[position]);
    }
}
