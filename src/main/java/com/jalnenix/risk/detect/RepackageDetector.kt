/*
 * Compares the SHA-256 of the installed signing certificate with the expected digest from the
 * context. Both values are lowercased and trimmed before NativeGuard.verifySignature is called,
 * and a mismatch is labelled.
 */
package com.jalnenix.risk.detect

import com.jalnenix.risk.core.NativeGuard
import com.jalnenix.risk.model.EnvBundle

internal class RepackageDetector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        val expected = ctx.expectedSignSha256?.lowercase()?.trim()
        if (expected.isNullOrEmpty()) return // 无期望值不判定
        // actual can be null. How a null is judged is left to verifySignature.
        val actual = DetectCommons.signingSha256(ctx.app, ctx.pkg)?.lowercase()?.trim()
        val ok = NativeGuard.verifySignature(actual, expected)
        if (!ok) {
            env.label("repackaged")
            env.label("signature_bad")
            env.hw("signature_bad", 1)
        }
    }
}
