/*
 * Immutable record of one ad result; rewarded defaults to false.
 */
package com.garnevo.cniu.ads

data class AdResult(val reqId: String, val networkName: String, val ecpm: Double, val mediation: String,
                    val placementId: String, val rewarded: Boolean = false)
