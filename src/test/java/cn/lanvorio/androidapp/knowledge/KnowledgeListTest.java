/*
 * Checks the two article lists on the main screen's knowledge tab against the stub server: first
 * load, pull-to-refresh, load-more at the end, rebuilding after the activity is recreated, and
 * opening an article on tap. setUp resets the server, logs out and opens the knowledge tab. The
 * list helper waits until a fragment of the type exists and has a view before returning its
 * ListView. An adapter count of 2 + 1 means two articles plus the load-more footer.
 */
package cn.lanvorio.androidapp.knowledge;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.KnowledgeDetailActivity;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.fragment.KnowledgeRecommendFragment;
import cn.lanvorio.androidapp.fragment.KnowledgeTipFragment;
import cn.lanvorio.androidapp.widget.CustomerSwipeRefreshLayout;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static cn.lanvorio.androidapp.knowledge.KnowTests.drag;
import static cn.lanvorio.androidapp.knowledge.KnowTests.fragment;
import static cn.lanvorio.androidapp.knowledge.KnowTests.pull;
import static cn.lanvorio.androidapp.knowledge.KnowTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeListTest {

    /**
     * Kept so that a test can recreate the activity.
     */
    private ActivityController<CommonMainActivity> mController;
    private CommonMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        StubServer.shared().reset();
        // Logged out, so the lists are requested without a user whatever an earlier test left
        // behind.
        KnowTests.logout();
        mController = Robolectric.buildActivity(CommonMainActivity.class).setup();
        mActivity = mController.get();
        mActivity.findViewById(R.id.activity_main_knowledge_tab).performClick();
    }

    @Test
    public void listsLoadRefreshAndLoadMoreToTheEnd() throws Exception {
        final ListView recommend = list(KnowledgeRecommendFragment.class);
        final ListView tips = list(KnowledgeTipFragment.class);
        waitFor(() -> recommend.getAdapter().getCount() == 2 + 1 && tips.getAdapter().getCount() == 2 + 1);
        assertEquals("冬季热疗养生要点", title(recommend, 0));
        assertEquals("颈肩酸痛的日常调理", title(recommend, 1));
        assertEquals("如何找准穴位", title(tips, 0));

        // pull down: page 1 again replaces the list (2 articles and the load-more footer)
        CustomerSwipeRefreshLayout refresh = (CustomerSwipeRefreshLayout) recommend.getParent();
        // pull reports the spinner's animation end itself; when refreshing goes false, the reload
        // has finished.
        pull(refresh);
        waitFor(() -> !refresh.isRefreshing());
        // The count is still 3, so page 1 replaced the list rather than being appended.
        assertEquals(3, recommend.getAdapter().getCount());

        // push up at the end: the next page is empty
        drag(recommend, -200);
        waitFor(() -> "没有更多文章了".equals(ShadowToast.getTextOfLatestToast()));
        // The empty page adds nothing, leaving two articles and the footer.
        assertEquals(3, recommend.getAdapter().getCount());
    }

    @Test
    public void listsShowAgainWhenTheScreenIsRecreated() throws Exception {
        final ListView before = list(KnowledgeRecommendFragment.class);
        waitFor(() -> before.getAdapter().getCount() == 2 + 1);

        // to the settings page (the knowledge page is let go), then the phone is turned: the
        // activity and its fragments are created again from their saved state
        mActivity.findViewById(R.id.activity_main_system_setting_tab).performClick();
        // Idling runs the pending fragment work so the switch to settings completes before the
        // recreation.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate gives a new activity instance; the old reference is stale, so it is replaced
        // and the tab is clicked again.
        mActivity = mController.recreate().get();
        mActivity.findViewById(R.id.activity_main_knowledge_tab).performClick();
        // Lists are looked up again because the earlier views belong to the destroyed activity.
        final ListView recommend = list(KnowledgeRecommendFragment.class);
        final ListView tips = list(KnowledgeTipFragment.class);
        // isShown keeps the wait going while the restored list is still hidden.
        waitFor(() -> recommend.isShown() && recommend.getAdapter().getCount() == 2 + 1 && tips.getAdapter().getCount() == 2 + 1);
        assertEquals("冬季热疗养生要点", title(recommend, 0));
        assertEquals("如何找准穴位", title(tips, 0));
    }

    @Test
    public void tapOnArticleOpensIt() throws Exception {
        final ListView tips = list(KnowledgeTipFragment.class);
        // More than one laid-out child means row index 1 exists.
        waitFor(() -> tips.getChildCount() > 1);
        // With nothing scrolled, child 1 is the second tip article.
        tips.getChildAt(1).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(KnowledgeDetailActivity.class.getName(), intent.getComponent().getClassName());
        Knowledge article = (Knowledge) intent.getSerializableExtra(KnowledgeDetailActivity.KNOWLEDGE_KEY);
        assertEquals("热疗前后注意事项", article.getHealth_article_title());
    }

    private ListView list(Class<? extends android.support.v4.app.Fragment> type) throws Exception {
        // Both checks are needed: the fragment can be missing, and once it is added its view can
        // still be null.
        waitFor(() -> fragment(mActivity, type) != null && fragment(mActivity, type).getView() != null);
        // Both fragments inflate a list with the same id, fragment_knowledge_tip_lv.
        return (ListView) fragment(mActivity, type).getView().findViewById(R.id.fragment_knowledge_tip_lv);
    }

    private static String title(ListView list, int position) {
        // Positions are adapter positions; the footer comes last, so positions 0 and 1 are
        // articles.
        return ((Knowledge) list.getAdapter().getItem(position)).getHealth_article_title();
    }
}
