/*
 * Fetches one device location on demand through the system LocationManager and reports it through
 * a callback posted to the main looper. request checks permission and returns a recent cached fix
 * if there is one; otherwise it starts its own HandlerThread, registers one listener with the
 * enabled providers, and schedules a timeout on that thread. Both the listener and the timeout go
 * through finish, whose per-request AtomicBoolean lets only the first outcome reach the caller.
 */
package com.garnevo.cniu.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 现取定位助手。
 *
 * 不做后台常驻跟踪，按需单次取位置，只用系统 LocationManager。
 *
 * 定位源优先级：LocationManager 带 ≤30 分钟缓存的 lastKnown → 主动 [LocationManager.requestLocationUpdates]，
 * 限时 [request] 的 timeoutMs；同时向 NETWORK 与 GPS 请求，先到先用。
 * 定位权限缺失或定位服务不可用时直接回报错误。
 */
object LocationHelper {

    /**
     * Callbacks are posted here, not called directly, so callers get them on the main thread even
     * when request fails at once on a background thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 是否持有任一定位权限（粗/精任一即可定位）。 */
    fun hasPermission(ctx: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }

    /** GPS provider 是否开启。 */
    fun isGpsEnabled(ctx: Context): Boolean =
        try {
            val m = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            // A null manager compares as null == true, which is false.
            m?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
        } catch (_: Exception) {
            false
        }

    /** 各 provider 的最近已知定位中取时间最新的一条。 */
    private fun lastKnown(m: LocationManager): Location? =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { p -> runCatching { m.getLastKnownLocation(p) }.getOrNull() }
            .maxByOrNull { it.time }

    /**
     * 尝试取一次现位置，[timeoutMs] 毫秒内未取到则回退到最近已知定位，仍无则回调失败（不卡主线程）。[cb] 在主线程回调。
     * 缓存命中（<30 分钟）直接返回，未命中再现取。无可用定位源时回报"定位服务未开启"，超时无结果回报"定位超时"。
     */
    fun request(ctx: Context, timeoutMs: Long = 10_000, cb: (ok: Boolean, loc: Location?, err: String?) -> Unit) {
        // The application context is used so the manager lookup and permission check keep no
        // Activity alive.
        val app = ctx.applicationContext
        val m = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: run {
                main.post { cb(false, null, "LocationManager 不可用") }
                return
            }
        if (!hasPermission(app)) {
            main.post { cb(false, null, "未授予定位权限") }
            return
        }

        // 先看系统缓存；≤30 分钟直接用，省一次现取
        val done = AtomicBoolean(false)
        val cached = lastKnown(m)
        // The limit is 1,800,000 ms: a fix 29 minutes old is returned at once, while one 31
        // minutes old leads to a live request.
        if (cached != null && System.currentTimeMillis() - cached.time < 30 * 60_000L) {
            finish(done, cb, true, cached, null)
            return
        }

        // The listener and the timeout share this looper, so they run one after the other on this
        // thread and never on the main thread.
        val thread = HandlerThread("qxar-location").apply { start() }
        val handler = Handler(thread.looper)
        val listener = object : LocationListener {
            @Deprecated("deprecated")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            override fun onLocationChanged(loc: Location) {
                // The same listener is registered with every provider, so this one call stops them
                // all after the first fix.
                runCatching { m.removeUpdates(this) }
                finish(done, cb, true, loc, null)
                thread.quit()
            }
        }

        // 先网络，再 GPS；取到即停
        val providers = mutableListOf<String>()
        // If the check throws, the provider counts as disabled.
        if (runCatching { m.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
            providers.add(LocationManager.NETWORK_PROVIDER)
        }
        if (runCatching { m.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
            providers.add(LocationManager.GPS_PROVIDER)
        }
        if (providers.isEmpty()) {
            finish(done, cb, false, null, "定位服务未开启")
            thread.quit()
            return
        }
        try {
            for (p in providers) {
                // A 1000 ms interval with 0 distance means any fix at all triggers the listener; a
                // failure on one provider does not stop the others.
                runCatching { m.requestLocationUpdates(p, 1000, 0f, listener, handler.looper) }
            }
        } catch (e: Exception) {
            finish(done, cb, false, null, e.message)
            thread.quit()
            return
        }

        // If a fix arrives first, the thread quits and this task is dropped with its looper.
        handler.postDelayed({
            runCatching { m.removeUpdates(listener) }
            // 超时兜底：尝试读最新可得定位；仍无则失败
            val fallback = lastKnown(m)
            // This fallback has no age limit, so it may be older than the 30-minute cache window.
            if (fallback != null) finish(done, cb, true, fallback, null)
            else finish(done, cb, false, null, "定位超时")
            thread.quit()
        }, timeoutMs)
    }

    /** 在 [request] 之上取一次位置：成功回经纬度 [onFix]，失败回原因 [onFail]，均在主线程。 */
    fun requestFresh(ctx: Context, onFix: (lng: Double, lat: Double) -> Unit, onFail: (String?) -> Unit) =
        request(ctx) { ok, loc, err -> if (ok && loc != null) onFix(loc.longitude, loc.latitude) else onFail(err) }

    private fun finish(done: AtomicBoolean, cb: (Boolean, Location?, String?) -> Unit, ok: Boolean, loc: Location?, msg: String?) {
        // compareAndSet lets only the first caller post; later results for the same request are
        // dropped silently.
        if (done.compareAndSet(false, true)) main.post { cb(ok, loc, msg) }
    }
}
