/*
 * Gathers independent signs that the app runs in a secondary user, a cloned or a containerised
 * space: a non-zero user id, a data directory path containing clone-like words, marker strings in
 * /proc/self/cgroup, an open local TCP port, and installed host packages from
 * PackLists.CLONE_HOSTS. Each hit adds its labels and sets cloneHit. The fenshen field is written
 * once at the end, as 1 or 0, on every call.
 */
package com.jalnenix.risk.detect

import com.jalnenix.risk.model.EnvBundle
import java.net.InetSocketAddress
import java.net.Socket

/** 双开/分身/虚拟空间 multi_account。
 *  任一 clone 判定命中即 env 字段 fenshen=1。 */
class CloneDetector : Detector {
    override fun detect(ctx: DetectContext, env: EnvBundle) {
        val app = ctx.app
        var cloneHit = false

        // 非主用户 userId（双开/分身/专属空间）→ privacy_space。
        // 反射调用 getIdentifier，异常时 runCatching 吞掉并按 0 处理。
        val userId = runCatching {
            val uh = android.os.Process.myUserHandle()
            val m = uh.javaClass.getMethod("getIdentifier").apply { isAccessible = true }
            (m.invoke(uh) as? Int) ?: 0
        }.getOrElse { 0 }
        if (userId != 0) { env.label("privacy_space"); cloneHit = true }

        // 应用数据目录含 dual/multi/parallel/litecontainer/virtual/sandbox/clone，且不在 /data/user/0/、也不是 /data/data/<pkg>
        val dataDir = app.applicationInfo.dataDir.orEmpty().lowercase()
        val clonedDataDir = dataDir.contains("dual") || dataDir.contains("multi") || dataDir.contains("parallel") ||
            dataDir.contains("litecontainer") || dataDir.contains("virtual") ||
            dataDir.contains("sandbox") || dataDir.contains("clone")
        // Both exclusions must hold. /data/user/10/com.x.multi is a hit, while
        // /data/user/0/com.x.multi is not.
        if (clonedDataDir && !dataDir.contains("/data/user/0/") &&
            !dataDir.equals("/data/data/${ctx.pkg}", ignoreCase = true)
        ) {
            env.label("clone"); env.label("multi_account"); cloneHit = true
        }
        // /proc/self/cgroup 弱特征
        val cg = runCatching { DetectCommons.readText("/proc/self/cgroup").orEmpty() }.getOrDefault("")
        // These are plain substring tests on the whole cgroup text; an unreadable file gives an
        // empty string and no hit.
        if ("virtualxposed" in cg || "taichi" in cg || "exp" in cg ||
            "container" in cg || "lxc" in cg || "docker" in cg) {
            env.label("clone"); env.label("multi_account"); cloneHit = true
        }
        // 本地端口 127.0.0.1:37898 可连接即命中
        val hitPort = runCatching {
            val sock = Socket()
            // The connect waits at most 300 ms; a refusal or timeout throws, and getOrDefault then
            // leaves hitPort false.
            sock.use { s -> s.soTimeout = 300; s.connect(InetSocketAddress("127.0.0.1", 37898), 300) }
            true
        }.getOrDefault(false)
        if (hitPort) { env.label("clone"); cloneHit = true }
        // 已安装的分身宿主包名
        val host = DetectCommons.anyPackageInstalled(app, PackLists.CLONE_HOSTS)
        // clone_host keeps the installed matches in the list's iteration order, joined with
        // commas, e.g. "a,b".
        if (host.isNotEmpty()) { env.label("clone"); env.label("multi_account"); cloneHit = true; env.hw("clone_host", host.joinToString(",")) }

        // 任一 clone 判定命中即=1
        env.env("fenshen", if (cloneHit) 1 else 0)
    }
}
