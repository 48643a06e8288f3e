/*
 * Sends one JSON POST on the AsyncTask background thread and reads the whole reply as UTF-8 text.
 * The text is passed to the listener on the main thread. Any exception, including an HTTP error
 * status, is logged and returns null, and the listener then never runs.
 */
package com.fenbelix.levelapp.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON body in the background and hands the reply's text to the listener on the main
 * thread. A failure is logged and the listener is not called.
 */
public class RequestTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "RequestTask";

    public interface IRequestListener {
        void onRequestResult(String result);
    }

    private final String url;
    private final String body;
    private final IRequestListener listener;

    public RequestTask(String url, String body, IRequestListener listener) {
        this.url = url;
        this.body = body;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // The body is encoded as UTF-8 to match the charset in the Content-Type header. The
            // output stream is closed before the reply is read.
            out.write(body.getBytes("UTF-8"));
            out.close();

            // For an HTTP error status, getInputStream throws an IOException, so such replies land
            // in the catch below instead of being returned.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the reply in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Request to " + url + " failed", e);
            return null;
        } finally {
            // The finally block disconnects on both success and failure. The connection is null
            // only if openConnection itself failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Null only marks a failure. An empty reply arrives as "" and is still passed to the
        // listener.
        if (result != null) {
            listener.onRequestResult(result);
        }
    }
}
