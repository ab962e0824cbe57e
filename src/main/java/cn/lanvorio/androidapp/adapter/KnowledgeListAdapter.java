/*
 * Adapter for a list of knowledge articles that loads each row's image through ImageLoader and
 * shows its title. It reuses row views through a ViewHolder kept in the row's tag. Each bind sets
 * a click listener that opens the detail screen for that row's article.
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
import cn.lanvorio.androidapp.activity.KnowledgeDetailActivity;
import cn.lanvorio.androidapp.data.model.Knowledge;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Lists knowledge articles (image and title). A tap on a row opens the article in
 * KnowledgeDetailActivity.
 */
public class KnowledgeListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held as given; it is not copied.
     */
    private List<Knowledge> mData;

    public KnowledgeListAdapter(Context context, List<Knowledge> data) {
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
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its views looked up; a reused row gets them from its
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_fragment_knowledge, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.view_item_fragment_knowledge_iv);
            holder.title = (TextView) convertView.findViewById(R.id.view_item_fragment_knowledge_title_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so that the click listener below can capture this row's article.
        final Knowledge knowledge = mData.get(position);
        ImageLoader.getInstance().displayImage(knowledge.getHealth_article_image(), holder.image);
        holder.title.setText(knowledge.getHealth_article_title());
        // Set again on every bind, so a reused row opens the article it now shows, not the one it
        // showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, KnowledgeDetailActivity.class);
                // The whole Knowledge object goes into the intent under the detail screen's key.
                intent.putExtra(KnowledgeDetailActivity.KNOWLEDGE_KEY, knowledge);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView image;
        TextView title;
    }
}
