// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
//
// One placeholder native ad: fixed texts, an empty icon URL (the stand-in serves no images), a 1x1 logo
// bitmap, ecpm as described in StandInSupport. bindMediaView puts a plain View into the media layout
// (an image ad: no video callbacks). bindViewForInteraction gives onAdExposed() once. destroy() stops all
// callbacks.
package com.sigmob.windad.natives;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.sigmob.windad.StandInSupport;
import com.sigmob.windad.WindAdError;

import java.util.List;

public class WindNativeAdData {
    private final String ecpm;
    private volatile NativeADEventListener listener;
    private boolean exposed;
    private Bitmap logo;

    WindNativeAdData(String placementId) {
        this.ecpm = StandInSupport.ecpm(placementId);
    }

    public interface NativeADMediaListener {
        void onVideoLoad();
        void onVideoError(WindAdError error);
        void onVideoStart();
        void onVideoPause();
        void onVideoResume();
        void onVideoCompleted();
    }

    public String getTitle() { return "Stand-in ad"; }
    public String getDesc() { return "Placeholder ad from the Sigmob stand-in"; }
    public String getIconUrl() { return ""; }
    public String getCtaText() { return "Open"; }
    public String getEcpm() { return ecpm; }

    public Bitmap getAdLogo() {
        if (logo == null) logo = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        return logo;
    }

    public void bindMediaView(ViewGroup mediaLayout, NativeADMediaListener mediaListener) {
        mediaLayout.addView(new View(mediaLayout.getContext()), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void bindViewForInteraction(View root, List<View> clickViews, List<View> creativeViews, View dislikeView,
                                       NativeADEventListener eventListener) {
        this.listener = eventListener;
        if (exposed) return;
        exposed = true;
        StandInSupport.post(() -> {
            NativeADEventListener l = listener;
            if (l != null) l.onAdExposed();
        });
    }

    public void destroy() {
        listener = null;
    }
}
