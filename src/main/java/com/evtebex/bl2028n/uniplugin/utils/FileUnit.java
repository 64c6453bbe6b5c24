package com.evtebex.bl2028n.uniplugin.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileUnit {

    /**
     * At most maxLength leading bytes of the file, or null when it can't be read.
     */
    public static byte[] readFile(String path, int maxLength) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] data = new byte[(int) Math.min(maxLength, new File(path).length())];
            int n = 0;
            for (int r; n < data.length && (r = in.read(data, n, data.length - n)) > 0; ) n += r;
            return Arrays.copyOf(data, n);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean removeFile(String path) {
        return new File(path).delete();
    }

    /**
     * The folder on external storage where a chosen firmware file is copied; made when missing.
     */
    public static String getFilePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "ota");
        dir.mkdirs();
        return dir.getPath();
    }
}
