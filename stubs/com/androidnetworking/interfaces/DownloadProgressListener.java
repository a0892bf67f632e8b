// Stand-in for Fast Android Networking's DownloadProgressListener: a small working replacement of
// the members this app calls. totalBytes is -1 when the server sends no Content-Length.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
