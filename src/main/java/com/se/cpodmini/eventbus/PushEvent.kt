/*
 * Carries a push message's text and type over EventBus, tagged with a requestCode such as
 * NEW_PUSH_AVAILABLE.
 */
package com.se.cpodmini.eventbus

/**
 * Message Event for EventBus
 *
 */

class PushEvent(var requestCode: Int = 0, msg: String?, type: String?) {

    var pushMessage: String? = msg
    var messageType: String? = type


    companion object {
        const val NEW_PUSH_AVAILABLE = 100111
    }
}
