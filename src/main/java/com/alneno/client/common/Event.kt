/*
 * Empty marker classes posted on an event bus; subscribers tell them apart by class alone.
 */
package com.alneno.client.common

class Event {
    class OnLoginStatusChanged
    class OnPaySuccess
    class OnSessionNeedsRefreshing
}
