/*
 * Holds one DataEye analytics SDK for the process and forwards events, the login id and user
 * properties to it. Before initBI, track does nothing, while login and setUserProperties only
 * store values in commonProperties, which reach the SDK on the next such call after init.
 */
package io.localdemo.cashwalk

import android.content.Context
import cn.dataeye.android.DataEyeAnalyticsSDK
import cn.dataeye.android.DataEyeConfig
import cn.dataeye.android.utils.DataEyeLog
import org.json.JSONObject

object BiController {
    @Volatile
    var instance: DataEyeAnalyticsSDK? = null
        private set
    /**
     * Merged super properties; each change resends the whole set.
     */
    private val commonProperties = JSONObject()

    @Synchronized
    fun initBI(context: Context, appId: String, serverUrl: String, debug: Boolean) {
        // Later calls return here, so the first call's config and debug flag stay in force.
        if (instance != null) return
        val config = DataEyeConfig.getInstance(
            context.applicationContext,
            appId,
            serverUrl,
        )
        if (debug) {
            config.setMode(DataEyeConfig.ModeEnum.DEBUG)
            DataEyeLog.setEnableLog(true)
        }
        val sdk = DataEyeAnalyticsSDK.sharedInstance(config)
        sdk.enableAutoTrack(
            listOf(
                DataEyeAnalyticsSDK.AutoTrackEventType.APP_INSTALL,
                DataEyeAnalyticsSDK.AutoTrackEventType.APP_START,
                DataEyeAnalyticsSDK.AutoTrackEventType.APP_END,
            ),
        )
        instance = sdk
    }

    fun track(name: String, properties: JSONObject) {
        if (name.isNotBlank()) instance?.track(name, properties)
    }

    fun distinctId(): String = instance?.getDistinctId() ?: ""

    @Synchronized
    fun login(userId: String) {
        if (userId.isBlank()) return
        commonProperties.put("uid", userId)
        commonProperties.put("#account_id", userId)
        applyCommonProperties()
        instance?.login(userId)
    }

    @Synchronized
    fun setUserProperties(properties: String) {
        commonProperties.put("#user_properties", properties)
        applyCommonProperties()
    }

    private fun applyCommonProperties() {
        // Sends a copy parsed from text, so later puts into commonProperties don't alter the
        // object already passed.
        instance?.setSuperProperties(JSONObject(commonProperties.toString()))
    }
}
