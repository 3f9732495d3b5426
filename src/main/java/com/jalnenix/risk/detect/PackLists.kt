/*
 * Holds fixed lookup sets that detectors test against the device: package names checked by
 * installation and absolute paths checked by existence. Each set is built once with setOf, so
 * membership tests are hash lookups and a repeated entry would collapse into one. The sets are
 * independent of each other, so the same name can sit in several of them and match each one.
 */
package com.jalnenix.risk.detect

// Package names and file paths of known capture/hook tools, cloud phones,
// automation and clone apps, root managers, emulators and fake-GPS apps.
object PackLists {
    /**
     * Mixes traffic-capture tools with hook manager packages. Several of those managers are also
     * probed by literal name inside HookDetector, so editing this set does not change that check.
     */
    val PACKET_AND_HOOK = setOf(
        "com.guoshi.httpcanary", "com.guoshi.httpcanary.premium",
        "app.greyshirts.sslcapture", "com.minhui.networkcapture",
        "org.sandroproxy.drony", "org.proxydroid", "org.sandroproxy.sandrob",
        "com.reqable.android", "me.jcath.sniffer",
        "com.evbadroid.proxy.forwarder",
        "bin.mt.plus", "com.mcal.npmanager",
        "de.robv.android.xposed.installer", "org.lsposed.manager",
        "org.meowcat.edxposed.manager", "com.solohsu.android.edxp.manager",
        "io.va.exposed", "me.weishu.exp", "com.saurik.substrate",
    )
    val CLOUD_PHONE = setOf(
        "com.redfinger.cloud", "cn.koolcloud.cloudphone", "com.ddyun.android",
        "com.ldmnq.cloudphone", "com.aiyuntu.app", "com.huawei.cloudphone",
        "com.baidu.cloudphone", "com.aliyun.wuying.client", "com.cygame.ml")
    /**
     * com.cygame.ml also appears in CLOUD_PHONE, so a device with it installed matches both lists.
     */
    val SCRIPT_AUTO = setOf(
        "org.autojs.autojs", "org.autojs.autoxjs",
        "com.cyjh.mobileanjian", "com.touchsprite.android",
        "com.cygame.ml")
    val CLONE_HOSTS = setOf(
        "com.lbe.parallel.intl", "com.lbe.parallel", "com.ludashi.dualspace",
        "com.expace.tools", "com.bly.dk.dualspace", "info.cloneit.multi",
        "com.dual.parallel.space", "com.multipleaccounts.app",
        "com.cloneapp.parallelspace.dual")
    val ROOT_MANAGERS = setOf(
        "com.topjohnwu.magisk", "com.topjohnwu.magisk.canary",
        "io.github.vvb2060.magisk", "eu.chainfire.supersu",
        "com.koushikdutta.superuser", "com.thirdparty.superuser",
        "com.kingouser.com", "com.kingroot.kinguser", "com.kingo.root",
        "com.noshufou.android.su", "com.dianxinos.superuser",
        "com.alephzain.framaroot")
    /**
     * Includes device nodes under /dev and a path under /mnt alongside library and binary files,
     * so the test applied must accept more than regular files.
     */
    val EMU_FILES = setOf(
        "/system/lib/libc_malloc_debug_qemu.so", "/system/lib64/libc_malloc_debug_qemu.so",
        "/sys/qemu_trace", "/system/bin/qemu-props",
        "/dev/qemu_pipe", "/dev/socket/genyd", "/init.goldfish.rc",
        "/system/lib/libdroid4x.so",
        "/system/bin/noxd", "/system/bin/nox",
        "/system/bin/microvirt-prop", "/system/bin/windroyed",
        "/data/.bluestacks.prop", "/data/.thunderbird.prop",
        "/mnt/prebundled/app",
        "/system/lib/libhoudini.so", "/system/lib64/libhoudini.so")
    /**
     * Lists su locations across system, vendor, data, apex and ramdisk directories, so a binary
     * placed outside /system is still found.
     */
    val SU_PATHS = setOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su",
        "/vendor/bin/su", "/su",
        "/data/local/tmp/su", "/sbin/.magisk/mirror/system/bin/su",
        "/debug_ramdisk/su",
        "/apex/com.android.runtime/bin/su")
    /**
     * Entries are mostly directories plus one .db file, and an existence test finds either kind.
     */
    val MAGISK_PATHS = setOf(
        "/sbin/.magisk", "/data/adb/magisk", "/data/adb/modules",
        "/debug_ramdisk/.magisk", "/system/app/Magisk",
        "/data/adb/magisk.db", "/data/adb/service.d",
        "/data/adb/post-fs-data.d")
    /**
     * Consumed by MockLocationDetector, which records the installed matches under fake_gps_apps. A
     * package added here is reported there with no other change.
     */
    val FAKE_GPS = setOf(
        "com.incorporateapps.fakegps", "com.incorporateapps.fakegps_route",
        "com.incorporateapps.mocklocation_route",
        "com.blogspot.newapphorizons.gpsfake",
        "com.theappninjas.gpsfaker", "com.theappninjas.mockgps",
        "com.mirrorapp.fakegps", "com.fakegps.mock.location",
        "com.pegasustrap.mockgps", "com.rjfun.gpsmock",
        "com.dsp.mockgps", "com.lexa.fakegps",
        "com.mockgps.location", "com.wn.mockgps",
        "ru.gavrikov.mocklocations", "com.zdz.mocklocation",
        "com.github.mocklocation", "io.github.mocklocation",
        "com.polestar.domultiple", "com.veox.mockgps",
        "net.wooga.fakegps", "com.officialgps.mocklocation")
}
