/*
 * Intro walkthrough that marks the intro as shown as soon as it opens, then lets the user swipe
 * ImagePagerAdapter pages while a CircleIndicator tracks the current one. Page selections are
 * forwarded to onChangeVisibility, which is also the IntroContentFragment callback and has an
 * empty body.
 */
package com.se.cpodmini

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.se.cpodmini.adapter.ImagePagerAdapter
import com.se.cpodmini.fragment.IntroContentFragment
import com.se.cpodmini.utils.FCMService
import com.se.cpodmini.utils.SharedPrefernceManager
import me.relex.circleindicator.CircleIndicator

class WalkThroughActivity : AppCompatActivity(), IntroContentFragment.IndicatorVisibilityListener {
    private var prefs: SharedPrefernceManager? = null
    private var viewPager: ViewPager? = null
    private var adapter: ImagePagerAdapter? = null
    private var indicator: CircleIndicator? = null
    private var tvStart: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walk_through)


        this.prefs = SharedPrefernceManager(this@WalkThroughActivity)
        this.viewPager = this.findViewById(R.id.pager)

        // Set at creation, so leaving the walkthrough before the last page still counts as having
        // seen it.
        prefs!!.isIntroShowed = true

        this.adapter = ImagePagerAdapter(supportFragmentManager)

        this.viewPager!!.adapter = this.adapter

        // Only onPageSelected acts; scroll progress and state changes are ignored.
        this.viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                this@WalkThroughActivity.onChangeVisibility(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        indicator = findViewById(R.id.indicator)
        indicator!!.setViewPager(viewPager)
    }

    /**
     * Requests an FCM token, stores the default login type with a zero colooc count, then opens
     * the home screen and closes the walkthrough so back does not return here.
     */
    private fun redirectLogin() {

        val fcmService = FCMService(this)
        fcmService.fcmTokenRequest(applicationContext)
        prefs!!.loginType = "default"
        prefs!!.coloocCount = 0
        startActivity(Intent(this@WalkThroughActivity, ColoocHomeActivity::class.java))
        finish()
    }

    override fun onChangeVisibility(position: Int) {
    }
}
