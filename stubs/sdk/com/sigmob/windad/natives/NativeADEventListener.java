// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which no package registry serves: only the members this app calls.
package com.sigmob.windad.natives;

import com.sigmob.windad.WindAdError;

public interface NativeADEventListener {
    void onAdExposed();
    void onAdClicked();
    void onAdDetailShow();
    void onAdDetailDismiss();
    void onAdError(WindAdError error);
}
