@file:JvmName("RiskCoroutines")

package com.jalnenix.risk

import com.jalnenix.risk.model.RiskResult
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 协程版：收集风控结果
 */
suspend fun RiskSdk.awaitResult(
    scene: String,
    userId: Long = 0,
    deep: Boolean = false,
): RiskResult = suspendCancellableCoroutine { cont ->
    collect(scene, userId, deep) { result ->
        if (cont.isActive) cont.resume(result)
    }
}

/**
 * 协程版：上报
 */
suspend fun RiskSdk.awaitReport(
    scene: String,
    userId: Long = 0,
    deep: Boolean = false,
): Boolean = suspendCancellableCoroutine { cont ->
    report(scene, userId, deep) { ok ->
        if (cont.isActive) cont.resume(ok)
    }
}
