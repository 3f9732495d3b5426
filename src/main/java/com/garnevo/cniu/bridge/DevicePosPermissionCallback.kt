/*
 * Handles the answer to the location permission request. A denial is reported through posError and
 * stops there. A grant starts a LocationHelper request, and its result goes to a new
 * DevicePosLocationCallback.
 */
package com.garnevo.cniu.bridge

import com.garnevo.cniu.util.LocationHelper

internal class DevicePosPermissionCallback(private val bridge: AndroidBridge) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (!granted) {
            bridge.posError("定位权限被拒绝")
            return
        }
        // Timeout keeps its default value
        LocationHelper.request(bridge.activity) { ok, loc, msg ->
            DevicePosLocationCallback(bridge).invoke(ok, loc, msg)
        }
    }
}
