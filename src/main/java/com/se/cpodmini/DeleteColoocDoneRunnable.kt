/*
 * Closes the activity held by the given delete-success listener when run.
 */
package com.se.cpodmini

class DeleteColoocDoneRunnable(var listener: DeleteColoocRequestSuccessListener): Runnable {
    override fun run() {
        listener.activity.finish()
    }
}
