/*
 * Robolectric tests of the search screen, reached from the main screen's knowledge and social
 * pages. Each test resets the stub server and logs out. It opens SearchActivity through the main
 * screen's own menu with open, types keywords with search and then watches the result list.
 * Results arrive later, so each check first polls with waitFor until the adapter count or child
 * views change. The questions test also covers pushing up before any search, and pushing up again
 * after a failed load-more.
 */
package cn.lanvorio.androidapp.knowledge;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.CommonMainActivity;
import cn.lanvorio.androidapp.activity.KnowledgeDetailActivity;
import cn.lanvorio.androidapp.activity.SearchActivity;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.data.model.Question;
import cn.lanvorio.androidapp.widget.CustomerListView;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static cn.lanvorio.androidapp.knowledge.KnowTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        // Clearing the shared server first means results and paging never carry over from another
        // test.
        StubServer.shared().reset();
        KnowTests.logout();
    }

    @Test
    public void searchesKnowledgeAndOpensTheArticle() throws Exception {
        SearchActivity activity = open(SearchActivity.FROM_KNOWLEDGE);
        final ListView list = (ListView) activity.findViewById(R.id.activity_search_lv);
        // Two spaces count as no keyword and give the same toast as an empty field, so the
        // activity checks the trimmed text.
        search(activity, "  ");
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

        search(activity, "穴位");
        // The count is 1 + 1 because the one matching article sits beside an extra row that the
        // list always holds. The questions test sees a count of 1 before any search has run.
        waitFor(() -> list.getAdapter().getCount() == 1 + 1);
        assertEquals("如何找准穴位", ((Knowledge) list.getAdapter().getItem(0)).getHealth_article_title());
        // The adapter can be filled before rows are laid out, and a click needs a real child view,
        // so the test waits for more than one attached child.
        waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // read only once.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(KnowledgeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("如何找准穴位", ((Knowledge) detail.getSerializableExtra(KnowledgeDetailActivity.KNOWLEDGE_KEY)).getHealth_article_title());
    }

    @Test
    public void searchesQuestions() throws Exception {
        SearchActivity activity = open(SearchActivity.FROM_SOCIAL);
        final ListView list = (ListView) activity.findViewById(R.id.activity_search_lv);
        // a push up before any search loads nothing
        KnowTests.drag(list, -200);
        // Fifty rounds of idling the main looper for 20 ms and sleeping 20 ms give about one
        // second of both looper time and real time. That is long enough for any load the push-up
        // might start to run and report back.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The list is not loading, still holds only its extra row and shows no toast, so the
        // push-up did nothing.
        assertFalse(((CustomerListView) list).isLoading());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        search(activity, "");
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

        search(activity, "温度");
        waitFor(() -> list.getAdapter().getCount() == 1 + 1);
        assertEquals("温度设多高比较好？", ((Question) list.getAdapter().getItem(0)).getQuestion_title());

        // a load-more fails (the network is gone): the footer goes, and the next push up loads again
        CustomerListView more = (CustomerListView) list;
        // showFooterView puts the list into its loading state. onGetError then delivers a failure
        // straight to the activity, and the error path must clear that state.
        more.showFooterView();
        activity.onGetError("网络连接失败");
        assertFalse(more.isLoading());
        // After the error a push-up must be able to load again. The server has no further page, so
        // the load ends with the "no more results" toast and the list leaves its loading state.
        KnowTests.drag(list, -200);
        waitFor(() -> "没有更多结果了".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(more.isLoading());
    }

    /** The search of a main-screen page, opened from that page's menu as the user does. */
    private static SearchActivity open(int type) {
        // The pager index is 1 for the knowledge page and 2 for the social page, and passing false
        // switches without animation. Idling lets the chosen page settle before its search menu
        // item is clicked.
        CommonMainActivity main = Robolectric.buildActivity(CommonMainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.activity_main_display_vp))
                .setCurrentItem(type == SearchActivity.FROM_KNOWLEDGE ? 1 : 2, false);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(type == SearchActivity.FROM_KNOWLEDGE
                ? R.id.menu_fragment_knowledge_search : R.id.menu_fragment_social_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // getIntExtra falls back to 0, so a missing type would fail this check unless the type
        // itself were 0.
        assertEquals(type, intent.getIntExtra(SearchActivity.TYPE_KEY, 0));
        // The search screen is built from the intent the main screen actually sent, as a user's
        // tap would produce.
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Types the word into the action bar's search field and presses the keyboard's search key. */
    private static void search(SearchActivity activity, String word) {
        // The keyword field sits inside the action bar's custom view, so it is looked up through
        // getSupportActionBar().getCustomView().
        EditText field = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.activity_search_actionbar_et);
        field.setText(word);
        // Sending IME_ACTION_SEARCH runs the field's editor-action handling, just as pressing the
        // keyboard's search key does. Callers wait for the results, because they arrive later.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
}
