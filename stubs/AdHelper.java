/*
 * STUB: a plain stand-in for the ad service, which is not rebuilt here. It shows no ad: the ad
 * layout is hidden, and resetting does nothing.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
