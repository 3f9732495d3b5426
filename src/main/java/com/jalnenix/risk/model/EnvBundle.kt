/*
 * Collects environment and hardware values as strings in insertion order, plus an ordered set of
 * unique labels; null values and values that stringify to empty are dropped.
 */
package com.jalnenix.risk.model

/** 环境、硬件信息与风险标签的可变收集器。 */
class EnvBundle {
    val env = linkedMapOf<String, String>()
    val hardware = linkedMapOf<String, String>()
    val labels = linkedSetOf<String>()

    fun env(key: String, value: Any?) {
        if (value == null) return
        val s = stringify(value)
        if (s.isNotEmpty()) env[key] = s
    }

    fun hw(key: String, value: Any?) {
        if (value == null) return
        val s = stringify(value)
        if (s.isNotEmpty()) hardware[key] = s
    }

    fun label(l: String) {
        if (l.isNotEmpty()) labels += l
    }

    fun labels(ls: Collection<String>) {
        ls.forEach { label(it) }
    }

    companion object {
        /**
         * Whole numbers lose the decimal, e.g. 2.0 gives "2" while 2.5 stays "2.5"; booleans give
         * "1" or "0"; other values are trimmed, so blank strings end up dropped by env and hw.
         */
        fun stringify(v: Any): String = when (v) {
            is Boolean -> if (v) "1" else "0"
            is Float -> if (v == v.toInt().toFloat()) v.toInt().toString() else v.toString()
            is Double -> if (v == v.toInt().toDouble()) v.toInt().toString() else v.toString()
            else -> v.toString().trim()
        }
    }
}
