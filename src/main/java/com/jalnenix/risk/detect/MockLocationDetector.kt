/*
 * Decides whether the device location may be faked from two signals: an installed package listed
 * in PackLists.FAKE_GPS, and a last known fix that the platform marks as mock. The fix check runs
 * only with a location permission. Results are written as 0/1 flags, plus a label when either
 * signal fires.
 */
package com.jalnenix.risk.detect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import com.jalnenix.risk.model.EnvBundle

// 虚拟定位三重判定
class MockLocationDetector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        val app = ctx.app
        var mockApp = false
        var mockSetting = false
        var mockFix = false

        val hits = DetectCommons.anyPackageInstalled(app, PackLists.FAKE_GPS)
        // Matched package names are stored comma-joined, for example "a,b", and only when at least
        // one is installed.
        if (hits.isNotEmpty()) { mockApp = true; env.hw("fake_gps_apps", hits.joinToString(",")) }

        // Reading last known locations without a granted permission would throw, so without one
        // mockFix stays false.
        if (hasLocationPermission(app)) {
            mockFix = try { lastKnownIsMock(app) } catch (e: Throwable) { false }
        }

        val mocked = mockApp || mockSetting || mockFix
        env.env("mock_app", if (mockApp) 1 else 0)
        env.env("mock_fix", if (mockFix) 1 else 0)
        env.env("mock_location", if (mocked) 1 else 0)
        if (mocked) env.label("mock_location")
    }

    private fun hasLocationPermission(app: Context): Boolean = try {
        app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    } catch (e: Throwable) { false }

    private fun lastKnownIsMock(app: Context): Boolean {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        val providers = try {
            lm.allProviders
        } catch (e: Throwable) { emptyList<String>() }
        for (p in providers) {
            // Providers with no cached fix return null and are skipped, and the first mock fix
            // ends the scan.
            val loc = try { lm.getLastKnownLocation(p) } catch (e: Throwable) { null } ?: continue
            if (isMockLoc(loc)) return true
        }
        return false
    }

    private fun isMockLoc(loc: Location): Boolean {
        // API 31 (S) added isMock. Older releases fall back to the deprecated isFromMockProvider.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { loc.isMock } catch (e: Throwable) { false }
        } else {
            try { @Suppress("DEPRECATION") loc.isFromMockProvider } catch (e: Throwable) { false }
        }
    }
}
