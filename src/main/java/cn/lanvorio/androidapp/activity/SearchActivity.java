/*
 * Searches either questions or knowledge articles, as chosen once by the TYPE extra, and shows the
 * results in one paged list. goSearch reads the action-bar field and asks SearchProcessor for page
 * 1 with cursor 0. The load-more listener asks for the next page with the saved key and cursor.
 * SearchProcessor answers through the ISearchCallback methods, which update the list, mPageNum and
 * mLastId. initView must run before initData, because initData gives its adapter to the list view
 * that initView finds. Only the data list and adapter that match mType are created, and every
 * later branch tests mType before touching them.
 */
package cn.lanvorio.androidapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.adapter.KnowledgeListAdapter;
import cn.lanvorio.androidapp.adapter.QuestionListAdapter;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.data.model.Question;
import cn.lanvorio.androidapp.helper.SoftInputHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.processor.activity.SearchProcessor;
import cn.lanvorio.androidapp.widget.CustomerListView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements SearchProcessor.ISearchCallback {

    private SearchProcessor mSearchProcessor;

    private AppCompatEditText mSearchEt;

    private TextView mAddTextView;

    private CustomerListView mListView;

    private QuestionListAdapter mSocialAdapter;
    private KnowledgeListAdapter mKnowledgeAdapter;

    //记录关键字
    private String mKey;
    /**
     * Intent extra that names the search mode. onCreate finishes the activity when it is missing
     * or 0, so callers pass FROM_SOCIAL or FROM_KNOWLEDGE.
     */
    public static final String TYPE_KEY = "TYPE";
    public static final int FROM_SOCIAL = 1;
    public static final int FROM_KNOWLEDGE = 2;

    /**
     * Every branch that depends on the mode tests FROM_SOCIAL and FROM_KNOWLEDGE explicitly, so
     * any other nonzero value leaves goSearch and onLoad sending nothing.
     */
    private int mType;

    /**
     * Page number and cursor of the last page that returned at least one item. Load-more asks for
     * mPageNum + 1 with mLastId. For example, after page 1 returns items with lastId 57, the next
     * load-more asks for page 2 with 57; if page 2 comes back empty, both values stay, and the
     * next load-more asks for page 2 again.
     */
    private int mLastId;
    private int mPageNum;

    private ProgressDialog mProgressDialog;

    private List<Question> mQuestionData;
    private List<Knowledge> mArticleData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The assignment inside the condition stores the extra in mType while testing it; a
        // missing intent or a TYPE of 0 closes the activity.
        if (getIntent() == null || (mType = getIntent().getIntExtra(TYPE_KEY, 0)) == 0) {
            finish();
        }
        mSearchProcessor = new SearchProcessor(this);

        initActivity(mSearchProcessor,R.string.title_activity_search, true, R.layout.activity_search);

        // The custom action-bar layout holds the search field that initView looks up, so it must
        // be set before initView runs.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.view_actionbar_search_customer);

        initView();
        initData();
    }


    private void initData() {
        if (mType == FROM_SOCIAL) {
            mQuestionData = new ArrayList<>();
            mSocialAdapter = new QuestionListAdapter(this, mQuestionData);
            mListView.setAdapter(mSocialAdapter);
        } else if (mType == FROM_KNOWLEDGE) {
            mArticleData = new ArrayList<>();
            mKnowledgeAdapter = new KnowledgeListAdapter(this, mArticleData);
            mListView.setAdapter(mKnowledgeAdapter);
        }
    }

    private void initView() {

        // The ask-question shortcut appears only in question mode and only for a logged-in user.
        if (mType == FROM_SOCIAL && UserHelper.getInstance().isLoginCorrect()) {
            mAddTextView = (TextView) findViewById(R.id.activity_search_add_tv);
            mAddTextView.setVisibility(View.VISIBLE);
            mAddTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchActivity.this, AskQuestionActivity.class);
                    // The raw, untrimmed field text is handed over, so the new question starts
                    // from whatever was typed, even if nothing has been searched yet.
                    String content = mSearchEt.getText().toString();
                    intent.putExtra("QUESTION_KEY", content);
                    startActivity(intent);
                }
            });
        }

        mListView = (CustomerListView) findViewById(R.id.activity_search_lv);
        mListView.setOnLoadListener(new CustomerListView.OnLoadListener() {

            @Override
            public void onLoad() {
                // Load-more keeps the last search key and asks for the page after the last one
                // that returned data. Before any search there is no key and nothing to load.
                if (TextHelper.isEmpty(mKey)) {
                    mListView.hideFooterView();
                } else if (mType == FROM_SOCIAL) {
                    mSearchProcessor.searchQuestion(mKey, mPageNum + 1, mLastId);
                } else if (mType == FROM_KNOWLEDGE) {
                    mSearchProcessor.searchKnowledge(mKey, mPageNum + 1, mLastId);
                }
            }
        });

        mSearchEt = (AppCompatEditText) getSupportActionBar().getCustomView().findViewById(R
                .id.activity_search_actionbar_et);

        ColorStateList lists = getResources().getColorStateList(android.R.color.white);
        mSearchEt.setSupportBackgroundTintList(lists);
        mSearchEt.setFocusable(true);
        mSearchEt.setFocusableInTouchMode(true);
        mSearchEt.requestFocus();

        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false for other
                // actions leaves them to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    goSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Hides the keyboard, then stores the trimmed field text in mKey even when it is empty, which
     * also stops load-more, since onLoad checks mKey. An empty key shows a toast and empties the
     * current list instead of searching.
     */
    private void goSearch() {
        SoftInputHelper.hide(mSearchEt, SearchActivity.this);
        mKey = mSearchEt.getText().toString().trim();

        if (!TextHelper.isEmpty(mKey)) {
            // The final false arguments make the dialog determinate and not cancelable, so the
            // user cannot close it; only a success or error callback dismisses it.
            mProgressDialog = ProgressDialog.show(SearchActivity.this,
                    "",
                    getResources().getString(R.string.common_loading_message),
                    false,
                    false);
            if (mType == FROM_SOCIAL) {
                // Page 1 with cursor 0 starts a fresh result set; the success callback clears the
                // old list when it sees page 1.
                mSearchProcessor.searchQuestion(mKey, 1, 0);
            } else if (mType == FROM_KNOWLEDGE) {
                mSearchProcessor.searchKnowledge(mKey, 1, 0);
            }
        } else {
            ToastHelper.toast(this, R.string.activity_search_no_key_toast);
            if (mType == FROM_SOCIAL) {
                mQuestionData.clear();
                mSocialAdapter.notifyDataSetChanged();
            } else if (mType == FROM_KNOWLEDGE) {
                mArticleData.clear();
                mKnowledgeAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the processor release its own resources when the activity goes away.
        mSearchProcessor.onDestroy();
    }

    /**
     * 搜索问题成功
     */
    @Override
    public void onGetSocialSuccess(List<Question> questionList, int pageNum, int lastId) {
        // Page 1 replaces the list and its cursor. Later pages append. Both hide the load-more
        // footer. An empty page shows "not found" on page 1 and "no more" otherwise.
        if (pageNum == 1) {
            mListView.hideFooterView();
            mQuestionData.clear();
            mPageNum = 0;
            mLastId = 0;

            if (questionList == null || questionList.size() == 0) {
                ToastHelper.toast(this, "未找到");
            }
        } else {
            mListView.hideFooterView();
            if (questionList == null || questionList.size() == 0) {
                ToastHelper.toast(this, R.string.activity_search_last_toast);
            }
        }

        if (questionList != null) {
            if (questionList.size() > 0) {
                mLastId = lastId;
                mPageNum = pageNum;
                mQuestionData.addAll(questionList);
            }
        }

        mSocialAdapter.notifyDataSetChanged();
        // mProgressDialog is set by the time any result arrives: requests come only from goSearch,
        // which creates it first, or from onLoad, which needs the non-empty mKey that only
        // goSearch sets.
        mProgressDialog.dismiss();
    }


    /**
     * 搜索资讯成功
     */
    @Override
    public void onGetKnowledgeSuccess(List<Knowledge> articles, int pageNum, int lastId) {
        // Handles article results the same way questions are handled. For example, page 1 with 10
        // articles and lastId 42 clears the list, stores mPageNum 1 and mLastId 42, and shows the
        // 10; a later empty page 2 shows the last-page toast and keeps 1 and 42.
        if (pageNum == 1) {
            mListView.hideFooterView();
            mArticleData.clear();
            mPageNum = 0;
            mLastId = 0;

            if (articles == null || articles.size() == 0) {
                ToastHelper.toast(this, "未找到");
            }
        } else {
            if (articles == null || articles.size() == 0) {
                ToastHelper.toast(this, R.string.activity_search_last_toast);
            }
            mListView.hideFooterView();
        }

        // Only a non-empty page moves the cursor, so after a null or empty page the next load-more
        // repeats the same request.
        if (articles != null) {
            if (articles.size() > 0) {
                mLastId = lastId;
                mPageNum = pageNum;
                mArticleData.addAll(articles);
            }
        }

        mKnowledgeAdapter.notifyDataSetChanged();
        mProgressDialog.dismiss();
    }

    @Override
    public void onGetError(String errMsg) {
        // Any failure, first page or load-more, closes the loading dialog and the load-more footer.
        ToastHelper.toast(this, errMsg);
        mListView.hideFooterView();
        mProgressDialog.dismiss();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The menu's search item runs the same goSearch as the keyboard action; the base class
        // still receives every item.
        if (item.getItemId() == R.id.menu_activity_search_search) {
            goSearch();
        }
        return super.onOptionsItemSelected(item);
    }
}
