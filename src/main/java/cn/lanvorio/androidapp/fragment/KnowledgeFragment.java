/*
 * Hosts a ViewPager with two child pages, recommended articles and tips, and adds a search menu
 * item that opens SearchActivity in knowledge mode. The view is built in onCreate through
 * initFragment, the pager is looked up from it, and then the adapter is attached.
 */
package cn.lanvorio.androidapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.SearchActivity;
import cn.lanvorio.androidapp.adapter.KnowledgeFragmentAdapter;
import cn.lanvorio.androidapp.helper.WeLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 知识Fragment。
 */
public class KnowledgeFragment extends BaseFragment {

    private static final String TAG = KnowledgeFragment.class.getSimpleName();

    // ViewPager
    private ViewPager mViewPager;

    // Fragment adapter
    private KnowledgeFragmentAdapter mFragmentAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        initFragment(null, R.layout.fragment_knowledge);
        initializeView();
        initializeData();
        // The cast requires the host to be an AppCompatActivity with a support action bar;
        // otherwise this throws.
        WeLog.d(TAG, "" + ((AppCompatActivity) getActivity()).getSupportActionBar().getTitle());
    }

    private void initializeView() {
        // The guard covers the case where the pager is requested before initFragment has built
        // mContent.
        if (mContent != null) {
            mViewPager = (ViewPager) mContent.findViewById(R.id.fragment_knowledge_vp);
        }
    }

    private void initializeData() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new KnowledgeRecommendFragment());
        fragments.add(new KnowledgeTipFragment());
        // getChildFragmentManager keeps the page fragments nested under this fragment, so they
        // follow its lifecycle.
        mFragmentAdapter = new KnowledgeFragmentAdapter(getActivity(), getChildFragmentManager(), fragments);
        mViewPager.setAdapter(mFragmentAdapter);
    }

    /**
     * Lazily looks the pager up again if it is still null. It can still return null when mContent
     * has not been built.
     */
    public ViewPager getViewPager() {
        if (mViewPager == null) {
            initializeView();
        }
        return mViewPager;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WeLog.d(TAG, "onCreateView");
        // Returns the prebuilt mContent from BaseFragment.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        WeLog.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_knowledge, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_fragment_knowledge_search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            // The TYPE extra tells SearchActivity which kind of content to search.
            intent.putExtra("TYPE", SearchActivity.FROM_KNOWLEDGE);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

}
