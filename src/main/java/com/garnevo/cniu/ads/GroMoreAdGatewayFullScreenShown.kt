/*
 * Sets the shared shown flag before forwarding the result, so onShown already sees it set.
 */
package com.garnevo.cniu.ads

import kotlin.jvm.internal.Ref

internal class GroMoreAdGatewayFullScreenShown(
    private val shown: Ref.BooleanRef,
    private val onShown: (AdResult) -> Unit,
) : (AdResult) -> Unit {
    override fun invoke(r: AdResult) {
        shown.element = true
        onShown(r)
    }
}
