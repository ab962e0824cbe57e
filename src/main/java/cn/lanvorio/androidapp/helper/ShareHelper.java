package cn.lanvorio.androidapp.helper;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.api.WebpageObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/**
 * Builds the web page messages shared to Weibo and WeChat.
 */
public class ShareHelper {

    public static WebpageObject getWebpageObj(String title, String desc, Bitmap bitmap, String url) {
        WebpageObject webpageObject = new WebpageObject();
        webpageObject.title = title;
        webpageObject.description = desc;
        webpageObject.thumbData = bmpToByteArray(bitmap);
        webpageObject.actionUrl = url;
        return webpageObject;
    }

    /**
     * The scene (session or timeline) is left for the caller to set.
     */
    public static SendMessageToWX.Req getWXWebPage(String title, String desc, Bitmap bitmap, String url) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = new WXWebpageObject(url);
        msg.title = title;
        msg.description = desc;
        msg.thumbData = bmpToByteArray(bitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        return req;
    }

    /**
     * A bitmap that could not be decoded (null) gives no thumbnail.
     */
    private static byte[] bmpToByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return output.toByteArray();
    }
}
