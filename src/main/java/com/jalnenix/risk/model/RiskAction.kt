/*
 * Three string action values: pass, challenge and reject.
 */
package com.jalnenix.risk.model

object RiskAction {
    const val PASS = "pass"
    const val CHALLENGE = "challenge"
    const val REJECT = "reject"
}
