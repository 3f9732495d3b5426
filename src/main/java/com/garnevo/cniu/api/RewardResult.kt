package com.garnevo.cniu.api

/** 奖励结果 */
data class RewardResult(
    val reqId: String,
    val coins: Double,
    val balance: Double,
    val showCount: Int,
    val totalCount: Int,
)
