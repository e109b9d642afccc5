/*
 * Animation listener whose start, end and repeat callbacks all do nothing when attached.
 */
package com.se.cpodmini.fragment

import android.view.animation.Animation

internal class SlideUpAnimationListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
