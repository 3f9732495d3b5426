// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
package com.anythink.nativead.api;

import android.view.View;

/** Which views of the app's layout show which material; the stand-in only keeps them. */
public class ATNativePrepareInfo {
    private View titleView;
    private View descView;
    private View iconView;
    private View ctaView;
    private View mainImageView;
    private View parentView;

    public void setTitleView(View v) { titleView = v; }
    public void setDescView(View v) { descView = v; }
    public void setIconView(View v) { iconView = v; }
    public void setCtaView(View v) { ctaView = v; }
    public void setMainImageView(View v) { mainImageView = v; }
    public void setParentView(View v) { parentView = v; }
}
