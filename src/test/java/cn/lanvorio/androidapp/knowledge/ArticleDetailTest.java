/*
 * Drives the article detail and share screens against the stub server. setUp resets the server,
 * drops any sign-in callback and fetches the first recommended article through the same health
 * service call the knowledge list uses. Each test then builds a detail intent around that article.
 * The tests check that the web view loads the article URL and that the page's style and script
 * files are answered from raw resources. They also check that a load error hides the view until
 * the reload button is pressed, and that WeChat and Weibo shares each finish the share screen.
 */
package cn.lanvorio.androidapp.knowledge;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.KnowledgeDetailActivity;
import cn.lanvorio.androidapp.activity.ShareActivity;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.helper.AccessTokenKeeper;
import cn.lanvorio.androidapp.mobile.wxapi.WXEntryActivity;
import cn.lanvorio.androidapp.mobile.wxapi.WXHandler;
import cn.lanvorio.stub.server.StubServer;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static cn.lanvorio.androidapp.knowledge.KnowTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleDetailTest {

    private Knowledge mArticle;

    @Before
    public void setUp() {
        // Puts the server back to its seed data so that writes from earlier tests do not change
        // which article comes first.
        StubServer.shared().reset();
        // no sign-in screen of an earlier test is alive to take the share's answer as a login
        WXHandler.setCallback(null);
        // the first recommended article, as the knowledge list gets it
        mArticle = WehealDataService.getHealthService().list(null, 1, 20, 1, 0).toBlocking().first()
                .getData().getHealth_articles().get(0);
    }

    @Test
    public void showsArticleAndReloadsAfterError() throws Exception {
        // setup() takes the activity through create, start and resume, so the web view has already
        // been told to load the URL.
        KnowledgeDetailActivity activity = Robolectric.buildActivity(KnowledgeDetailActivity.class, detailIntent()).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.activity_knowledge_detail_wv);
        assertEquals(mArticle.getHealth_article_url(), shadowOf(webView).getLastLoadedUrl());

        // the page from the server: its css/js are served from the app's raw resources
        String page = read(new URL(mArticle.getHealth_article_url()).openStream());
        assertTrue(page.contains(mArticle.getHealth_article_title()));
        // base is the URL up to and including its last slash, so "…/a/1.html" gives "…/a/", and
        // assets are requested relative to it as the page would request them.
        String base = mArticle.getHealth_article_url().substring(0, mArticle.getHealth_article_url().lastIndexOf('/') + 1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each asset name is paired with the MIME type the interceptor must report, in the same
        // order as raws.
        String[][] files = {{"style.css", "text/css"}, {"reset.css", "text/css"},
                {"mobile_init.js", "text/javascript"}, {"jweixin-1.0.0.js", "text/javascript"}};
        int[] raws = {R.raw.style, R.raw.reset, R.raw.mobile_init, R.raw.jweixin_1_0_0};
        for (int i = 0; i < files.length; i++) {
            assertTrue(page.contains(files[i][0]));
            // The client is called directly; the test web view fetches nothing itself.
            WebResourceResponse response = client.shouldInterceptRequest(webView, base + files[i][0]);
            assertEquals(files[i][1], response.getMimeType());
            assertEquals(read(activity.getResources().openRawResource(raws[i])), read(response.getData()));
        }

        // A refused connection for the article URL makes the activity hide the web view.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", mArticle.getHealth_article_url());
        assertEquals(View.GONE, webView.getVisibility());
        // Loading a blank page first means the last-loaded URL after the click can only be the
        // article if the reload button loaded it again.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.activity_question_detail_reload_btn).performClick();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(mArticle.getHealth_article_url(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sharesToWeChatSessionAndTimeline() {
        // The session button and the timeline button each get a fresh share screen.
        for (int button : new int[]{R.id.activity_share_weixin, R.id.activity_share_circle}) {
            ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent()).setup().get();
            share.findViewById(button).performClick();
            assertTrue(share.isFinishing());
            // WeChat answers through the app's WXEntryActivity
            Intent answer = shadowOf(share).getNextStartedActivity();
            assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
            assertEquals(SendMessageToWX.TYPE, answer.getIntExtra(BaseResp.KEY_TYPE, -1));
            assertEquals(BaseResp.ErrCode.ERR_OK, new SendMessageToWX.Resp(answer.getExtras()).errCode);
            // The entry activity takes the reply and finishes itself.
            assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        }
    }

    @Test
    public void sharesToWeibo() throws Exception {
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, shareIntent()).setup();
        final ShareActivity share = controller.get();
        share.findViewById(R.id.activity_share_weibo).performClick();
        // no token yet: Weibo signs in first, then answers by starting the share screen again
        final Intent[] answer = new Intent[1];
        // Sign-in completes asynchronously, so the looper is run until the answer is started; the
        // one-element array lets the lambda store it.
        waitFor(() -> (answer[0] = shadowOf(share).getNextStartedActivity()) != null);
        assertTrue(AccessTokenKeeper.readAccessToken(share).isSessionValid());
        // The answer is delivered to the existing share screen, which then shows its success toast
        // and finishes.
        controller.newIntent(answer[0]);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }

    private Intent detailIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), KnowledgeDetailActivity.class)
                .putExtra(KnowledgeDetailActivity.KNOWLEDGE_KEY, mArticle);
    }

    /** What the detail screen's share button starts. */
    private Intent shareIntent() {
        // A whole detail screen is built only to press its share button, so the intent carries
        // exactly what that screen puts in it.
        Activity detail = Robolectric.buildActivity(KnowledgeDetailActivity.class, detailIntent()).setup().get();
        detail.findViewById(R.id.activity_knowledge_detail_share).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    private static String read(InputStream in) {
        // The "\A" delimiter makes the whole stream one token, and an empty stream has no token,
        // which gives "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
