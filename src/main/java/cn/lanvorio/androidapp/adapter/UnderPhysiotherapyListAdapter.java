/*
 * Supplies list rows for MyProject entries, each row showing the matching Project's image and name
 * and a formatted time line. getView reuses recycled row views through a ViewHolder kept in the
 * view's tag. For each row it looks up the Project by project id through the DAO session, and
 * ImageLoader loads the image into the row. The list given to the constructor is kept by
 * reference, not copied.
 */
package cn.lanvorio.androidapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.data.model.MyProject;
import cn.lanvorio.androidapp.data.model.Project;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UnderPhysiotherapyListAdapter extends BaseAdapter {

    private Context mContext;
    private List<MyProject> mData;

    public UnderPhysiotherapyListAdapter(Context context, List<MyProject> data) {
        mData = data;
        mContext = context;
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
        // The row id is just the position, so ids do not follow items when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so layout parameters on the row's root element are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_fragment_under_physiotherapy, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.fragment_under_physiotherapy_item_icon_iv);
            holder.title = (TextView) convertView.findViewById(R.id.fragment_under_physiotherapy_item_title_tv);
            holder.time = (TextView) convertView.findViewById(R.id.fragment_under_physiotherapy_item_time_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MyProject myProject = mData.get(position);
        // A database query runs on every getView call, that is on each row bind while scrolling. A
        // null result, meaning no Project matches, is handled by the branch below.
        Project project = DaoHelper.getInstance().getSession().getProjectDao()
                .queryBuilder().where(ProjectDao.Properties.Project_id.eq(
                        myProject.getProject_id())).unique();
        // With no matching Project the row's views are cleared, so a recycled row shows nothing
        // of its earlier item.
        if (project != null) {
            ImageLoader.getInstance().displayImage(project.getProject_image(), holder.icon);
            holder.title.setText(project.getProject_name());
            // The string resource is used as a format pattern, with my_project_time as its
            // argument.
            holder.time.setText(String.format(mContext.getString(R.string.fragment_under_physiotherapy_finish_day), myProject.getMy_project_time()));
        } else {
            ImageLoader.getInstance().displayImage(null, holder.icon);
            holder.title.setText("");
            holder.time.setText("");
        }
        return convertView;
    }

    /**
     * Caches the row's three child views so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView time;
    }
}
