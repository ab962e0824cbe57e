/*
 * Reads a whole file into a String. It returns null when the file is null, does not exist or
 * cannot be read; read errors are printed and swallowed, and a stream that was opened is closed in
 * every case.
 */
package cn.lanvorio.androidapp.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileHelper {

    /**
     * Behaves like the File overload, so a path that does not exist also gives null.
     */
    public static String readFile(String path) {
        return readFile(new File(path));
    }

    public static String readFile(File file) {
        String result = null;

        if (file != null && file.exists()) {

            FileInputStream fis = null;

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            try {

                fis = new FileInputStream(file);

                int length;

                while ((length = fis.read(buffer)) != -1) {
                    // Chunks of up to 1024 bytes are gathered and decoded once, with the platform
                    // default charset, so no character is split between two chunks.
                    output.write(buffer, 0, length);
                }

                result = output.toString();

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
