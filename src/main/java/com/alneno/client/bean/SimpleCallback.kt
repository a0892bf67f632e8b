package com.alneno.client.bean

/**
 * A callback with two outcomes; both results arrive untyped as nullable Any.
 */
interface SimpleCallback {
    fun onSuccess(response: Any?)
    fun onFailure(error: Any?)
}
