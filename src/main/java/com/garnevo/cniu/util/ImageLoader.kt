/*
 * Forwards every call to AvatarLoader.into unchanged.
 */
package com.garnevo.cniu.util

import android.widget.ImageView
import com.garnevo.cniu.hongbao.AvatarLoader

/** 网络图片加载（邀请海报、广告素材）：与头像共用 [AvatarLoader] 的线程池与缓存。须在主线程调用。 */
object ImageLoader {
    fun into(iv: ImageView, url: String) = AvatarLoader.into(iv, url)
}
