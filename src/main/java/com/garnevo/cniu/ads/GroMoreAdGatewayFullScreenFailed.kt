/*
 * Routes a full-screen show failure message to loadAndShowFullScreenFail along with the shared
 * settled flag, placement, gateway, scene and error callback.
 */
package com.garnevo.cniu.ads

import kotlin.jvm.internal.Ref

internal class GroMoreAdGatewayFullScreenFailed(
    private val settled: Ref.BooleanRef,
    private val placementId: String,
    private val gateway: GroMoreAdGateway,
    private val scene: String,
    private val onError: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        loadAndShowFullScreenFail(settled, placementId, gateway, scene, onError, msg)
    }
}
