/*
 * Shows therapy projects as rows that reuse their views through a holder kept in each view's tag.
 * Each row gets its image through ImageLoader and shows its name. A tap starts
 * PhysiotherapyProjectDetailActivity with the row's Project as an extra. The list is held by
 * reference, so a caller that changes it must call notifyDataSetChanged.
 */
package cn.lanvorio.androidapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.PhysiotherapyProjectDetailActivity;
import cn.lanvorio.androidapp.data.model.Project;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid of the therapy projects. A tap on a project opens its detail screen.
 */
public class PhysiotherapyProjectListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Project> mData;

    public PhysiotherapyProjectListAdapter(Context context, List<Project> data) {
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
        // Ids are only positions, so they do not follow a project if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means the list has no recycled row to give, so a new one is inflated
        // and its holder is built once.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_activity_physiotherapy_project, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.view_item_activity_physiotherapy_project_icon_iv);
            holder.name = (TextView) convertView.findViewById(R.id.view_item_activity_physiotherapy_project_name_tv);
            // The holder is stored in the tag so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the click listener below can capture this row's project.
        final Project project = mData.get(position);
        ImageLoader.getInstance().displayImage(project.getProject_image(), holder.icon);
        holder.name.setText(project.getProject_name());
        // A new listener is set on every bind, because a recycled row must open the project it now
        // shows and not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhysiotherapyProjectDetailActivity.class);
                // putExtra with an object only compiles if Project is Serializable or Parcelable,
                // and the detail screen reads it back with the same key.
                intent.putExtra(PhysiotherapyProjectDetailActivity.PROJECT_KEY, project);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
