package cn.lanvorio.androidapp.knowledge;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.KnowledgeDetailActivity;
import cn.lanvorio.androidapp.activity.SearchActivity;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.data.model.Question;
import cn.lanvorio.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static cn.lanvorio.androidapp.knowledge.KnowTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        StubServer.shared().reset();
        KnowTests.logout();
    }

    @Test
    public void searchesKnowledgeAndOpensTheArticle() throws Exception {
        SearchActivity activity = open(SearchActivity.FROM_KNOWLEDGE);
        final ListView list = (ListView) activity.findViewById(R.id.activity_search_lv);
        search(activity, "  ");
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

        search(activity, "穴位");
        waitFor(() -> list.getAdapter().getCount() == 1 + 1);
        assertEquals("如何找准穴位", ((Knowledge) list.getAdapter().getItem(0)).getHealth_article_title());
        waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(KnowledgeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("如何找准穴位", ((Knowledge) detail.getSerializableExtra(KnowledgeDetailActivity.KNOWLEDGE_KEY)).getHealth_article_title());
    }

    @Test
    public void searchesQuestions() throws Exception {
        SearchActivity activity = open(SearchActivity.FROM_SOCIAL);
        final ListView list = (ListView) activity.findViewById(R.id.activity_search_lv);
        search(activity, "");
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

        search(activity, "温度");
        waitFor(() -> list.getAdapter().getCount() == 1 + 1);
        assertEquals("温度设多高比较好？", ((Question) list.getAdapter().getItem(0)).getQuestion_title());
    }

    private static SearchActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(SearchActivity.TYPE_KEY, type);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Types the word into the action bar's search field and presses the keyboard's search key. */
    private static void search(SearchActivity activity, String word) {
        EditText field = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.activity_search_actionbar_et);
        field.setText(word);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
}
