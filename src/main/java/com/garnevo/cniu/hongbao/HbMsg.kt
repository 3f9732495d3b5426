/*
 * Immutable message model built from a JSONObject. parse reads each field with opt getters, so a
 * missing key falls back to 0, an empty string or false instead of throwing.
 */
package com.garnevo.cniu.hongbao

import org.json.JSONObject

data class HbMsg(
    val type: Int,
    val nickname: String,
    val avatar: String,
    val msg: String,
    val id: Int = 0,
    val messageId: String = "",
    val coinsMin: Double = 0.0,
    val coinsMax: Double = 0.0,
    val clickUrl: String = "",
    val isClicked: Boolean = false,
    val isOver: Boolean = false,
    val isReceived: Boolean = false
) {
    companion object {
        /**
         * When "messageId" is absent but "id" exists, the numeric id becomes the string, e.g.
         * {"id":42} gives "42"; when neither exists, it is "".
         */
        fun parse(json: JSONObject) = HbMsg(
            type = json.optInt("type", 0),
            nickname = json.optString("nickname", ""),
            avatar = json.optString("avatar", ""),
            msg = json.optString("msg", ""),
            id = json.optInt("id", 0),
            // 缺少 messageId 时退回到数字字段
            messageId = json.optString("messageId", if (json.has("id")) "" + json.optInt("id") else ""),
            coinsMin = json.optDouble("coinsMin", 0.0),
            coinsMax = json.optDouble("coinsMax", 0.0),
            clickUrl = json.optString("clickUrl", ""),
            isClicked = json.optBoolean("isClicked", false),
            isOver = json.optBoolean("isOver", false),
            isReceived = json.optBoolean("isReceived", false)
        )
    }
}
