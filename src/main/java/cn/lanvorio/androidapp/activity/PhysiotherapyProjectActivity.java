/*
 * Shows physiotherapy projects in a grid. onCreate creates the processor, binds the grid, and then
 * initData creates an empty list shared with the adapter and asks the processor for cached
 * projects. The processor answers through onGetSuccess or onGetError, and onDestroy passes the
 * teardown on to it.
 */
package cn.lanvorio.androidapp.activity;

import android.os.Bundle;
import android.widget.GridView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.adapter.PhysiotherapyProjectListAdapter;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.processor.activity.PhysiotherapyProjectProcessor;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 理疗项目
 *
 */
public class PhysiotherapyProjectActivity extends BaseActivity
        implements PhysiotherapyProjectProcessor.IPhysiotherapyProjectCallback {
    private static final String TAG = PhysiotherapyProjectActivity.class.getSimpleName();
    // 理疗项目列表
    private GridView mListView;
    /**
     * The adapter holds this same list, so it is changed only in place and never replaced.
     */
    private List<Project> mProjects;
    // 理疗项目列表适配器
    private PhysiotherapyProjectListAdapter mAdapter;
    // 理疗项目业务
    private PhysiotherapyProjectProcessor mPhysiotherapyProjectProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhysiotherapyProjectProcessor = new PhysiotherapyProjectProcessor(this);
        initActivity(mPhysiotherapyProjectProcessor, R.string.title_activity_physiotherapy_project, true,
                R.layout.activity_physiotherapy_project);
        initView();
        // initData must run after initView because it sets the adapter on the grid that initView
        // found.
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mProjects = new ArrayList<Project>();
        mAdapter = new PhysiotherapyProjectListAdapter(this, mProjects);
        mListView.setAdapter(mAdapter);
        mPhysiotherapyProjectProcessor.getFromCache();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        mListView = (GridView) findViewById(R.id.activity_physiotherapy_project_gv);
        // The two true flags pause image loading while the grid scrolls and while it flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true));
    }

    @Override
    public void onGetSuccess(List<Project> projects) {
        // A null or empty result keeps the items already shown, but the adapter is told to refresh
        // either way.
        if (projects != null && projects.size() > 0) {
            mProjects.clear();
            mProjects.addAll(projects);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGetError(String errMsg) {
        ToastHelper.toast(this, errMsg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The processor's own cleanup runs after the activity's.
        mPhysiotherapyProjectProcessor.onDestroy();
    }
}
