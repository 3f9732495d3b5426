/*
 * Singleton holding the red-packet page's title, notice, count and gold visibility, plus the
 * current HongbaoActivity. Setters store the value and then call applyState on the attached
 * activity. Values set while no activity is attached are kept and can be read later through the
 * getters.
 */
package com.garnevo.cniu.hongbao

/**
 * 红包页状态中转：保存标题、公告、数量、金币显示等状态，
 * 变更后通知当前 HongbaoActivity 刷新。
 */
object HongbaoState {
    @Volatile private var _activity: HongbaoActivity? = null

    private var _title = ""
    private var _notice = ""
    private var _goldVisible = true
    private var _countVisible = false
    private var _countText = ""

    val title: String get() = _title
    val notice: String get() = _notice
    val goldVisible: Boolean get() = _goldVisible
    val countVisible: Boolean get() = _countVisible
    val countText: String get() = _countText
    val activity: HongbaoActivity? get() = _activity

    fun setActivity(act: HongbaoActivity?) { _activity = act }

    fun setTitle(t: String?) {
        // A null or empty title is ignored: the previous title stays and no refresh happens.
        if (!t.isNullOrEmpty()) { _title = t; _activity?.applyState() }
    }

    fun setNotice(n: String?) { _notice = n ?: ""; _activity?.applyState() }

    fun setCount(show: Boolean, text: String?) {
        _countVisible = show
        // A null text keeps the previous count text while still updating visibility.
        _countText = text ?: _countText
        _activity?.applyState()
    }

    fun setGoldVisible(show: Boolean) { _goldVisible = show; _activity?.applyState() }

    fun close() { _activity?.finishSafely() }
}
