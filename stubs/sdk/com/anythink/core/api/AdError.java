// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
//
// The stand-in has no network below it, so platformCode and platformMSG are empty.
package com.anythink.core.api;

public class AdError {
    private final String code;
    private final String desc;

    AdError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() { return code; }
    public String getDesc() { return desc; }
    public String getPlatformCode() { return ""; }
    public String getPlatformMSG() { return ""; }

    public String getFullErrorInfo() {
        return "code:[" + code + "] desc:[" + desc + "] platformCode:[] platformMSG:[]";
    }

    @Override
    public String toString() {
        return getFullErrorInfo();
    }
}
