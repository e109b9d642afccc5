/*
 * Lets the user name a tracker and pick its category (and a colour), then sends the name and
 * category to the server through ApiManager. onCreate reads the intent extras, and setUpUI builds
 * the picker lists and dialogs and pre-fills earlier values. onClick sends picker taps either to
 * one shared list dialog or to a full-screen dialog for "mini" trackers, and sends the add button
 * to the request. On a success reply the listener may save a BLE config packet in shared
 * preferences, push it to the tracker through DataConfigBleService, and post EventBus events. The
 * connectivity receiver is registered in onResume and unregistered in onPause, and it keeps
 * isConnected current for the error listener.
 */
package com.se.cpodmini

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.se.cpodmini.adapter.CustomListAdapter
import com.se.cpodmini.eventbus.MessageEvent
import com.se.cpodmini.model.BleConfig
import com.se.cpodmini.model.UpdateResponse
import com.se.cpodmini.services.DataConfigBleService
import com.se.cpodmini.utils.ApiManager
import com.se.cpodmini.utils.BleSyncStatusEvent
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.ConnectivityReceiver
import com.se.cpodmini.utils.HexUtils
import com.se.cpodmini.utils.ListItem
import com.se.cpodmini.utils.SharedPrefernceManager
import com.se.cpodmini.utils.SnackMessageCreator
import com.se.cpodmini.view.SquareRelativeLayout

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the click listener for the two picker labels and the add button, and as the callback for
 * network changes.
 */
class UpdateColoocActivity : Activity(), View.OnClickListener, ConnectivityReceiver.ConnectivityReceiverListener {


    /**
     * Set only by onNetworkConnectionChanged and starts false, so a timeout that arrives before
     * any connectivity callback gets the generic error message.
     */
    private var isConnected: Boolean = false
    private lateinit var tvImei: TextView
    private lateinit var snackRoot: CoordinatorLayout
    /**
     * Held in colon-separated form once onCreate converts it, and passed to DataConfigBleService.
     */
    private var mac: String? = null
    private var imei: String? = null
    /**
     * Stored as the trackerId of any BleConfig built from a success reply.
     */
    private var macAddressShort: String? = null
    private var trackerType: String? = null
    private var activationCode: String? = null
    private var factoryKey: String? = null
    /**
     * Controls the flow: 1 shows the activation-success dialog after saving, 2 shows the cancel
     * button and lets Back leave, and any other value finishes straight after saving.
     */
    private var caller: Int = 0
    private lateinit var hexUtils: HexUtils
    private lateinit var mReceiver: ConnectivityReceiver
    private var categoryList: MutableList<ListItem> = ArrayList()
    private lateinit var  categoryAdapter: CustomListAdapter
    private lateinit var  dialogColor: Dialog
    private lateinit var ibCancel: ImageButton
    private lateinit var lvCategory: ListView
    private lateinit var tvDialogTitle: TextView
    /**
     * These three arrays are parallel. setUpUI walks categoryIdList.indices and reads the other
     * two at the same index, so all three must stay the same length and order. For example, index
     * 2 pairs server id 22 with R.string.moped and R.drawable.moped.
     */
    private val categoryNameList = intArrayOf(R.string.car, R.string.motorbike, R.string.moped, R.string.bike, R.string.snowmobile,
                                            R.string.stroller, R.string.golf_bag, R.string.bag, R.string.skis, R.string.other)
    private val categoryIdList = intArrayOf(7, 8, 22,9, 23, 21, 10, 24, 26, 25)
    private val categoryImageIdList = intArrayOf(R.drawable.car, R.drawable.motorcycle, R.drawable.moped, R.drawable.bike, R.drawable.snowmobile,
                                              R.drawable.stroller, R.drawable.golfbag, R.drawable.bag, R.drawable.skis, R.drawable.other)

    /**
     * Parallel to colorNameList and read by the same index. Each colour's id is simply its
     * position, 0 to 5.
     */
    private val colorsImageIdList = intArrayOf(R.drawable.petrolium, R.drawable.betong, R.drawable.hav
        , R.drawable.oliv, R.drawable.rost, R.drawable.kamel)
    private val colorNameList = intArrayOf(R.string.petrolium, R.string.betong, R.string.hav, R.string.oliv,R.string.rost,R.string.kamel)
    private var colorList: MutableList<ListItem> = ArrayList()
    private lateinit var  colorAdapter: CustomListAdapter

    private lateinit var spColor: TextView
    private lateinit var spCategory: TextView
    private lateinit var ibCancelActivation: ImageButton
    /**
     * The position of the chosen colour, as a string. It is set only by the colour picker.
     */
    private var selectedColor: String? = null
    /**
     * The server category id as a string. While it is null the add button stays disabled, and the
     * success path parses it with Integer.parseInt.
     */
    private  var selectedCategory: String? = null
    private var coloocId: String? = null
    private var coloocName: String? = null
    private var coloocCategory: String? = null
    private lateinit var etColoocName: EditText
    private lateinit var ibInfo: ImageView
    private lateinit var btnConfig: Button
    private lateinit var  mPrefManager: SharedPrefernceManager




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_update_colooc)

        // The !! throws if the activity is started with no extras bundle at all. A missing key
        // only yields null or 0.
        coloocId = intent.extras!!.getString("coloocId")
        coloocName = intent.extras!!.getString("coloocName")
        coloocCategory = intent.extras!!.getString("coloocCategory")
        caller = intent.extras!!.getInt("caller")
        imei = intent.getStringExtra("imei")
        mac = intent.getStringExtra("mac")
        activationCode = intent.getStringExtra("activationCode")
        macAddressShort = intent.getStringExtra("macAddressShort")

        trackerType = intent.getStringExtra("trackerType")

        // The caller passes the MAC with dots. It is converted to colons before being handed to
        // the BLE service, and a null MAC stays null.
        mac = mac?.replace(".", ":")

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // statusBarColor exists only from Lollipop on, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.main_back_dark)

        }
        mPrefManager = SharedPrefernceManager(this)
        factoryKey = mPrefManager.factoryKey

        hexUtils = HexUtils()

        // Created here but only registered in onResume, so no callbacks arrive before the activity
        // is resumed.
        mReceiver = ConnectivityReceiver()
        mReceiver.setListener(this)

        // setUpUI must run before enableDisableBtnConfig, which reads etColoocName, spCategory and
        // btnConfig.
        setUpUI()
        enableDisableBtnConfig()

    }

    private fun setUpUI() {
        snackRoot = findViewById(R.id.snackRoot)
        tvImei = findViewById(R.id.tvImei)
        // Builds one ListItem per category with the server id, drawable and localised name taken
        // from the same index.
        for (i in categoryIdList.indices) {
            val listItem = ListItem()
            listItem.id = categoryIdList.get(i)
            listItem.imageId = categoryImageIdList.get(i)
            listItem.imageName = resources.getString(categoryNameList.get(i))

            categoryList.add(listItem)
        }
        // One colour entry per index, its image and name from the same index.
        for (i in colorsImageIdList.indices) {
            val listItem = ListItem()
            listItem.id = i
            listItem.imageId = colorsImageIdList.get(i)
            listItem.imageName = resources.getString(colorNameList.get(i))
            colorList.add(listItem)
        }

        ibCancelActivation = findViewById(R.id.ibCancelActivation)

        categoryAdapter = CustomListAdapter(this, R.layout.custom_list_item, categoryList)

        colorAdapter = CustomListAdapter(this, R.layout.custom_list_item, colorList)
        spColor = findViewById(R.id.spColor)
        spCategory = findViewById(R.id.spCategory)
        spColor.setOnClickListener(this)
        spCategory.setOnClickListener(this)

        // One dialog is shared by the colour and category pickers. onClick swaps its title,
        // adapter and item listener before each show, so whichever picker opened it last decides
        // what a tap does.
        dialogColor = Dialog(this)
        dialogColor.setContentView(R.layout.custom_dialog_box)
        dialogColor.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogColor.setCanceledOnTouchOutside(false)
        ibCancel = dialogColor.findViewById(R.id.ibCancelDialog)
        lvCategory = dialogColor.findViewById(R.id.lvCategory)
        tvDialogTitle = dialogColor.findViewById(R.id.tvDialogTitle)
        ibInfo = findViewById(R.id.ibInfo)

        btnConfig= findViewById<Button>(R.id.btnAdd)
        btnConfig.setOnClickListener(this)
        ibCancel.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                dialogColor.dismiss()
            }
        })

        etColoocName = findViewById(R.id.etColoocName)

        // The literal text "null" is treated like a missing code, so the IMEI line is hidden in
        // that case too.
        if(activationCode != null && activationCode!!.isNotEmpty()  && activationCode!! != "null"){
            tvImei.visibility = View.VISIBLE
            var str = getString(R.string.imei_no)
            // Puts the activation code in place of the {imei} placeholder in the localised
            // template.
            str = str.replace("{imei}", activationCode!!)

            tvImei.text = str
        }
        else  {
            tvImei.visibility = View.GONE
        }
        // Rechecks the add button after every edit, so clearing the name disables it at once.
        etColoocName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                enableDisableBtnConfig()
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // A non-null name means an existing tracker is being edited: the stored category is copied
        // into selectedCategory and its label is restored.
        if (coloocName != null) {
            selectedCategory = coloocCategory

            if (selectedCategory != null) {
                // For "spara" the label comes from the category list entry whose id matches. For
                // example, "9" shows the bike name. With no match the label keeps its layout text,
                // and non-numeric input makes parseInt throw NumberFormatException.
                if(trackerType == "spara") {
                    for (listItem in categoryList) {
                        if (listItem.id == Integer.parseInt(coloocCategory!!)) {
                            spCategory.text = listItem.imageName
                        }
                    }
                }

                // For "mini" only ids 19 and 20 have labels, and these are the same codes
                // showMiniUseCaseDialog assigns.
                if(trackerType == "mini") {
                    if (Integer.parseInt(coloocCategory!!) == 19) {
                        spCategory.text = getText(R.string.launched)
                    }
                    else if (Integer.parseInt(coloocCategory!!) == 20) {
                        spCategory.text = getText(R.string.landed)
                    }


                }


            }



            // setText fires the TextWatcher, so the button state is evaluated here as well as in
            // onCreate.
            etColoocName.setText(coloocName)
        }

        ibCancelActivation.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                onBackPressed()
            }
        })


        ibInfo.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                val url = ConfigURL.INFO_MENU
                val i = Intent(this@UpdateColoocActivity, ColoocBrowsingAactivity::class.java)
                i.data = Uri.parse(url)
                startActivity(i)
            }
        })

        if (caller == 2) {
            ibCancelActivation.visibility = View.VISIBLE
        }
        else {
            ibCancelActivation.visibility = View.GONE
        }
        etColoocName.requestFocus()
    }

    /**
     * The colour and category checks are separate ifs, while the add button hangs off the category
     * check's else. Each view id still reaches only its own branch.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.spColor) {
            tvDialogTitle.text = resources.getString(R.string.select_color)
            lvCategory.adapter = colorAdapter
            // A new listener is installed on every open because the list view is shared with the
            // category picker.
            lvCategory.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val listItem = colorAdapter.getItem(position)
                    spColor.text = listItem!!.imageName
                    selectedColor = listItem.id.toString()
                    dialogColor.dismiss()
                    enableDisableBtnConfig()
                }
            }

            dialogColor.show()
        }

        if (v.id == R.id.spCategory) {
            // Only "spara" and "mini" tracker types react here. A tap on the category label does
            // nothing for any other type.
            if(trackerType == "spara") {
                tvDialogTitle.text = resources.getString(R.string.category)
                lvCategory.adapter = categoryAdapter
                lvCategory.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        val listItem = categoryAdapter.getItem(position)
                        spCategory.text = listItem!!.imageName
                        selectedCategory = listItem.id.toString()
                        dialogColor.dismiss()
                        enableDisableBtnConfig()
                    }
                }

                dialogColor.show()

            }

            if(trackerType == "mini") {
                showMiniUseCaseDialog()
            }

        }

        else  if(v.id == R.id.btnAdd) {
            // Disabled so a second tap cannot send a duplicate request while one is pending.
            btnConfig.isEnabled = false
            // the response and error listeners enable the button again
            val rlMain = findViewById<RelativeLayout>(R.id.rlMain)
            // Hides the soft keyboard by using the root layout's window token before the request
            // goes out.
            val imm =  getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(rlMain.windowToken,0)

            val context: Context = this@UpdateColoocActivity
            val apiManager = ApiManager.getInstance(context)
            // Sends the tracker id, the chosen category id and the current name. The reply goes to
            // the two listener factories below.
            apiManager!!.createColoocConfigRequest(
                coloocId, selectedCategory , etColoocName!!.text
                    .toString(), configRequestSuccessListener(), configRequestErrorListener(), context)
        }


    }


    /**
     * Builds a new full-screen dialog on each call. Its two tiles set the category to 19
     * (launched) or 20 (landed), refresh the button state and close the dialog, while the back
     * button only closes it.
     */
    fun showMiniUseCaseDialog() {


        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.dialog_mini_usecase)
        val ibBack = dialog.findViewById<ImageButton>(R.id.ibBack )
        val srlLaunched = dialog.findViewById<SquareRelativeLayout>(R.id.srlLaunched )
        val srLanded = dialog.findViewById<SquareRelativeLayout>(R.id.srLanded)

        ibBack.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
            }

        })


        srlLaunched.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                spCategory.setText(getText(R.string.launched))
                selectedCategory = 19.toString()

                enableDisableBtnConfig()
                dialog.dismiss()
            }
        })

        srLanded.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                spCategory.setText(getText(R.string.landed))
                selectedCategory = 20.toString()

                enableDisableBtnConfig()
                dialog.dismiss()
            }
        })
        dialog.show()
    }


    /**
     * Re-enables the add button before parsing the reply. A status of "0" is success, the listed
     * negative statuses map to error snackbars, and any other status changes nothing else. A
     * JSONException is only printed.
     */
    private fun configRequestSuccessListener(): Response.Listener<String> {
        return object : Response.Listener<String> {
            override fun onResponse(response: String) {
                Log.i("config success -->", response)

                try {
                    btnConfig.isEnabled = true
                    val obj = JSONObject(response)
                    val reply = obj.getString("status")

                    if (reply == "0") {
                        val configResponse = Gson().fromJson(response, UpdateResponse::class.java)
                        // A BLE sync starts only if the reply object exists, isBleSync is true,
                        // and both byteArray and configVersion are non-null. The sticky sync-state
                        // event gets 1 in that case and 3 otherwise.
                        if(configResponse.getObject() != null && configResponse.getObject().isBleSync
                                && configResponse.getObject().byteArray != null && configResponse.getObject().configVersion != null  ) {
                            EventBus.getDefault().postSticky(BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED, 1))

                            val byteArray = configResponse.getObject().byteArray
                            val configVersion = Integer.parseInt(configResponse.getObject().configVersion)
                            val trackerId = macAddressShort

                            Log.i("config size-->", byteArray.toByteArray().size.toString() + "")
                            val bleConfig = BleConfig()
                            bleConfig.configVersion = configVersion
                            bleConfig.updatedPacket = byteArray
                            bleConfig.trackerId = trackerId

                            // Stores the config by checking contains and indexOf, so what counts
                            // as the same entry is whatever BleConfig.equals decides. An equal
                            // entry is removed before the new one is added, which leaves one
                            // stored copy holding the newest packet and version.
                            val existingList = mPrefManager.bleConfigs
                            if (existingList != null) {

                                if (!existingList.contains(bleConfig)) {

                                    mPrefManager.addBleConfig(bleConfig)
                                } else {

                                    val index = existingList.indexOf(bleConfig)
                                    Log.i("index-->", index.toString() + "")

                                    if (index >= 0) {
                                        val oldBleConfig = existingList.get(index)
                                        mPrefManager.removeBleConfig(oldBleConfig)
                                        mPrefManager.addBleConfig(bleConfig)
                                    }

                                }


                            }
                            else {

                                mPrefManager.addBleConfig(bleConfig)
                            }

                            // Passes the colon-form MAC and the config just stored to a new
                            // service instance and starts the sync with the tracker.
                            var dataConfigBleService = DataConfigBleService(this@UpdateColoocActivity)
                            dataConfigBleService.setMac(mac)
                            dataConfigBleService.setBleConfig(bleConfig)
                            dataConfigBleService.syncWithTracker()

                        }
                        else {
                            EventBus.getDefault().postSticky(BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED, 3))
                        }

                        // With caller 1 the map is refreshed and the activation dialog takes over.
                        // Otherwise the share data is refreshed, the new name and category are
                        // sent to listeners, and the activity closes. parseInt on selectedCategory
                        // is reached only after the button was enabled, which needs it non-null.
                        if (caller == 1) {
                            EventBus.getDefault().postSticky(MessageEvent(MessageEvent.REFRESH_MAP))
                            showActivationSuccesssDialog()

                        } else {

                            EventBus.getDefault().postSticky(MessageEvent(MessageEvent.REFRESH_SHARE_DATA))
                            EventBus.getDefault().post(MessageEvent(MessageEvent.REFRESH_ADVANCED_CONFIG, etColoocName.text.toString(), Integer.parseInt(selectedCategory!!)))
                            finish()

                        }

                    } else if (reply == "-3") {
                        // Codes "-5" and "-18" both show the invalid-activation-code message.
                        createSnackBar(R.color.error_red, getResources().getString(R.string.error_invalid_colooc_id))
                    } else if (reply == "-5") {
                        createSnackBar(R.color.error_red, getResources().getString(R.string.error_invalid_activation_code))
                    } else if (reply == "-7") {
                        createSnackBar(R.color.error_red, getResources().getString(R.string.error_invalid_user_code))
                    } else if (reply == "-8") {
                        createSnackBar(R.color.error_red, getResources().getString(R.string.error_colooc_exist))
                    } else if (reply == "-6") {
                        createSnackBar(R.color.error_red, getResources().getString(R.string.error_colooc_not_turn_on))
                    } else if (reply == "-18") {
                        createSnackBar(R.color.error_red, getResources().getString(R.string.error_invalid_activation_code))
                    } else if (reply == "-4") {
                        createSnackBar(R.color.error_red, getString(R.string.something_went_w))
                    }
                } catch (e: JSONException) {

                    e.printStackTrace()
                }

            }

        }
    }

    /**
     * Re-enables the add button. A timeout while the network is known to be up shows the "unable
     * to connect" message, and every other failure, including any error while offline, shows the
     * generic message.
     */
    private fun configRequestErrorListener(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {

                Log.i("config error -->", error.toString() + "")
                btnConfig.isEnabled = true
               if(isConnected && error is TimeoutError) {
                   SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), snackRoot, this@UpdateColoocActivity, R.color.red)
               }
                else {
                   createSnackBar(R.color.error_red, getString(R.string.something_went_wrong))

               }
            }
        }
    }




    /**
     * The button is enabled only when all three hold: a non-empty name, a non-empty category label
     * and a non-null selectedCategory. A pre-filled category whose id matched no label can leave
     * the label empty, and then the button stays off until a category is picked.
     */
    private fun enableDisableBtnConfig() {
        val configEnable = etColoocName.text.toString().length != 0
                && !spCategory.text.toString().isEmpty() && selectedCategory != null
        if (configEnable) {
            btnConfig.isEnabled = true
        } else {
            btnConfig.isEnabled = false
        }
    }

    /**
     * Shows a short snackbar on snackRoot with white text on the given colour resource.
     */
    private fun createSnackBar(color: Int, msg: String) {
        val snackbar = Snackbar
            .make(snackRoot, msg, Snackbar.LENGTH_SHORT)

        val sbView = snackbar.view
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        sbView.setBackgroundColor(ContextCompat.getColor(this, color))
        snackbar.show()
    }


    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so the receiver is only live while the activity
        // is in the foreground.
        registerReceiver(mReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)

    }
    /**
     * Records the state for the error listener and warns when the connection drops. Regaining the
     * connection shows nothing.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        this.isConnected = isConnected
        if (!isConnected) {
            SnackMessageCreator.createSnackBar(getString(R.string.no_internet), snackRoot, this, R.color.red)
        }
    }

    /**
     * The default Back behaviour runs only when caller is 2. For any other caller Back just hides
     * the keyboard and the screen stays open.
     */
    override fun onBackPressed() {

        if (caller == 2) {
            super.onBackPressed()
        }
        val rlMain = findViewById<RelativeLayout>(R.id.rlMain)
        val imm =  getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(rlMain.windowToken,0)
    }

    /**
     * Shown after a first-time save (caller 1). The forward button opens SelectGuardTypeActivity
     * with the name, id, chosen category, caller and tracker type, and both choices finish this
     * activity.
     */
    fun showActivationSuccesssDialog() {
        val dialog = Dialog(this, R.style.DialogFullscreen)
        dialog.setContentView(R.layout.dialog_activation_success)
        dialog.setCanceledOnTouchOutside(false)
        val btnFoward = dialog.findViewById<Button>(R.id.btnFoward)
        val tvDoLater = dialog.findViewById<TextView>(R.id.tvDoLater)

        btnFoward.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                var i = Intent(this@UpdateColoocActivity, SelectGuardTypeActivity::class.java)
                i.putExtra("shape",  "P")
                i.putExtra("quickGuard",  false)
                i.putExtra("name", etColoocName.text.toString())
                i.putExtra("coloocId", coloocId + "")
                i.putExtra("coloocCategory", selectedCategory)
                i.putExtra("quickGuard", false )
                i.putExtra("insideGeofence", false )
                i.putExtra("isRecoveryMode",false)
                i.putExtra("caller", caller)
                i.putExtra("trackerType", trackerType)
                startActivity(i)

                finish()
            }
        })

        tvDoLater.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                finish()
            }
        })
        dialog.show()
    }


}
