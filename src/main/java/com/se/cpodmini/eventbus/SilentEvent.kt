/*
 * Pairs a refresh code from the companion object with an isNewDataAvailable flag for EventBus
 * subscribers.
 */
package com.se.cpodmini.eventbus

/**
 * Message Event for EventBus
 *
 */

class SilentEvent(var requestCode: Int, var isNewDataAvailable: Boolean) {


    companion object {
        const val REFRESH_LIST_NEW_DATA = 10013
        const val REFRESH_DETAIL_NEW_DATA = 10014
        const val REFRESH_WITH_NEW_DATA = 10012
        const val REFRESH_SHARE_NEW_DATA = 10015
    }
}
