/*
 * Lists the user's running therapy projects from SyncHelper's local store and keeps them in step
 * with the server through SyncHelper.sync, which calls back onSyncSuccess or onSyncError.
 * mProjects is the list handed to the adapter, so each change clears, fills or removes entries in
 * place and then calls notifyDataSetChanged. A long press on a row restarts or stops that project:
 * the local MyProject row is changed, a ProjectOperation is queued with SyncHelper and a sync
 * follows. A tap on a row opens the control activity with the project and its current period, and
 * the toolbar sync button spins until a sync callback arrives.
 */
package cn.lanvorio.androidapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.adapter.UnderPhysiotherapyListAdapter;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.data.model.MyProject;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.data.model.ProjectOperation;
import cn.lanvorio.androidapp.data.model.ProjectPeriod;
import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.androidapp.helper.SyncHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.WeLog;

import java.util.List;

public class UnderPhysiotherapyFragment extends BaseFragment implements AdapterView.OnItemClickListener, SyncHelper.SyncListener {

    private static final String TAG = UnderPhysiotherapyFragment.class.getSimpleName();

    private UnderPhysiotherapyListAdapter mAdapter;

    /**
     * This is the same list object the adapter reads, so its contents are replaced and never the
     * reference; assigning a new list would leave the adapter showing the old one.
     */
    private List<MyProject> mProjects;

    private ListView mListView;

    private MenuItem refreshItem;


    /**
     * True from showRefreshView until a sync callback runs hideRefreshView; while it is true, taps
     * on the sync button start no new sync.
     */
    private boolean isRefresh;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the sync button never appears.
        setHasOptionsMenu(true);

        initFragment(null, R.layout.fragment_under_physiotherapy);

        // The view must be set up first, since initializeData sets the adapter on mListView.
        initializeView();
        initializeData();
    }

    /**
     * Any sync while the user was away (a day counted on the control screen, say) replaced the
     * rows and the listener, so the list shows the rows as they are now and follows a new sync.
     */
    @Override
    public void onResume() {
        super.onResume();
        mProjects.clear();
        mProjects.addAll(SyncHelper.getInstance().getLocal());
        mAdapter.notifyDataSetChanged();

        // This sync shows no spinner and leaves isRefresh false.
        SyncHelper.getInstance().sync(this);
    }

    private void initializeData() {
        mProjects = SyncHelper.getInstance().getLocal();

        mAdapter = new UnderPhysiotherapyListAdapter(getActivity(), mProjects);

        mListView.setAdapter(mAdapter);
    }

    private void initializeView() {
        mListView = (ListView) mContent.findViewById(R.id.fragment_under_physiotherapy_lv);
        mListView.setOnItemClickListener(this);

        registerForContextMenu(mListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        WeLog.d(TAG, "onCreateContextMenu");

        getActivity().getMenuInflater().inflate(R.menu.menu_context_fragment_under_physiotherapy, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is the long-pressed row and is used as an index into mProjects.
        if (id == R.id.menu_context_fragment_under_physiotherapy_restart) {

            MyProject myProject = mProjects.get(info.position);
            // Zero days counted, so the project starts again from its first period.
            myProject.setMy_project_time(0);
            DaoHelper.getInstance().getSession().getMyProjectDao().update(myProject);

            ProjectOperation operation = new ProjectOperation();
            operation.setProject_id(myProject.getProject_id());
            operation.setAction("update");
            operation.setTime(System.currentTimeMillis());
            operation.setUser_id(myProject.getUser_id());

            // Queued so the server learns of the change on the sync below; the action "update"
            // with the project and user ids identifies it.
            SyncHelper.getInstance().operation(operation);

            mAdapter.notifyDataSetChanged();

            SyncHelper.getInstance().sync(this);

        } else if (id == R.id.menu_context_fragment_under_physiotherapy_stop) {

            MyProject myProject = mProjects.get(info.position);

            // The row leaves the local store before the operation is queued, in the same order as
            // restart.
            DaoHelper.getInstance().getSession().getMyProjectDao().delete(myProject);


            ProjectOperation operation = new ProjectOperation();
            operation.setAction("delete");
            operation.setProject_id(myProject.getProject_id());
            operation.setTime(System.currentTimeMillis());
            operation.setUser_id(myProject.getUser_id());


            SyncHelper.getInstance().operation(operation);

            // The project is removed by position only after its row object was read above, so the
            // index still points at the deleted project here.
            mProjects.remove(info.position);

            mAdapter.notifyDataSetChanged();

            SyncHelper.getInstance().sync(this);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_fragment_under_physiotherapy, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_fragment_under_physiotherapy_sync) {


            // A tap while a sync is running gets only the default handling.
            if (isRefresh)
                return super.onOptionsItemSelected(item);

            showRefreshView(item);

            SyncHelper.getInstance().sync(this);
        }

        return super.onOptionsItemSelected(item);
    }

    private void showRefreshView(MenuItem item) {
        // Clears any earlier spinner first, so its animation does not keep running on a view that
        // is no longer shown.
        hideRefreshView();

        refreshItem = item;

        // This rotating ImageView replaces the item's icon until hideRefreshView sets the action
        // view back to null.
        ImageView imageView = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.common_action_bar_refresh, null);

        refreshItem.setActionView(imageView);

        Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        // The animation repeats without end; only clearAnimation in hideRefreshView stops it.
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        imageView.startAnimation(rotateAnimation);

        isRefresh = true;
    }

    /**
     * Both sync callbacks call this. It also resets isRefresh when no spinner was shown, as after
     * the silent sync in onResume.
     */
    private void hideRefreshView() {
        if (refreshItem != null) {
            View view = refreshItem.getActionView();

            if (view != null) {
                view.clearAnimation();
                refreshItem.setActionView(null);
            }
        }

        isRefresh = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyProject myProject = mProjects.get(position);
        Project project = DaoHelper.getInstance().getSession().getProjectDao().queryBuilder().where(ProjectDao.Properties.Project_id.eq(myProject.getProject_id()))
                .unique();

        // A project whose counted days equal its total days is finished, and tapping it does not
        // open the control screen.
        if(project != null && myProject.getMy_project_time() == project.getProject_time()){
            ToastHelper.toast(getActivity(), R.string.fragment_under_physiotherapy_already_finish);
            return;
        }

        if (project != null && myProject != null) {

            Intent intent = new Intent(getActivity(), ReflectHelper.getInstance().getControlActivityClass());

            int dayCount = myProject.getMy_project_time();

            List<ProjectPeriod> periodList = project.getProject_detail();

            // find the period the current day falls into
            int passedDays = 0;
            // Periods run back to back, and passedDays is the total length of the periods before
            // i. Period i therefore covers days passedDays+1 to passedDays+length; for i=0 that
            // equals the 1..length the defaults give.
            for (int i = 0; i < periodList.size(); i++) {
                ProjectPeriod p = periodList.get(i);

                int start = 1, end = p.getDetail_time();

                if (i != 0) {
                    start = passedDays + 1;
                    end = passedDays + p.getDetail_time();
                }
                // dayCount counts days already done, so each bound is compared one lower. With
                // periods of 3 and 5 days, dayCount 0 to 2 gives index 0, and dayCount 4 gives
                // index 1, because days 4 to 8 are tested as 3 to 7. A dayCount past every period
                // adds no index extra.
                if (dayCount >= start - 1 && dayCount <= end - 1) {
                    intent.putExtra("PERIOD_INDEX_KEY", i);
                    break;
                }
                passedDays += p.getDetail_time();
            }

            intent.putExtra("PROJECT_KEY", project);

            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onSyncSuccess(List<MyProject> myProjects) {

        // The list is cleared first, so a null or empty result leaves it empty instead of showing
        // stale rows.
        mProjects.clear();

        if (myProjects != null && myProjects.size() > 0) {

            WeLog.d(TAG, "myProjects not null");
            mProjects.addAll(myProjects);
        }
        mAdapter.notifyDataSetChanged();

        hideRefreshView();

        ToastHelper.toast(getActivity(), R.string.fragment_under_physiotherapy_sync_success_toast);
    }

    /**
     * The error string from SyncHelper is shown to the user as it is.
     */
    @Override
    public void onSyncError(String error) {
        hideRefreshView();

        ToastHelper.toast(getActivity(), error);
    }
}
