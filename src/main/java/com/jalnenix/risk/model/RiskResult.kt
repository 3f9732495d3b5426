/*
 * Immutable outcome pairing an action, score and labels with the payload.
 */
package com.jalnenix.risk.model

data class RiskResult(
    val action: String,
    val score: Int,
    val labels: List<String>,
    val requestId: String,
    val reason: String,
    val bundle: RiskPayload,
)
