package com.jalnenix.risk.detect

import com.jalnenix.risk.model.EnvBundle

/**
 * 风控侦测器插槽。
 *
 * 每个实现把自己发现的事实写入 [EnvBundle] 的 env / label / hw 中即可。
 */
interface Detector {

    /**
     * 执行一次侦测。
     *
     * @param ctx 运行时上下文（宿主 / 包名 / 期望签名 / 是否深度采集 / 哨兵域名）
     * @param env 当前快照，detector 在其上追加侦测结果
     */
    fun detect(ctx: DetectContext, env: EnvBundle)
}
