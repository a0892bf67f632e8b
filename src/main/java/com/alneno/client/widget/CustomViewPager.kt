package com.alneno.client.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * ViewPager whose paging by touch and keys is only handled when [pageable] is set.
 */
class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): ViewPager(context, attrs) {
    private var pageable = false
    override fun onTouchEvent(ev: MotionEvent?): Boolean = if(pageable) {
        super.onTouchEvent(ev)
    } else {
        false
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean = if(pageable) {
        super.executeKeyEvent(event)
    } else {
        false
    }

    // Touch events are never intercepted, even when paging is enabled
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if(pageable) {
            super.onInterceptTouchEvent(ev)
        }
        return false
    }
}
