package com.ralterel.sdk;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FileUtils {
    /**
     * Resolves fileName under the app's files directory. The file is created only when it is
     * missing and create is true; null is returned only if creation throws.
     */
    public static File getAppFile(Context context, String fileName, boolean create) {
        Uri uri = Uri.fromFile(context.getFilesDir()).buildUpon().appendPath(fileName).build();
        File file = new File(uri.getPath());
        try {
            if(!file.exists() && create) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    public static String readAppFile(Context context, String fileName) {
        String response;
        try {
            FileInputStream fis = new FileInputStream(getAppFile(context, fileName, false));
            // Reads as many bytes as available() reports, in a single read, and decodes them with
            // the platform charset.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            response = new String(buffer);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return response;
    }

    public static void writeAppFile(Context context, String fileName, String content) {
        // getAppFile gives null when the file can't be created; nothing is written then.
        File appFile = getAppFile(context, fileName, true);
        if (appFile == null) return;
        try (FileOutputStream fos = new FileOutputStream(appFile)) {
            fos.write(content.getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            File file = getAppFile(context, fileName, true);
            try {
                if (file.getParentFile().mkdirs() && file.createNewFile())
                    writeAppFile(context, fileName, content);
            } catch (IOException e2) {
                return;
            }
        } catch (IOException e) {
            return;
        }
    }

    public static String readFile(String path) {
        String response;
        File file = new File(path);
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            response = new String(buffer);
            // An empty file is reported as null, the same as a missing one.
            if (response.isEmpty()) {
                return null;
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return response;
    }

    public static void writeFile(String path, String content) {
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException e) { return; }
        // The stream is opened without append, so any previous content is replaced.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content.getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            file = new File(path);
            try {
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
            } catch (IOException e1) { return; }
            try {
                if (file.getParentFile().mkdirs() && file.createNewFile())
                  writeFile(path, content);
            } catch (IOException e2) {
                return;
            }
        } catch (IOException e) {
            return;
        }
    }
}
