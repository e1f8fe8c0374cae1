/*
 * Fetches a URL over HttpURLConnection on AsyncTask's worker thread and streams the body into a
 * file named from the URL. It hands the File, or null on any IOException, to onPostExecute, which
 * picks the Toast text on the main thread.
 */
package com.example.notes_system;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one upload's url into the public Downloads folder in the background; the constructor
 * starts it. A Toast tells whether the file was saved.
 */
public class DownloadTask extends AsyncTask<Void, Void, File> {
    private final Context context;
    private final String url;

    public DownloadTask(Context context, String url) {
        this.context = context;
        this.url = url;
        // Called last so both fields are set before the worker reads them; an AsyncTask runs only
        // once, so each download needs a new instance.
        execute();
    }

    @Override
    protected File doInBackground(Void... params) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The name comes from the URL's last segment, e.g. .../papers/maths-a.pdf gives
        // maths-a.pdf; a file of that name is overwritten.
        File file = new File(folder, URLUtil.guessFileName(url, null, null));
        try {
            folder.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Error statuses make getInputStream throw, so they end in the catch below and count
            // as failures.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            return file;
        } catch (IOException e) {
            Log.e("DownloadTask", "Download failed: " + url, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        Toast.makeText(context, file != null ? "Downloaded " + file.getName() : "Download failed",
                Toast.LENGTH_SHORT).show();
    }
}
