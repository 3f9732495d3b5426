/*
 * Turns a location result into a JSON string for the web page. On success it sends longitude and
 * latitude, with empty address fields and allow set to 1, to getDeviceposcallback. Otherwise it
 * reports the failure through posError.
 */
package com.garnevo.cniu.bridge

import android.location.Location
import android.util.Log
import org.json.JSONObject

internal class DevicePosLocationCallback(private val bridge: AndroidBridge) : (Boolean, Location?, String?) -> Unit {
    override fun invoke(ok: Boolean, loc: Location?, msg: String?) {
        if (ok && loc != null) {
            val json = JSONObject()
                .put("longitude", loc.longitude)
                .put("latitude", loc.latitude)
                .put("address", "")
                .put("province", "")
                .put("city", "")
                .put("district", "")
                .put("allow", 1)
                .toString()
            Log.i("AndroidBridge", "getDevicePos ok lon=${loc.longitude} lat=${loc.latitude}")
            bridge.callJsString("getDeviceposcallback", json)
        } else {
            // When no message is given, a fixed default text is reported instead.
            bridge.posError(msg ?: "定位失败")
        }
    }
}
