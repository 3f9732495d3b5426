/*
 * Turns a full-screen dismissal into a loadAndShowFullScreenDone call with the shared settled
 * flag.
 */
package com.garnevo.cniu.ads

import kotlin.jvm.internal.Ref

internal class GroMoreAdGatewayFullScreenDismissed(
    private val settled: Ref.BooleanRef,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        loadAndShowFullScreenDone(settled, onDismiss)
    }
}
