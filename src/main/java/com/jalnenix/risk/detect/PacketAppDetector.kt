/*
 * Looks up installed packages against two lists, one for capture and hook tools and one for
 * scripting tools, and records what it finds. capture_risk is always written, as 1 or 0, while
 * barrier and script_apps are only written when a script app matches.
 */
package com.jalnenix.risk.detect

import com.jalnenix.risk.model.EnvBundle

internal class PacketAppDetector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        val app = ctx.app
        val packet = DetectCommons.anyPackageInstalled(app, PackLists.PACKET_AND_HOOK)
        if (packet.isNotEmpty()) {
            env.label("packet_app")
            env.env("capture_risk", 1)
            env.hw("packet_apps", packet.joinToString(","))
        } else {
            env.env("capture_risk", 0)
        }

        val scripts = DetectCommons.anyPackageInstalled(app, PackLists.SCRIPT_AUTO)
        if (scripts.isNotEmpty()) {
            env.env("barrier", 1)
            env.hw("script_apps", scripts.joinToString(","))
        }
    }
}
