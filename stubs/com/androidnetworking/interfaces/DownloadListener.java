// Stand-in for Fast Android Networking's DownloadListener: a small working replacement of the
// members this app calls.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
