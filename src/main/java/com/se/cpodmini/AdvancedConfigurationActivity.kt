/*
 * Shows a tracker's name and use case from the launching intent, opens the update screen when
 * either row is tapped, and sends an "AAO" on/off status to the server from a switch. When that
 * request succeeds, the reply's config packet and version become a BleConfig. That config is
 * pushed to the tracker through DataConfigBleService and saved through SharedPrefernceManager,
 * replacing any equal stored entry. Between onPostCreate and onDestroy the screen listens on
 * EventBus, and a REFRESH_ADVANCED_CONFIG event updates the shown name and use case. Those same
 * values are later forwarded to the update screen.
 */
package com.se.cpodmini

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.se.cpodmini.eventbus.MessageEvent
import com.se.cpodmini.model.BleConfig
import com.se.cpodmini.model.UpdateResponse
import com.se.cpodmini.services.DataConfigBleService
import com.se.cpodmini.utils.ApiManager
import com.se.cpodmini.utils.ConfigURL
import com.se.cpodmini.utils.IdProvider
import com.se.cpodmini.utils.SharedPrefernceManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class AdvancedConfigurationActivity : AppCompatActivity() {
    private lateinit var tvNameValue: TextView
    private lateinit var tvUsecaseValue: TextView
    private lateinit var rlAdvance: RelativeLayout
    private lateinit var rlNameLayout: RelativeLayout
    private lateinit var rlUsecaseLayout: RelativeLayout
    private lateinit var ibBack: ImageButton
    private lateinit var ibInfo: ImageView
    private var coloocName: String? = null
    private var coloocCategory: String? = null
    private var coloocId: String? = null
    private var caller: Int = 0
    private val categoryNameList = intArrayOf(R.string.child, R.string.adult, R.string.dog, R.string.cat, R.string.horse, R.string.animal, R.string.car, R.string.motorbike, R.string.bike, R.string.golf_bag, R.string.adult)
    private var trackerType: String? = null
    private var imei: String? = null
    private var mac: String? = null
    private var activationCode: String? = null
    private var macAddressShort: String? = null
    private lateinit var swAdvanceAlarm: Switch
    private var autoAlaram: String? = null
    private var mPrefernceManager: SharedPrefernceManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_configuration)
        // The !! on extras throws if the screen is started with no extras at all; getInt("caller")
        // falls back to 0 when only that key is absent.
        coloocId = intent.extras!!.getString("coloocId")
        coloocName = intent.extras!!.getString("coloocName")
        coloocCategory = intent.extras!!.getString("coloocCategory")
        caller = intent.extras!!.getInt("caller")

        // getStringExtra returns null for a missing key, so each of these fields may stay null and
        // is forwarded or checked as such.
        imei = intent.getStringExtra("imei")
        mac = intent.getStringExtra("mac")
        activationCode = intent.getStringExtra("activationCode")
        trackerType = intent.getStringExtra("trackerType")
        autoAlaram = intent.getStringExtra("autoAlaram")
        macAddressShort = intent.getStringExtra("macAddressShort")
        // Must be set here because the success listener dereferences it with !! when a reply
        // arrives.
        mPrefernceManager = SharedPrefernceManager(this)

        tvNameValue = findViewById(R.id.tvNameValue)
        tvUsecaseValue = findViewById(R.id.tvUsecaseValue)
        rlNameLayout = findViewById(R.id.rlNameLayout)
        rlUsecaseLayout = findViewById(R.id.rlUsecaseLayout)
        ibBack = findViewById(R.id.ibBack)
        rlAdvance = findViewById(R.id.rlAdvance)
        swAdvanceAlarm = findViewById(R.id.swAdvanceAlarm)
        // A null name leaves the text view empty.
        tvNameValue.text = coloocName
        try {
            // The category is the use case id (19 launched, 20 landed, ...). A non-numeric value
            // throws NumberFormatException, which this catch does not handle.
            tvUsecaseValue.setText(IdProvider.get(this).getUseCaseNameByUsecase(coloocCategory!!.toInt()))
        } catch (e: IndexOutOfBoundsException) {
        }

        ibInfo = findViewById(R.id.ibInfo)
        rlNameLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                redirectToUpdate()
            }

        })
        rlUsecaseLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                redirectToUpdate()
            }

        })
        ibBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@AdvancedConfigurationActivity.finish()
            }

        })
        // The listener is removed before the initial state is set, so restoring the saved value
        // does not fire onCheckedChanged and send a network request; it is attached again only
        // afterwards.
        swAdvanceAlarm.setOnCheckedChangeListener(null)
        // Only the exact string "1" turns the switch on; null, "0" or any other value leaves it
        // off.
        if (autoAlaram != null && autoAlaram.equals("1")) {
            swAdvanceAlarm.isChecked = true

        } else {
            swAdvanceAlarm.isChecked = false

        }
        // Each user toggle sends "1" or "0" for the "AAO" status of this tracker; the switch is
        // not reverted if the request fails, a message says so.
        swAdvanceAlarm.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

                var value: String? = null
                value = if (isChecked) {
                    "1"
                } else {
                    "0"
                }
                // Each toggle sends its own request with fresh listeners, so quick repeated
                // toggles can produce several replies, each handled on its own.
                ApiManager.getInstance(this@AdvancedConfigurationActivity).updateTrackerDefaultStatus(value,
                        "AAO",
                        coloocId, updateTrackerSuccessListener(), updateTrackerErrorListener(),
                        this@AdvancedConfigurationActivity)
            }
        })
        // The advanced row is shown for "spara" and hidden for "gl500"; a null or any other type
        // keeps whatever visibility the layout gives it.
        if (trackerType != null) {
            if (trackerType!!.equals("spara")) {
                rlAdvance.visibility = View.VISIBLE
            } else if (trackerType!!.equals("gl500")) {

                rlAdvance.visibility = View.GONE
            }
        }

        ibInfo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val url = ConfigURL.INFO_ADVANCED_SETTINGS
                // The info page URL is handed to the in-app browser screen as the intent's data
                // Uri, not as an extra.
                val intent = Intent(this@AdvancedConfigurationActivity, com.se.cpodmini.ColoocBrowsingAactivity::class.java)
                intent.setData(Uri.parse(url))
                startActivity(intent)
            }

        })

    }

    /**
     * Every VolleyError, whatever its cause, produces the same common error message.
     */
    private fun updateTrackerErrorListener(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Toast.makeText(this@AdvancedConfigurationActivity, R.string.error_common, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateTrackerSuccessListener(): Response.Listener<String> {
        return object : Response.Listener<String> {
            override fun onResponse(response: String?) {
                Log.i("trrr-->", response!!)
                try {
                    val responseObject = JSONObject(response)
                    val gson = Gson()
                    val updateResponse = gson.fromJson<UpdateResponse>(response, UpdateResponse::class.java)
                    // getString and getJSONObject throw JSONException when a key is missing, which
                    // jumps to the catch below. In that case nothing is synced to the tracker or
                    // saved.
                    val status: String = responseObject.getString("status")
                    var updateResponseObject = responseObject.getJSONObject("object")
                    // The lookup is not used further, but a reply without "trackerStatusResponse"
                    // still aborts the whole update.
                    var updateStatusResponseObject = updateResponseObject.getJSONObject("trackerStatusResponse")
                    // Only status "0" counts as success; any other status ignores the reply.
                    if (status.equals("0")) {
                        if (updateResponseObject != null) {
                            val obj = responseObject.getJSONObject("object")
                            // The packet arrives as a string and is stored as a string; the log
                            // below reports its length in bytes after encoding.
                            val byteArray = obj.getString("byteArray")
                            val configVersion = obj.getInt("configVersion")
                            Log.i("config size-->", "" + byteArray.toByteArray().size)

                            // The short MAC serves as the tracker id inside the config, while the
                            // full MAC goes to the BLE service.
                            var bleConfig = BleConfig()
                            bleConfig.setConfigVersion(configVersion)
                            bleConfig.setUpdatedPacket(byteArray)
                            bleConfig.setTrackerId(macAddressShort)
                            // A new service is built for each reply. The MAC and config must be
                            // set before syncWithTracker, which uses them.
                            val dataConfigBleService = DataConfigBleService(this@AdvancedConfigurationActivity)
                            dataConfigBleService.setMac(mac)
                            dataConfigBleService.setBleConfig(bleConfig)
                            dataConfigBleService.syncWithTracker()

                            // contains and indexOf compare with BleConfig's equals, so the outcome
                            // depends on which fields that method compares.
                            var bleConfigFromPref: List<BleConfig>? = mPrefernceManager!!.getBleConfigs()
                            if (bleConfigFromPref != null) {
                                if (!bleConfigFromPref.contains(bleConfig)) {
                                    mPrefernceManager!!.addBleConfig(bleConfig)
                                } else {
                                    // Replace the stored config with the new one
                                    val existingBleConfigIndex = bleConfigFromPref.indexOf(bleConfig)
                                    Log.i("index-->", "" + existingBleConfigIndex)
                                    // The entry is removed and then added back, so the stored list
                                    // ends up holding the newly received config rather than the
                                    // old equal one.
                                    if (existingBleConfigIndex >= 0) {
                                        var existingBleConfig = bleConfigFromPref.get(existingBleConfigIndex)
                                        mPrefernceManager!!.removeBleConfig(existingBleConfig)
                                        mPrefernceManager!!.addBleConfig(bleConfig)
                                    }
                                }
                            } else {
                                // No stored list yet means this config becomes the first saved
                                // entry.
                                mPrefernceManager!!.addBleConfig(bleConfig)
                            }
                        }
                    }

                } catch (e: JSONException) {
                    // Malformed JSON is only printed; the user sees no message and the switch
                    // keeps its new position.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Passes caller 2 so the update screen can tell it was opened from here; autoAlaram is not
     * forwarded.
     */
    private fun redirectToUpdate() {
        val intent = Intent(this, UpdateColoocActivity::class.java)
        intent.putExtra("coloocId", coloocId)
        intent.putExtra("coloocName", coloocName)
        intent.putExtra("coloocCategory", coloocCategory)
        // Extras are rebuilt from the current fields, so a name or category changed by onEvent is
        // what the update screen receives.
        intent.putExtra("caller", 2)
        intent.putExtra("imei", imei)
        intent.putExtra("mac", mac)
        intent.putExtra("activationCode", activationCode)
        intent.putExtra("macAddressShort", macAddressShort)
        intent.putExtra("trackerType", trackerType)
        startActivity(intent)
    }

    /**
     * Registered for the screen's whole life, so the update screen's event 10013 arrives while
     * this screen lies paused under it.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here pairs with the registration in onPostCreate, so the bus stops holding
        // this activity and no events reach views of a destroyed screen.
        EventBus.getDefault().unregister(this)
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, which allows the views below to be
     * set directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        // Shows the name and use case carried by the event
        if (event.requestCode == MessageEvent.REFRESH_ADVANCED_CONFIG) {
            // The update is applied only when the event carries a non-empty name and a non-zero
            // category.
            if (event.name != null && !event.name!!.length.equals(0) && event.category != 0) {
                // The fields are updated as well as the views, so a later tap forwards the new
                // name and category to the update screen.
                coloocCategory = event.category.toString()
                coloocName = event.name
                tvNameValue.setText(event.name)
                // For a category of 3, the value is stored as "3" and parsed back to 3 for the
                // lookup. Unlike the lookup in onCreate, this call is not wrapped in a catch for
                // IndexOutOfBoundsException.
                tvUsecaseValue.setText(IdProvider.get(this).getUseCaseNameByUsecase(coloocCategory!!.toInt()))
            }

        }
    }
}
