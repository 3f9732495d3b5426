/*
 * Turns a coin amount into display text, e.g. 12.0 gives "12", 1.50 gives "1.5" and NaN gives "0".
 */
package com.garnevo.cniu.hongbao

/** 金币数值格式化：整数去小数位，带分去多余零 */
fun fmtCoin(v: Double): String = when {
    v.isNaN() || v.isInfinite() -> "0"
    v == Math.floor(v) -> v.toLong().toString()
    else -> "%.2f".format(v).trimEnd('0').trimEnd('.')
}
