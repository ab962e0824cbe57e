/*
 * Binds questions to list rows, one row per list entry. Each row shows the title and the answer.
 * Row views are reused through a holder kept in the view's tag. The list is held by reference, so
 * changes need notifyDataSetChanged.
 */
package cn.lanvorio.androidapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.data.model.Question;

import java.util.List;

/**
 * Lists questions with their answers.
 */
public class QuestionListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Question> mData;

    public QuestionListAdapter(Context context, List<Question> data) {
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
        // The id is the position, so it does not stay with a question when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row and its holder are made only when no recycled view is offered. Otherwise the
        // holder is read back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_fragment_question, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.view_item_fragment_question_title_tv);
            holder.answer = (TextView) convertView.findViewById(R.id.view_item_fragment_question_answer_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both text views are set on every bind, so a recycled row never keeps text from an
        // earlier question.
        Question question = mData.get(position);
        holder.title.setText(question.getQuestion_title());
        holder.answer.setText(question.getQuestion_answer());
        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView answer;
    }
}
