/*
 * Adapter that fills each row of the user's history list from a MyHistoryProject. For each row
 * getView runs a database query for the project with the same id, and takes the row's image and
 * title from that project. The finish time is formatted as a date into a string resource. Views
 * are reused through a ViewHolder kept in each row's tag.
 */
package cn.lanvorio.androidapp.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.data.model.MyHistoryProject;
import cn.lanvorio.androidapp.data.model.Project;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Lists the user's finished projects. Each row looks up the Project with the same id to get its
 * image and name.
 */
public class HistoryPhysiotherapyListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held as given; changes made by the caller show only after notifyDataSetChanged.
     */
    private List<MyHistoryProject> mData;

    public HistoryPhysiotherapyListAdapter(Context context, List<MyHistoryProject> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its views looked up; a reused row gets them back from
        // its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_fragment_history_physiotherapy, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.fragment_history_physiotherapy_item_icon_iv);
            holder.title = (TextView) convertView.findViewById(R.id.fragment_history_physiotherapy_item_title_tv);
            holder.time = (TextView) convertView.findViewById(R.id.fragment_history_physiotherapy_item_time_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MyHistoryProject history = mData.get(position);
        // A query runs on every bind; unique() gives null when no project has this id, and then
        // the image and title are not set.
        Project project = DaoHelper.getInstance().getSession().getProjectDao()
                .queryBuilder().where(ProjectDao.Properties.Project_id.eq(
                        history.getProject_id())).unique();
        if (project != null) {
            ImageLoader.getInstance().displayImage(project.getProject_image(), holder.icon);
            holder.title.setText(project.getProject_name());
        }
        // Without a finish time the time text is not set.
        if (history.getFinish_time() != null) {
            // The date is formatted as year-month-day and put into the resource string's
            // placeholder.
            holder.time.setText(String.format(mContext.getString(R.string.fragment_history_physiotherapy_finish_time),
                    DateFormat.format("yyyy-MM-dd", history.getFinish_time())));
        }
        return convertView;
    }

    /**
     * Caches a row's three views so they are looked up only once per inflated row.
     */
    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView time;
    }
}
