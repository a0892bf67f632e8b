// Stand-in for Fast Android Networking's ANRequest: a small working replacement of the members this
// app calls. Requests run with HttpURLConnection on a shared pool of daemon threads; every listener
// call is posted to the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.*;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONObject;

public class ANRequest {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "androidnetworking");
        t.setDaemon(true);
        return t;
    });

    private final String url;
    private final String dirPath;
    private final String fileName;
    private DownloadProgressListener progressListener;

    ANRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public static class GetRequestBuilder {
        private final ANRequest request;

        public GetRequestBuilder(String url) {
            request = new ANRequest(url, null, null);
        }

        public ANRequest build() {
            return request;
        }
    }

    public static class DownloadBuilder {
        private final ANRequest request;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            request = new ANRequest(url, dirPath, fileName);
        }

        /**
         * This stub drops the tag; in Fast Android Networking the tag is kept on the request so
         * that AndroidNetworking.cancel(tag) can cancel it.
         */
        public DownloadBuilder setTag(Object tag) {
            return this;
        }

        /**
         * This stub drops the priority and sends every request straight to its cached pool; in
         * Fast Android Networking the priority orders requests waiting in its executor.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    public void getAsString(StringRequestListener listener) {
        async(this::fetch, listener::onResponse, listener::onError);
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        async(() -> new JSONObject(fetch()), listener::onResponse, listener::onError);
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void startDownload(DownloadListener listener) {
        async(this::download, file -> listener.onDownloadComplete(), listener::onError);
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    // Runs work on the pool and delivers its result or error on the main thread.
    private <T> void async(Work<T> work, Consumer<T> onResult, Consumer<ANError> onError) {
        POOL.execute(() -> {
            try {
                T result = work.run();
                post(() -> onResult.accept(result));
            } catch (Exception e) {
                ANError error = e instanceof ANError ? (ANError) e : new ANError("Request to " + url + " failed: " + e);
                post(() -> onError.accept(error));
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private String fetch() throws ANError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transfer(out, null);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private File download() throws Exception {
        File dir = new File(dirPath);
        File file = new File(dir, fileName);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            transfer(out, progressListener);
            return file;
        } catch (Exception e) {
            file.delete();
            throw e;
        }
    }

    // GETs url and copies a 2xx body to out, reporting progress after every chunk if asked.
    private void transfer(OutputStream out, DownloadProgressListener progress) throws ANError {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new ANError("HTTP " + code + " for " + url, code);
            }
            long total = conn.getContentLengthLong();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                done += n;
                long soFar = done;
                if (progress != null) {
                    post(() -> progress.onProgress(soFar, total));
                }
            }
            in.close();
        } catch (IOException e) {
            throw new ANError("Connection error for " + url + ": " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
