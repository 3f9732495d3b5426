// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
package com.sigmob.windad;

public class WindAdError {
    private final int code;
    private final String message;

    WindAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "WindAdError(" + code + ", " + message + ")";
    }
}
