/*
 * Answers Flutter calls on the loy_play_plugin channel, returning device identifiers or forwarding
 * analytics events and user identity to BiController. onAttachedToEngine must run before any call,
 * since it sets the context and channel the handlers use. Most branches reply at once; get_gaid
 * reads on a worker thread and posts its reply back through mainHandler. Missing string arguments
 * turn into empty strings before reaching BiController.
 */
package io.localdemo.cashwalk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject
import kotlin.concurrent.thread

class PluginClass : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Bound to the main looper so replies from the worker thread reach Flutter on the platform
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "loy_play_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "get_androidId" -> result.success(getAndroidId())
            "get_gaid" -> getGaid(result)
            "bi_event_device_id" -> result.success(BiController.distinctId())
            "bi_event" -> trackEvent(call, result)
            "bi_event_uid" -> {
                // A missing or blank userId makes login return without changing anything, yet the
                // call still succeeds.
                BiController.login(call.argument<String>("userId").orEmpty())
                result.success(null)
            }
            "user_properties" -> {
                BiController.setUserProperties(call.argument<String>("info").orEmpty())
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun trackEvent(call: MethodCall, result: Result) {
        try {
            val properties = JSONObject()
            // A non-String key throws here; the catch below turns that into a bi_event_failed
            // error and no event is tracked.
            call.argument<Map<*, *>>("parameters")?.forEach { (key, value) ->
                properties.put(key as String, JSONObject.wrap(value))
            }
            BiController.track(call.argument<String>("elementName").orEmpty(), properties)
            result.success(null)
        } catch (e: Exception) {
            result.error("bi_event_failed", e.message, null)
        }
    }

    private fun getGaid(result: Result) {
        thread(name = "gaid-reader") {
            // Stays empty when the lookup throws or the id is null.
            var gaid = ""
            try {
                gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).id.orEmpty()
            } catch (e: Exception) {
                // Advertising id unavailable; report an empty id
            }
            mainHandler.post { result.success(gaid) }
        }
    }

    private fun getAndroidId(): String {
        // The lookup may return null, which orEmpty turns into an empty string.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
    }
}
