/*
 * Lists the current user's history projects from the local database. The list is rebuilt on every
 * resume, so it reflects changes made elsewhere. A long press offers a delete that removes the row
 * from the database and from the in-memory list. A tap looks up the matching Project and opens its
 * detail screen.
 */
package cn.lanvorio.androidapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.PhysiotherapyProjectDetailActivity;
import cn.lanvorio.androidapp.adapter.HistoryPhysiotherapyListAdapter;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.MyHistoryProjectDao;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.MyHistoryProject;
import cn.lanvorio.androidapp.data.model.Project;

import java.util.List;

/**
 * 历史理疗
 */
public class HistoryPhysiotherapyFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mListView;

    private List<MyHistoryProject> mHistoryProjects;

    private HistoryPhysiotherapyListAdapter mAdapter;

    private long mUserId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // No processor is bound; this screen reads only the local DAO session.
        initFragment(null, R.layout.fragment_history_physiotherapy);
        mListView = (ListView) mContent.findViewById(R.id.fragment_history_physiotherapy_lv);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The query runs on each resume, and a new adapter is made each time, so mHistoryProjects
        // and mAdapter always refer to the same list.
        mUserId = WehealDataCenter.getInstance().getCurrentUser().getUser_id();
        mHistoryProjects = DaoHelper
                .getInstance().getSession().getMyHistoryProjectDao().
                        queryBuilder().where(MyHistoryProjectDao.Properties.User_id.eq(mUserId))
                .list();
        mAdapter = new HistoryPhysiotherapyListAdapter(getActivity(), mHistoryProjects);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        registerForContextMenu(mListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.menu_context_fragment_history_physiotherapy, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // position indexes mHistoryProjects directly, because the adapter was built from that same
        // list.
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.menu_context_fragment_history_physiotherapy_delete) {
            // The row is deleted from the database first, then removed by index from the list
            // (List.remove(int)), then the adapter is told to redraw. For example, deleting
            // position 2 of 5 leaves 4 rows, with the old position 3 now at 2.
            DaoHelper.getInstance().getSession().getMyHistoryProjectDao().delete(mHistoryProjects.get(contextMenuInfo.position));
            mHistoryProjects.remove(contextMenuInfo.position);
            mAdapter.notifyDataSetChanged();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyHistoryProject myProject = mHistoryProjects.get(position);
        // A history row keeps only a project id. The full Project comes from the project table,
        // and unique() returns null when no row matches, so the tap is ignored.
        Project project = DaoHelper.getInstance().getSession().getProjectDao().
                queryBuilder().where(ProjectDao.Properties.Project_id.eq(myProject.getProject_id())).unique();
        if (project != null) {
            Intent intent = new Intent(getActivity(), PhysiotherapyProjectDetailActivity.class);
            // The detail screen reads the Project under the "PROJECT" extra key.
            intent.putExtra("PROJECT", project);
            startActivity(intent);
        }
    }
}
