/*
 * Holds one placement entry: mediation name, placement id and integer weight.
 */
package com.garnevo.cniu.ads

data class PlacementCfg(val mediation: String, val placementId: String, val weight: Int)
