// Stand-in for the CSJ/GroMore ad SDK (com.bytedance.sdk.openadsdk), which no package registry serves: only the members this app calls.
//
// The TTAdNative that TTAdManager.createAdNative returns, and its placeholder ads (not SDK surface).
// Loads answer on the main looper (see StandInSupport for ids, ecpm and "nofill"). Show orders:
// - reward: onAdShow, onRewardVerify(true, amount, name, 0, ""), onRewardArrived(true, 0, Bundle), onVideoComplete, onAdClose;
// - full screen: onAdShow, onVideoComplete, onAdClose;
// - express: render() gives onRenderSuccess(view, accepted width, accepted height) with the size from
//   setExpressViewAcceptedSize, then onAdShow once the view is in a parent;
// - splash: onSplashLoadSuccess, onSplashRenderSuccess; once the splash view is in a parent (showSplashView
//   or the app adding getSplashView() itself) onSplashAdShow then onSplashAdClose(ad, 1).
// After destroy() (of the ad or its mediation manager) no further callbacks are delivered.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

final class StandInAdNative implements TTAdNative {
    private static final String TAG = "TTAdSdk(stand-in)";
    private final Context context;

    StandInAdNative(Context context) {
        this.context = context;
    }

    @Override
    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener l) {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) return;
                if (StandInSupport.isNoFill(slot.codeId)) {
                    l.onError(StandInSupport.NO_FILL_CODE, StandInSupport.NO_FILL_MSG);
                    return;
                }
                final RewardAd ad = new RewardAd(slot);
                l.onRewardVideoAdLoad(ad);
                StandInSupport.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onRewardVideoCached(ad);
                    }
                });
            }
        });
    }

    @Override
    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener l) {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) return;
                if (StandInSupport.isNoFill(slot.codeId)) {
                    l.onError(StandInSupport.NO_FILL_CODE, StandInSupport.NO_FILL_MSG);
                    return;
                }
                final FullScreenAd ad = new FullScreenAd(slot);
                l.onFullScreenVideoAdLoad(ad);
                StandInSupport.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onFullScreenVideoCached(ad);
                    }
                });
            }
        });
    }

    @Override
    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener l) {
        loadExpress(slot, l);
    }

    @Override
    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener l) {
        loadExpress(slot, l);
    }

    private void loadExpress(final AdSlot slot, final NativeExpressAdListener l) {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) return;
                if (StandInSupport.isNoFill(slot.codeId)) {
                    l.onError(StandInSupport.NO_FILL_CODE, StandInSupport.NO_FILL_MSG);
                    return;
                }
                List<TTNativeExpressAd> ads = new ArrayList<TTNativeExpressAd>();
                for (int i = 0; i < Math.max(1, slot.adCount); i++) ads.add(new ExpressAd(context, slot));
                l.onNativeExpressAdLoad(ads);
            }
        });
    }

    /**
     * The timeout argument is ignored, so no load ever fails by time, unlike the SDK, which
     * answers onSplashLoadFail once the timeout passes.
     */
    @Override
    public void loadSplashAd(final AdSlot slot, final CSJSplashAdListener l, int timeoutMs) {
        StandInSupport.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) return;
                if (StandInSupport.isNoFill(slot.codeId)) {
                    l.onSplashLoadFail(new CSJAdError(StandInSupport.NO_FILL_CODE, StandInSupport.NO_FILL_MSG));
                    return;
                }
                final SplashAd ad = new SplashAd(context, slot);
                l.onSplashLoadSuccess(ad);
                StandInSupport.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onSplashRenderSuccess(ad);
                        // after the app's own reaction to render success: shows if it put the view in a parent
                        StandInSupport.post(ad.showIfAttached);
                    }
                });
            }
        });
    }

    /** Calls back on the main looper unless the ad was destroyed by then. */
    private abstract static class Callback<L> implements Runnable {
        private final PlaceholderAd<L> ad;

        Callback(PlaceholderAd<L> ad) {
            this.ad = ad;
            StandInSupport.post(this);
        }

        abstract void call(L listener);

        @Override
        public final void run() {
            L l = ad.listener;
            if (l != null && !ad.manager.isDestroyed()) call(l);
        }
    }

    private abstract static class PlaceholderAd<L> {
        final AdSlot slot;
        final MediationAdManager manager;
        volatile L listener;
        boolean shown;

        PlaceholderAd(AdSlot slot) {
            this.slot = slot;
            this.manager = StandInSupport.newManager(slot.codeId);
        }

        public MediationAdManager getMediationManager() {
            return manager;
        }

        /** An ad shows once; returns false (and logs) on a second show. */
        boolean beginShow() {
            if (shown) {
                Log.w(TAG, "ad for " + slot.codeId + " was already shown");
                return false;
            }
            shown = true;
            return true;
        }
    }

    static final class RewardAd extends PlaceholderAd<TTRewardVideoAd.RewardAdInteractionListener> implements TTRewardVideoAd {
        RewardAd(AdSlot slot) {
            super(slot);
        }

        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
            this.listener = listener;
        }

        /**
         * The activity is ignored and nothing is put on screen; the callbacks are only posted in
         * order, where the SDK opens its own full-screen player.
         */
        @Override
        public void showRewardVideoAd(Activity activity) {
            if (!beginShow()) return;
            new Callback<RewardAdInteractionListener>(this) {
                void call(RewardAdInteractionListener l) { manager.markShown(); l.onAdShow(); }
            };
            new Callback<RewardAdInteractionListener>(this) {
                void call(RewardAdInteractionListener l) { l.onRewardVerify(true, slot.rewardAmount, slot.rewardName, 0, ""); }
            };
            new Callback<RewardAdInteractionListener>(this) {
                void call(RewardAdInteractionListener l) { l.onRewardArrived(true, 0, new Bundle()); }
            };
            new Callback<RewardAdInteractionListener>(this) {
                void call(RewardAdInteractionListener l) { l.onVideoComplete(); }
            };
            new Callback<RewardAdInteractionListener>(this) {
                void call(RewardAdInteractionListener l) { l.onAdClose(); }
            };
        }
    }

    static final class FullScreenAd extends PlaceholderAd<TTFullScreenVideoAd.FullScreenVideoAdInteractionListener>
            implements TTFullScreenVideoAd {
        FullScreenAd(AdSlot slot) {
            super(slot);
        }

        @Override
        public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
            this.listener = listener;
        }

        /**
         * As with reward ads, the activity is ignored and no player opens; only onAdShow,
         * onVideoComplete and onAdClose are posted.
         */
        @Override
        public void showFullScreenVideoAd(Activity activity) {
            if (!beginShow()) return;
            new Callback<FullScreenVideoAdInteractionListener>(this) {
                void call(FullScreenVideoAdInteractionListener l) { manager.markShown(); l.onAdShow(); }
            };
            new Callback<FullScreenVideoAdInteractionListener>(this) {
                void call(FullScreenVideoAdInteractionListener l) { l.onVideoComplete(); }
            };
            new Callback<FullScreenVideoAdInteractionListener>(this) {
                void call(FullScreenVideoAdInteractionListener l) { l.onAdClose(); }
            };
        }
    }

    /** Starts the show sequence once the given view has a parent (checked when asked and on attach). */
    private abstract static class ViewAd<L> extends PlaceholderAd<L> {
        final View view;
        final Runnable showIfAttached = new Runnable() {
            @Override
            public void run() {
                if (!shown && view.getParent() != null && !manager.isDestroyed() && beginShow()) onShowing();
            }
        };

        ViewAd(AdSlot slot, View view) {
            super(slot);
            this.view = view;
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (!shown) StandInSupport.post(showIfAttached);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {}
            });
        }

        abstract void onShowing();
    }

    static final class ExpressAd extends ViewAd<TTNativeExpressAd.ExpressAdInteractionListener> implements TTNativeExpressAd {
        ExpressAd(Context context, AdSlot slot) {
            super(slot, new FrameLayout(context));
        }

        @Override
        public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
            this.listener = listener;
        }

        /**
         * The view stays an empty FrameLayout with no ad content, whereas the SDK renders the
         * creative into it before onRenderSuccess.
         */
        @Override
        public void render() {
            new Callback<ExpressAdInteractionListener>(this) {
                void call(ExpressAdInteractionListener l) {
                    l.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
                    // after the app's own reaction to render success: shows if it put the view in a parent
                    StandInSupport.post(showIfAttached);
                }
            };
        }

        @Override
        void onShowing() {
            new Callback<ExpressAdInteractionListener>(this) {
                void call(ExpressAdInteractionListener l) { manager.markShown(); l.onAdShow(view, 0); }
            };
        }

        /**
         * Only marks the manager destroyed so posted callbacks stop; the view is neither detached
         * nor released, unlike the SDK's destroy(), which frees the ad's resources.
         */
        @Override
        public void destroy() {
            manager.destroy();
        }

        @Override
        public View getExpressAdView() {
            return view;
        }

        /**
         * Empty body: the interval is ignored, unlike the SDK, where it sets how often a carousel
         * banner switches.
         */
        @Override
        public void setSlideIntervalTime(int intervalMs) {}
    }

    static final class SplashAd extends ViewAd<CSJSplashAd.SplashAdListener> implements CSJSplashAd {
        SplashAd(Context context, AdSlot slot) {
            super(slot, new View(context));
        }

        @Override
        public View getSplashView() {
            return view;
        }

        @Override
        public void setSplashAdListener(SplashAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void showSplashView(ViewGroup container) {
            ViewGroup old = (ViewGroup) view.getParent();
            if (old != null) old.removeView(view);
            container.addView(view);
            showIfAttached.run();
        }

        @Override
        void onShowing() {
            final SplashAd ad = this;
            new Callback<SplashAdListener>(this) {
                void call(SplashAdListener l) { manager.markShown(); l.onSplashAdShow(ad); }
            };
            new Callback<SplashAdListener>(this) {
                void call(SplashAdListener l) { l.onSplashAdClose(ad, 1); }
            };
        }
    }
}
