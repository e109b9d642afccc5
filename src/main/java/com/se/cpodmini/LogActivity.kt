/*
 * Displays log text kept in shared preferences. The text is loaded once in setUpView; delete
 * clears both the stored value and the screen, and refresh reads the stored value again, so
 * entries written elsewhere appear without reopening the screen. The status bar colour is set only
 * on Lollipop and later.
 */
package com.se.cpodmini

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import com.se.cpodmini.utils.SharedPrefernceManager

class LogActivity : Activity() {

    /**
     * View Variables
     */
    private lateinit var logTextView: TextView
    private lateinit var ibDelete: ImageButton
    private lateinit var ibRefresh: ImageButton

    /**
     * Shared Preference
     */
    private lateinit var mPrefs: SharedPrefernceManager

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.main_back_dark)
        }

        setContentView(R.layout.activity_log)

        // Must be created before setUpView, which reads from it immediately.
        mPrefs = SharedPrefernceManager(this)

        setUpView()
    }

    private fun setUpView() {
        logTextView = findViewById(R.id.logTextView)
        ibDelete = findViewById(R.id.ibDelete)
        ibRefresh = findViewById(R.id.ibRefresh)

        logTextView.text = mPrefs.sparaLogs

        ibDelete.setOnClickListener {
            // Clearing the stored value as well as the text view keeps a later refresh from
            // bringing the old logs back.
            mPrefs.sparaLogs = ""
            logTextView.text = ""
        }

        ibRefresh.setOnClickListener {
            logTextView.text = mPrefs.sparaLogs
        }
    }
}
