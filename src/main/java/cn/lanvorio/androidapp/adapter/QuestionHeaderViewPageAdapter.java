package cn.lanvorio.androidapp.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.data.model.Question;

import java.util.List;

/**
 * Endless pager of the top questions: position N shows top question N % getRealCount(), so the
 * pager can be started far from 0 and scrolled both ways.
 */
public class QuestionHeaderViewPageAdapter extends PagerAdapter {

    private Context mContext;
    private List<Question> mData;

    public QuestionHeaderViewPageAdapter(Context context, List<Question> data) {
        mContext = context;
        mData = data;
    }

    /**
     * 置顶问题的真实数量
     */
    public int getRealCount() {
        return mData.size();
    }

    @Override
    public int getCount() {
        return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    /**
     * Every page is made again after notifyDataSetChanged, so changed top questions show at once.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_item_fragment_question_header, container, false);
        Question question = mData.get(position % getRealCount());
        ((TextView) view.findViewById(R.id.view_item_fragment_question_header_title_tv)).setText(question.getQuestion_title());
        ((TextView) view.findViewById(R.id.view_item_fragment_question_header_answer_tv)).setText(question.getQuestion_answer());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
