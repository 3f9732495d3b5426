// Stand-in for the CSJ/GroMore ad SDK (com.bytedance.sdk.openadsdk), which no package registry serves: only the members this app calls.
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    private TTAdConstant() {}

    public static final int VERTICAL = 1;
}
