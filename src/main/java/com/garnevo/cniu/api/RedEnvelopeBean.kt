package com.garnevo.cniu.api

/** 红包数据 */
data class RedEnvelopeBean(
    val id: Int,
    val messageId: String,
    val type: Int,
    val avatar: String,
    val nickname: String,
    val msg: String,
    var isClicked: Boolean,
    var isOver: Boolean,
    var isReceived: Boolean,
    val coinsMin: Double,
    val coinsMax: Double,
    val clickUrl: String,
)
