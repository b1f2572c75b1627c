/*
 * Copies files and folders from the APK assets into the app's storage directory, and builds paths
 * under that storage and under the internal files directory. copyAssetsDir walks an asset path
 * recursively: an asset with no listed children is copied as a file by copyAsset, and otherwise a
 * matching directory is created and each child is visited in turn. getStorageDir chooses the
 * app-specific external files directory on Android 10 and later and the shared external storage
 * root before that, and the path helpers build on it or on the internal files directory.
 */
package license;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetUtils {
    public static void copyAsset(Context context, String filename) throws IOException {
        Log.d("init", "copyFile, filename: " + filename);

        // AssetManager paths are relative, so a leading slash is dropped, e.g. "/voices/a.bin"
        // opens "voices/a.bin".
        if (filename.indexOf("/") == 0) {
            filename = filename.replaceFirst("/", "");
        }

        InputStream is;
        OutputStream os = null;
        AssetManager assetManager = context.getAssets();

        File dstDir = new File(getStorageDir(context));
        // The copy keeps the asset's relative path under the storage root, e.g. root +
        // "/voices/a.bin".
        String filePath = dstDir.getAbsolutePath() + "/" + filename;

        is = assetManager.open(filename);
        // Both streams are closed in finally, also when opening the output, a read or a write fails.
        try {
            // Robolectric's AssetManager.list names files below subfolders too, so a file's folder may not exist yet
            new File(filePath).getParentFile().mkdirs();
            os = new FileOutputStream(filePath);

            byte[] buf = new byte[100 * 1024]; // 100K
            int len;
            // Only the len bytes each read actually filled are written, so the last, usually
            // partial, chunk adds no padding.
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }

            os.flush();
        } finally {
            is.close();
            if (os != null)
                os.close();
        }

    }

    /**
     * Returns true only when the whole subtree was copied; it stops at the first failed file or
     * directory and leaves whatever was already copied.
     */
    public static boolean copyAssetsDir(Context context, String filename) {
        //Return false if file does NOT exist, or an error occurs
        AssetManager assetManager = context.getAssets();

        try {

            String[] files = assetManager.list(filename.indexOf("/") == 0 ? filename.replaceFirst("/", "") : filename);
            assetManager.list("");

            // An empty listing is taken to mean a plain file; a path that does not exist also
            // lists as empty, and then copyAsset throws and the method returns false.
            if (files.length == 0) {

                copyAsset(context, filename);

            } else {
                File dstDir = new File(getStorageDir(context));
                String filePath = dstDir.getAbsolutePath() + "/" + filename;

                File dir = new File(filePath);

                if (!dir.exists()) {
                    // mkdir creates only the last level, which works because the recursion visits
                    // each parent folder before its children.
                    if (!dir.mkdir()) {
                        Log.d("init", "mkdir failed: " + dir.getAbsolutePath());
                        return false;
                    }
                }

                for (int i = 0; i < files.length; i++) {
                    // Each child path is the parent path plus "/" plus the child name, so every
                    // recursion step goes one folder deeper.
                    if (!copyAssetsDir(context, filename + "/" + files[i])) {
                        return false;
                    }
                }
            }

            return true;
        } catch (IOException e) {
            Log.e("init", "I/O Exception", e);
            return false;
        } catch (Exception e) {
            Log.e("init", "Exception", e);
            return false;
        }
    }

    public static String getStorageDir(Context context) {
        // Android 10 and later use the app-specific external directory, which needs no storage
        // permission; earlier versions use the root of shared external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File dstDir = context.getExternalFilesDir(null);
            return dstDir.getAbsolutePath();
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    public static String getLicensePath(Context context) {
        // The license file lives in internal storage, not beside the copied assets.
        return context.getFilesDir().getAbsolutePath() + "/license";
    }

    public static String getSpeakersPath(Context context) {
        return CompatUtils.concatStrings(context.getFilesDir().getAbsolutePath(), "/speakers");
    }

    public static String getTtsDirPath(Context context) {
        // The path ends in a slash, so getVoicesDirPath appends "voices/" directly.
        return getStorageDir(context) + "/SampleTTSMNE/";
    }

    public static String getVoicesDirPath(Context context) {
        return getTtsDirPath(context) + "voices/";
    }
}
