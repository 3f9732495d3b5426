/*
 * Loads avatar images into ImageViews on a four-thread pool and caches decoded bitmaps in an LRU
 * cache keyed by URL. load shows a generated letter avatar when the path is empty; otherwise it
 * builds a full URL and passes it to into. into writes the URL into the view's tag before any work
 * starts. A result from a background download is applied on the main thread only if the tag still
 * matches, so a reused view never shows an earlier request's image.
 */
package com.garnevo.cniu.hongbao

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 轻量头像加载：后台线程拉取画到 ImageView，避免阻塞主线程。
 * 做了一个 LRU 内存缓存，防止同一个头像重复下载。
 */
object AvatarLoader {

    private val pool = Executors.newFixedThreadPool(4)
    /**
     * Capacity is 8 MiB counted in bitmap bytes through sizeOf. Only downloaded bitmaps are
     * cached; generated letter avatars are never stored.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    // 默认头像色板（按名字哈希取色）
    private val palette = intArrayOf(
        Color.parseColor("#E53935"), Color.parseColor("#D81B60"),
        Color.parseColor("#8E24AA"), Color.parseColor("#5E35B1"),
        Color.parseColor("#3949AB"), Color.parseColor("#1E88E5"),
        Color.parseColor("#00897B"), Color.parseColor("#43A047"),
        Color.parseColor("#F4511E"), Color.parseColor("#6D4C41"),
        Color.parseColor("#546E7A"), Color.parseColor("#EF6C00")
    )

    /**
     * @param path 服务器返回的 avatar 路径，非 http 开头时拼上服务器地址
     * @param name 用户名，仅用于生成默认字母头像
     */
    fun load(view: ImageView, path: String?, name: String? = null) {
        if (path.isNullOrEmpty()) {
            view.tag = null   // 作废该 View 上未完成的下载，免得它覆盖默认头像
            view.setImageBitmap(defaultAvatar(name))
            return
        }
        // Any path starting with "http" (https included) is used as-is. Otherwise trailing slashes
        // are stripped from the base URL, so a path starting with "/" joins with exactly one
        // slash.
        val url = if (path.startsWith("http")) path
        else com.garnevo.cniu.BuildConfig.API_BASE_URL.trimEnd('/') + path
        // The fallback is a lambda, so the letter avatar is generated only when the download fails
        // and the view still holds this URL.
        into(view, url) { defaultAvatar(name) }
    }

    /**
     * 后台拉取 [url] 画到 [view]（共用线程池与 LRU 缓存，也供 ImageLoader 使用）。
     * 拉取失败时画 [fallback]，为 null 则保持原样。
     */
    internal fun into(view: ImageView, url: String, fallback: (() -> Bitmap)? = null) {
        // The tag is set before the cache check so that an earlier pending download for this view
        // sees a mismatch and discards its result.
        view.tag = url
        // A cache hit paints immediately on the calling thread, with no background work.
        cache[url]?.let {
            view.setImageBitmap(it)
            return
        }
        pool.execute {
            val bmp = try {
                (URL(url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 8000; readTimeout = 8000
                    inputStream.use { BitmapFactory.decodeStream(it) }
                }
            } catch (e: Exception) {
                null
            }
            if (bmp != null) {
                // The bitmap is cached even if the view has since moved on, so a later request for
                // this URL is served from memory.
                cache.put(url, bmp)
                view.post { if (view.tag == url) view.setImageBitmap(bmp) }
            } else if (fallback != null) {
                // With a null fallback, a failed download leaves the view's current image in
                // place.
                view.post { if (view.tag == url) view.setImageBitmap(fallback()) }
            }
        }
    }

    /** 生成一张圆形彩色字母头像 */
    private fun defaultAvatar(name: String?): Bitmap {
        val key = if (name.isNullOrEmpty()) "?" else name
        val size = 160
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // floorMod keeps the index in 0..11 even when hashCode is negative, so a given name always
        // gets the same colour.
        val color = palette[Math.floorMod(key.hashCode(), palette.size)]
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        c.drawCircle(size / 2f, size / 2f, size / 2f, bg)
        // A name made only of spaces trims to empty, so it shows "?".
        val text = key.trim().firstOrNull()?.toString() ?: "?"
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE; textSize = size * 0.46f; textAlign = Paint.Align.CENTER
        }
        val bounds = Rect(); tp.getTextBounds(text, 0, text.length, bounds)
        // drawText's y is the baseline; adding half the glyph bounds height roughly centres the
        // letter vertically.
        c.drawText(text, size / 2f, size / 2f + bounds.height() / 2f, tp)
        return bmp
    }
}
