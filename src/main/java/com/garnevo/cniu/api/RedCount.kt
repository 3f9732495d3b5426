package com.garnevo.cniu.api

/** 红包次数统计 */
data class RedCount(val showCount: Int, val totalCount: Int)
