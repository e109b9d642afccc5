/*
 * Shows one page of an intro sequence, choosing its title, image and HTML message from the
 * POSITION argument set by newInstance. Views are looked up in onViewCreated before setDataToView
 * fills them, so that order must hold. Only the last page shows the start and buy buttons. Start
 * requests an FCM token, stores default login settings, opens the home activity and finishes the
 * current one; buy opens a product web page.
 */
package com.se.cpodmini.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.se.cpodmini.ColoocHomeActivity
import com.se.cpodmini.R
import com.se.cpodmini.utils.FCMService
import com.se.cpodmini.utils.SharedPrefernceManager

class IntroContentFragment : Fragment() {
    private lateinit var ivIcon: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    /**
     * Set in onAttach and again in onViewCreated; redirectLogin finishes whichever activity it
     * holds.
     */
    private var activity: Activity? = null
    private var ivTitle: ImageView? = null
    private lateinit var tvStart: TextView
    private lateinit var tvBuy: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_intro_content, container, false)

    /**
     * Created in onViewCreated; redirectLogin uses it with !!, so it relies on the view having
     * been created first.
     */
    private var prefs: SharedPrefernceManager? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity = getActivity()
        prefs = SharedPrefernceManager(activity)
        ivIcon = view.findViewById(R.id.icon)
        tvTitle = view.findViewById(R.id.txt_title)
        tvSubTitle = view.findViewById(R.id.tvSubTitle)
        tvStart = view.findViewById(R.id.tvSkip)
        tvStart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                redirectLogin()
            }
        })
        tvBuy = view.findViewById(R.id.tvBuy)
        tvBuy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/products/mini-tracker"))
                startActivity(browserIntent)
            }
        })
        // requireArguments throws if no bundle was set, while a missing POSITION key reads as 0
        // and shows the first page; values outside 0 to 5 match no branch and leave the layout as
        // inflated.
        when (requireArguments().getInt("POSITION")) {
            0 -> {
                setDataToView(R.string.intro_1_title, R.drawable.intro_1, R.string.intro_1_msg, false)
            }

            1 -> {
                setDataToView(R.string.intro_2_title, R.drawable.intro_2, R.string.intro_2_msg, false)
            }

            2 -> {
                setDataToView(R.string.intro_3_title, R.drawable.intro_3, R.string.intro_3_msg, false)
            }

            3 -> {
                setDataToView(R.string.intro_4_title, R.drawable.intro_4, R.string.intro_4_msg, false)
            }

            4 -> {
                setDataToView(R.string.intro_5_title, R.drawable.intro_5, R.string.intro_5_msg, false)
            }

            5 -> {
                // Only this page passes true, so newInstance(5) is the one page where tvStart and
                // tvBuy become visible.
                setDataToView(R.string.intro_6_title, R.drawable.intro_6, R.string.intro_6_msg, true)
            }

        }
    }

    private fun redirectLogin() {
        // Skips everything when the fragment is detached and has no context or activity.
        if (context != null && getActivity() != null) {
            FCMService(context!!).fcmTokenRequest(context!!)
            // Login type and colooc count are reset before the home activity starts.
            prefs!!.setLoginType("default")
            prefs!!.setColoocCount(0)

            val loginIntent = Intent(context, ColoocHomeActivity::class.java)
            startActivity(loginIntent)
            // Finishing closes the intro screen, so it is not left behind the home activity.
            activity?.finish()
        }
    }

    private fun setDataToView(title: Int, img: Int, msg: Int, isBtnsVisible: Boolean) {
        ivIcon.setImageResource(img)
        tvTitle.text = requireActivity().resources.getString(title)
        // Message strings are parsed as HTML, and the scrolling movement method lets long text
        // scroll inside the view.
        tvSubTitle.text = (Html.fromHtml(requireActivity().resources.getString(msg)))
        tvSubTitle.movementMethod = ScrollingMovementMethod()
        if (isBtnsVisible) {
            tvStart.visibility = View.VISIBLE
            tvBuy.visibility = View.VISIBLE
        } else {
            tvStart.visibility = View.GONE
            tvBuy.visibility = View.GONE
        }
    }

    /**
     * Uses the compact HTML mode on Android N and later, and the older one-argument parser below
     * that.
     */
    private fun getSpannedText(value: String): Spanned? {
        var result: Spanned?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(value, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            result = Html.fromHtml(value)
        }
        return result
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as Activity
    }

    interface IndicatorVisibilityListener {
        fun onChangeVisibility(position: Int)
    }

    companion object {

        @JvmStatic
        fun newInstance(position: Int): Fragment {
            val fragment = IntroContentFragment()
            val args = Bundle()
            args.putInt("POSITION", position)
            fragment.arguments = args
            return fragment
        }
    }
}
