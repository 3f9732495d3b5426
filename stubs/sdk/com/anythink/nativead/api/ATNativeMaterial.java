// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
//
// The material getAdMaterial() returns: fixed placeholder texts, plain Views, and empty image URLs
// (the stand-in serves no images).
package com.anythink.nativead.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class ATNativeMaterial {
    private final Context context;

    ATNativeMaterial(Context context) {
        this.context = context;
    }

    public String getTitle() { return "Stand-in ad"; }
    public String getDescriptionText() { return "Placeholder ad from the TopOn stand-in"; }
    public String getCallToActionText() { return "Open"; }
    public String getMainImageUrl() { return ""; }
    public String getIconImageUrl() { return ""; }

    public View getAdMediaView(int width, int height) {
        return new FrameLayout(context);
    }

    public View getAdIconView() {
        return new View(context);
    }

    public View getAdLogoView() {
        return new View(context);
    }
}
