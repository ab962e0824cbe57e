/*
 * Checks a named on-disk cache folder: misses and hits by key and suffix, reserving a target path,
 * clearing, and keeping strings and bitmaps. Each test gets its cache from WehealCache.get with
 * the application context and a folder name. Entries are files in that folder, so a test can write
 * or rename a file directly and the cache then finds it.
 */
package cn.lanvorio.androidapp.data;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WehealCacheTest {

    /**
     * Used only as a cache key; nothing here connects to it.
     */
    private static final String URL = "http://127.0.0.1:18480/files/v1.mp4";

    private WehealCache mCache;

    @Before
    public void setUp() {
        // The folder name is the cache's identity: a later check expects entries directly under
        // cacheDir/acupoint-video-cache.
        mCache = WehealCache.get(RuntimeEnvironment.getApplication(), "acupoint-video-cache");
    }

    @Test
    public void findsMissesAndClears() throws Exception {
        // A lookup that misses gives null, not a path.
        assertNull(mCache.file(URL, ".mp4"));
        // fileNotNull gives the path the entry would have without creating the file, so a download
        // can be written into it.
        File target = mCache.fileNotNull(URL, ".mp4");
        assertFalse(target.exists());
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "acupoint-video-cache"), target.getParentFile());

        // Bytes written straight to the reserved path are enough for the next lookup to return
        // that path.
        FileOutputStream out = new FileOutputStream(target);
        out.write(new byte[]{1, 2, 3});
        out.close();
        assertEquals(target, mCache.file(URL, ".mp4"));
        // same key, other suffix or other folder: a miss
        assertNull(mCache.file(URL));
        // A second folder name gives a separate cache that does not see this folder's files.
        assertNull(WehealCache.get(RuntimeEnvironment.getApplication(), "ad-cache").file(URL, ".mp4"));

        mCache.clear();
        assertNull(mCache.file(URL, ".mp4"));
    }

    @Test
    public void keepsStringsAndBitmaps() {
        // An unknown string key reads back as null.
        assertNull(mCache.getAsString("7"));
        mCache.put("7", "1700000000123");
        assertEquals("1700000000123", mCache.getAsString("7"));

        // The class runs with native graphics, so the bitmap really has 4×3 pixels and the size
        // read back can be checked.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        mCache.put("portion", bitmap, ".png");
        assertNotNull(mCache.file("portion", ".png"));

        // the splash downloads an ad image into fileNotNull(url) and reads it back by the url
        assertNull(mCache.getAsBitmap(URL));
        // Moving the PNG to the suffix-less path of URL stands in for a finished download;
        // getAsBitmap then decodes it as 4 wide and 3 high.
        mCache.file("portion", ".png").renameTo(mCache.fileNotNull(URL));
        Bitmap read = mCache.getAsBitmap(URL);
        assertEquals(4, read.getWidth());
        assertEquals(3, read.getHeight());
    }
}
