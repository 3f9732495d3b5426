/*
 * Scene name strings, one per constant.
 */
package com.jalnenix.risk.model

object Scene {
    const val START = "start"
    const val LOGIN = "login"
    const val COLLECT = "collect"
    const val REWARD = "reward"
    const val WITHDRAW = "withdraw"
    const val BIND_PAY = "bind_pay"
    const val AD_BEFORE = "ad_before"
    const val AD_FINISHED = "ad_finished"
    const val HEARTBEAT = "heartbeat"
    const val DEEP_CHECK = "deep_check"
    /**
     * Set of the reward, withdraw and bind_pay scenes, for membership tests on a scene string.
     */
    val FUND_SCENES = setOf(REWARD, WITHDRAW, BIND_PAY)
}
