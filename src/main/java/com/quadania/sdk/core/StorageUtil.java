/*
 * Writes and reads small text files under the external storage root. Both methods skip all file
 * work and return their failure value, -1 or null, when storage is not mounted. Paths are joined
 * by plain string concatenation, so path must start with a separator and, for writes, also end
 * with one. For example, "/a/b/" and "c.txt" give root + "/a/b/c.txt".
 */
package com.quadania.sdk.core;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageUtil {

    public static boolean isSdCardMounted() {
        // Only the fully mounted state counts; read-only media returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns 0 after a successful write and -1 when storage is absent or the write fails.
     */
    public static int writeToSdCard(String path, String filename, String message) {
        File sdCardFile = null;
        File dir = null;
        int result = -1;

        if (isSdCardMounted()) {
            FileOutputStream os = null;
            sdCardFile = Environment.getExternalStorageDirectory();

            dir = new File(sdCardFile.getPath() + path);
            File file = new File(sdCardFile.getPath() + path + filename);
            if (!dir.exists()) {
                // A mkdirs or createNewFile failure is not fatal here; it shows up as an
                // IOException when the stream is opened below.
                dir.mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Opening without append truncates any existing file, so the message replaces the
                // old content.
                os = new FileOutputStream(file);
                // getBytes uses the platform default charset, and the reader decodes with the same
                // default.
                os.write(message.getBytes());
                os.close();
                result = 0;
            } catch (IOException e) {
                Log.e("gamesdk", "writeTOSDCard:" + e.toString());
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the whole file as a string, or null when storage is not mounted, the file is missing
     * or a read fails.
     */
    public static String readFromSdCard(String path) {
        String content = null;

        if (isSdCardMounted()) {
            FileInputStream in = null;

            File sdCardFile = Environment.getExternalStorageDirectory();
            String finalPath = sdCardFile.getPath() + path;
            File myFile = new File(finalPath);
            try {
                in = new FileInputStream(myFile);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len;
                // The file is copied in 1 KB chunks until read returns -1 at end of file.
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.close();
                in.close();
                content = bos.toString();
            } catch (FileNotFoundException e) {
                // The stream never opened in this case, so there is nothing to close.
                Log.e("gamesdk", "readFromSDCard:" + e.toString());
            } catch (IOException e) {
                Log.e("gamesdk", "readFromSDCard:" + e.toString());
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return content;
    }
}
