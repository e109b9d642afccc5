/*
 * Screen that builds a short dynamic link for one tracker and shares it. The tracker's id and name
 * come from the launching intent. The send button shows a loader and asks DeeplinkGeneator for a
 * link. On success it passes the link to the share intent, posts a sticky REDIRECT_SHARE event and
 * closes. A back button closes the screen, and an info button opens a help page in the language of
 * the device's locale.
 */
package com.se.cpodmini

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.se.cpodmini.eventbus.MessageEvent
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.DeeplinkGeneator
import com.se.cpodmini.utils.SnackMessageCreator
import com.se.cpodmini.view.SparaLoaderDialog

import org.greenrobot.eventbus.EventBus

class ShareViaDynamicLinkActivity : AppCompatActivity() {

    private lateinit var ibBack:ImageButton
    private lateinit var btnSendLink:Button
    private lateinit var ibInfo:ImageView
    var trackerId:String?=null
    var trackerName:String?=null

    var progress: SparaLoaderDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_via_dynamic_link)

        btnSendLink = findViewById(R.id.btnSendLink)
        progress = SparaLoaderDialog(this@ShareViaDynamicLinkActivity)
        // Either extra is null when the intent lacks it, and both are passed on unchecked to the
        // link generator.
        trackerId = intent.getStringExtra("coloocId")
        trackerName = intent.getStringExtra("name")

        btnSendLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               // Shown before the asynchronous request and dismissed first in its callback, on
               // success and failure alike.
               progress!!.show()
                DeeplinkGeneator.get(this@ShareViaDynamicLinkActivity).generateDeepLink(trackerId,trackerName, OnCompleteListener<ShortDynamicLink> { task ->
                    progress!!.dismiss()
                    if (task.isSuccessful) {
                        // Short link created
                        val shortLink = task.result!!.shortLink
                        Log.d("dynamicLinkUri",""+shortLink)
                        DeeplinkGeneator.shareIntent(shortLink)
                        // Sticky, so a subscriber that registers after this activity finishes
                        // still receives the redirect.
                        EventBus.getDefault().postSticky(MessageEvent(MessageEvent.REDIRECT_SHARE,""))
                        // The activity closes only when the link was created; on failure it stays
                        // open with a message, for another try.
                        this@ShareViaDynamicLinkActivity.finish()
                    } else {
                        SnackMessageCreator.createSnackBar(getString(R.string.error_common), btnSendLink, this@ShareViaDynamicLinkActivity, R.color.red)
                    }
                })
            }
        })
        ibBack = findViewById(R.id.ibBack)
        ibBack.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })

        ibInfo = findViewById(R.id.ibInfo)
        ibInfo.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Uses the system locale rather than the app's, so the help page language follows
                // the device setting; for example, a German device fills {lang} with "de".
                var defaultLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
                var helpLink = ConfigURL.INFO_SHARE_VIA_DYNAMIC.replace("{lang}",defaultLocale.language)
                // The help page opens inside the app's own browsing activity, which gets the URL
                // as the intent data.
                var intent = Intent(this@ShareViaDynamicLinkActivity, ColoocBrowsingAactivity::class.java)
                intent.data = Uri.parse(helpLink)
                startActivity(intent)
            }

        })
    }




}
