/*
 * Forwards a reward-video show failure message, with the shared settled flag, gateway and timeout
 * runnable, to loadAndShowFail.
 */
package com.garnevo.cniu.ads

import kotlin.jvm.internal.Ref

/** 激励视频展示失败时转交 [loadAndShowFail] 收敛处理。 */
internal class GroMoreAdGatewayRewardFailed(
    private val settled: Ref.BooleanRef,
    private val gateway: GroMoreAdGateway,
    private val timeout: Runnable,
    private val onError: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        loadAndShowFail(settled, gateway, timeout, onError, msg)
    }
}
