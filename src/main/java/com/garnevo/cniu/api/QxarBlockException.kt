package com.garnevo.cniu.api

/** 拦截异常，携带状态值 state */
class QxarBlockException(msg: String, val state: Int) : RuntimeException(msg)
