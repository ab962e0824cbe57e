package cn.lanvorio.androidapp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.lanvorio.androidapp.helper.WeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file cache in one folder under the app's cache dir. Each key (often a URL) maps to one file
 * named by the key's hash plus an optional suffix, e.g. ".mp4".
 */
public class WehealCache {

    private static final String TAG = WehealCache.class.getSimpleName();

    private File mCacheDir;

    private WehealCache(File cacheDir) {
        mCacheDir = cacheDir;
    }

    public static WehealCache get(Context context, String folder) {
        return new WehealCache(new File(context.getCacheDir(), folder));
    }

    /**
     * The cached file of key, or null when there is none.
     */
    public File file(String key) {
        return file(key, "");
    }

    public File file(String key, String suffix) {
        File file = fileNotNull(key, suffix);
        return file.exists() ? file : null;
    }

    /**
     * Where key is (or would be) cached; the file may not exist yet.
     */
    public File fileNotNull(String key) {
        return fileNotNull(key, "");
    }

    public File fileNotNull(String key, String suffix) {
        mCacheDir.mkdirs();
        return new File(mCacheDir, key.hashCode() + suffix);
    }

    public Bitmap getAsBitmap(String key) {
        File file = file(key);
        if (file == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            WeLog.e(TAG, e.getMessage());
            return null;
        } finally {
            close(in);
        }
    }

    public String getAsString(String key) {
        File file = file(key);
        if (file == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int len;
            while (offset < bytes.length && (len = in.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += len;
            }
            return new String(bytes, 0, offset, "UTF-8");
        } catch (IOException e) {
            WeLog.e(TAG, e.getMessage());
            return null;
        } finally {
            close(in);
        }
    }

    public void put(String key, String value) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileNotNull(key));
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            WeLog.e(TAG, e.getMessage());
        } finally {
            close(out);
        }
    }

    /**
     * Stores the bitmap as PNG when suffix is ".png", otherwise as JPEG.
     */
    public void put(String key, Bitmap bitmap, String suffix) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileNotNull(key, suffix));
            bitmap.compress(".png".equalsIgnoreCase(suffix) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            WeLog.e(TAG, e.getMessage());
        } finally {
            close(out);
        }
    }

    /**
     * Deletes every file of this cache's folder.
     */
    public void clear() {
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                WeLog.e(TAG, e.getMessage());
            }
        }
    }
}
