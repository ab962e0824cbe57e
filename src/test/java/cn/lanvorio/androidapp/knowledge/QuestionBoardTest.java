/*
 * Exercises the main screen's question board against the stub server: the list with its header
 * pager of top questions, refresh and load-more paging, asking a question only after login, and
 * the header timer ending when the activity is destroyed. Each test resets the server and logs
 * out. openBoard then builds the main activity, opens the social tab and keeps the fragment and
 * its list in fields, which the rows and title helpers read. Some tests feed result pages straight
 * into QuestionFragment.onListSuccess instead of going through the server.
 */
package cn.lanvorio.androidapp.knowledge;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.AskQuestionActivity;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.LoginActivity;
import cn.lanvorio.androidapp.adapter.QuestionHeaderViewPageAdapter;
import cn.lanvorio.androidapp.data.model.Question;
import cn.lanvorio.androidapp.fragment.QuestionFragment;
import cn.lanvorio.androidapp.processor.activity.AskQuestionProcessor;
import cn.lanvorio.androidapp.widget.CustomerSwipeRefreshLayout;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static cn.lanvorio.androidapp.knowledge.KnowTests.drag;
import static cn.lanvorio.androidapp.knowledge.KnowTests.pull;
import static cn.lanvorio.androidapp.knowledge.KnowTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionBoardTest {

    /**
     * The four fields are set by openBoard and stay null until it runs.
     */
    private ActivityController<CommonMainActivity> mController;
    private CommonMainActivity mActivity;
    private QuestionFragment mFragment;
    private ListView mList;

    @Before
    public void setUp() {
        StubServer.shared().reset();
        KnowTests.logout();
    }

    @Test
    public void listWithTopQuestionsRefreshAndLoadMore() throws Exception {
        openBoard();
        waitFor(() -> rows() == 2);
        // Exactly one header view, the top-question pager, sits above the rows.
        assertEquals(1, mList.getHeaderViewsCount());
        assertEquals("设备连接不上怎么办？", title(0));
        assertEquals("经期可以热疗吗？", title(1));
        ViewPager header = (ViewPager) mList.findViewById(R.id.fragment_question_header_vp);
        // The pager adapter's real count is the number of top questions, two in the seed data.
        assertEquals(2, ((QuestionHeaderViewPageAdapter) header.getAdapter()).getRealCount());
        View dots = mList.findViewById(R.id.fragment_question_header_dot_ll);
        // With two top questions the dot at index 1 shows and the one at index 2 is hidden.
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) dots).getChildAt(1).getVisibility());
        assertEquals(View.GONE, ((android.view.ViewGroup) dots).getChildAt(2).getVisibility());

        // After a refresh there are still 2 rows and one header, so page 1 replaced the list and
        // did not add a second header.
        pull((CustomerSwipeRefreshLayout) mList.getParent());
        waitFor(() -> !((CustomerSwipeRefreshLayout) mList.getParent()).isRefreshing());
        assertEquals(2, rows());
        assertEquals(1, mList.getHeaderViewsCount());

        drag(mList, -200);
        waitFor(() -> "没有更多问题了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, rows());
    }

    @Test
    public void askNeedsLoginAndTheQuestionIsListed() throws Exception {
        openBoard();
        // Logged out, the ask menu opens the login screen instead of the ask screen.
        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_social_ask);
        assertEquals(LoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // Logging in through the processor sets the current user, so the same menu item now opens
        // AskQuestionActivity.
        KnowTests.login();
        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_social_ask);
        Intent ask = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AskQuestionActivity.class.getName(), ask.getComponent().getClassName());
        final AskQuestionActivity activity = Robolectric.buildActivity(AskQuestionActivity.class, ask).setup().get();
        // Publishing empty text shows a toast and leaves the screen open.
        shadowOf(activity).clickMenuItem(R.id.menu_activity_ask_question_publish);
        assertEquals("问题不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());

        ((EditText) activity.findViewById(R.id.activity_ask_question_et)).setText("热疗后可以洗澡吗？");
        shadowOf(activity).clickMenuItem(R.id.menu_activity_ask_question_publish);
        // Publishing is asynchronous, and the screen finishes once it succeeds.
        waitFor(activity::isFinishing);
        assertEquals("问题已发布", ShadowToast.getTextOfLatestToast());

        // After a refresh the new question is first in a list of 3 rows.
        pull((CustomerSwipeRefreshLayout) mList.getParent());
        waitFor(() -> rows() == 3);
        assertEquals("热疗后可以洗澡吗？", title(0));
    }

    @Test
    public void pageOneReplacesAndAnEmptyLaterPageKeepsThePageNumber() throws Exception {
        // 24 questions: page 1 holds 20 (2 of them on top), page 2 the last 4
        KnowTests.login();
        final int[] published = {0};
        AskQuestionProcessor processor = new AskQuestionProcessor(new AskQuestionProcessor.IAskQuestionCallback() {
            @Override public void onPublishSuccess() { published[0]++; }
            @Override public void onPublishError(String msg) { throw new AssertionError(msg); }
        });
        // The seed board's 2 top and 2 plain questions plus 20 published ones make 24, so page 1
        // shows the 2 tops in the header and 18 rows.
        for (int i = 0; i < 20; i++) {
            processor.publish("问题" + i, 0);
        }
        waitFor(() -> published[0] == 20);
        openBoard();
        waitFor(() -> rows() == 18);

        // an empty page 2 (the server had nothing more then) leaves the page number at 1
        mFragment.onListSuccess(2, new ArrayList<Question>(), new ArrayList<Question>(), 0);
        assertEquals("没有更多问题了", ShadowToast.getTextOfLatestToast());
        // The last item must be visible before a short upward drag counts as reaching the end of
        // the list.
        mList.setSelection(mList.getCount() - 1);
        waitFor(() -> mList.getLastVisiblePosition() == mList.getCount() - 1);
        drag(mList, -30);
        waitFor(() -> rows() == 22);

        // back at the top, pull down: page 1 replaces all
        mList.setSelection(0);
        // Once the list can no longer scroll up it is at its top, where the pull can start.
        waitFor(() -> !mList.canScrollVertically(-1));
        pull((CustomerSwipeRefreshLayout) mList.getParent());
        // Back to 18 rows: page 1 replaced the 22 instead of being appended.
        waitFor(() -> rows() == 18);
    }

    @Test
    public void headerShowsNewTopQuestionsAndStopsWithTheBoard() throws Exception {
        // This snapshot limits the final check to threads started after it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        openBoard();
        waitFor(() -> rows() == 2);
        final ViewPager header = (ViewPager) mList.findViewById(R.id.fragment_question_header_vp);

        // a refresh brings two other top questions: the header's pages show them
        mFragment.onListSuccess(1, new ArrayList<Question>(), tops(2), 0);
        // Only the pages the pager has created are read, and each must show a title made by
        // tops().
        waitFor(() -> header.getChildCount() > 0 && headerTitles(header).stream().allMatch(t -> t.startsWith("置顶")));

        // a first page with five top questions (the cache keeps them all): four dots
        mFragment.onListSuccess(1, new ArrayList<Question>(), tops(5), 0);
        // Idling lets the header adapter take the five questions before its count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ((QuestionHeaderViewPageAdapter) header.getAdapter()).getRealCount());

        // the board closes: its header timer ends with it
        mController.pause().stop().destroy();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }

    /**
     * Each question gets id 100 + i, title "置顶" + i and question_top 1, which marks it as a top
     * question.
     */
    private static List<Question> tops(int count) {
        List<Question> tops = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Question q = new Question();
            q.setQuestion_id(100 + i);
            q.setQuestion_title("置顶" + i);
            q.setQuestion_top(1);
            tops.add(q);
        }
        return tops;
    }

    private static List<String> headerTitles(ViewPager header) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < header.getChildCount(); i++) {
            titles.add(((TextView) header.getChildAt(i).findViewById(R.id.view_item_fragment_question_header_title_tv)).getText().toString());
        }
        return titles;
    }

    private void openBoard() throws Exception {
        mController = Robolectric.buildActivity(CommonMainActivity.class).setup();
        mActivity = mController.get();
        mActivity.findViewById(R.id.activity_main_social_tab).performClick();
        // The assignment inside the condition keeps the fragment that was found in mFragment.
        waitFor(() -> (mFragment = KnowTests.fragment(mActivity, QuestionFragment.class)) != null && mFragment.getView() != null);
        mList = (ListView) mFragment.getView().findViewById(R.id.fragment_social_lv);
    }

    /** Question rows, without the header and the load-more footer. */
    private int rows() {
        // For example, 18 rows give a count of 20 with one header and one footer.
        return mList.getCount() - mList.getHeaderViewsCount() - mList.getFooterViewsCount();
    }

    private String title(int row) {
        // Adapter positions count the header, so with one header row 0 is adapter position 1.
        return ((Question) mList.getAdapter().getItem(row + mList.getHeaderViewsCount())).getQuestion_title();
    }
}
