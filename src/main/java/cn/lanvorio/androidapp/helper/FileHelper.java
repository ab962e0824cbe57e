package cn.lanvorio.androidapp.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileHelper {

    public static String readFile(String path) {
        return readFile(new File(path));
    }

    /**
     * Returns null if the file is null, does not exist or fails to read. An empty file gives "".
     */
    public static String readFile(File file) {
        String result = null;

        if (file != null && file.exists()) {

            FileInputStream fis = null;

            StringBuffer sb = new StringBuffer();
            byte[] buffer = new byte[1024];

            try {

                fis = new FileInputStream(file);

                int length;

                while ((length = fis.read(buffer)) != -1) {
                    // Each chunk of up to 1024 bytes is decoded on its own with the platform
                    // default charset.
                    sb.append(new String(buffer, 0, length));
                }

                result = sb.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

}
