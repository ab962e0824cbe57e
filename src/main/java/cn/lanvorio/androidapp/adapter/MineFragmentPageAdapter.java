/*
 * Gives a pager two pages: each page comes from the fragment list in its order, and each title is
 * read from a fixed array of string resources with the same index. The fragment list and TITLE_IDS
 * line up by position, so they must stay the same length and order.
 */
package cn.lanvorio.androidapp.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.lanvorio.androidapp.R;

import java.util.List;

/**
 * Pages of the mine screen: projects under way, then finished ones. The page titles are what the
 * action bar TabLayout shows.
 */
public class MineFragmentPageAdapter extends FragmentPagerAdapter {

    /**
     * Index 0 titles the first fragment and index 1 the second, so the list must hold its pages in
     * that order.
     */
    private static final int[] TITLE_IDS = {
            R.string.fragment_mine_under_physiotherapy_title,
            R.string.fragment_mine_history_physiotherapy_title
    };

    private Context mContext;
    private List<Fragment> mFragments;

    public MineFragmentPageAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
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
        // The position indexes the fixed array, so a list longer than two throws
        // ArrayIndexOutOfBoundsException when the third title is asked for.
        return mContext.getString(TITLE_IDS[position]);
    }
}
