// Stand-in for Fast Android Networking's StringRequestListener: a small working replacement of the
// members this app calls.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
