// Stand-in for the Facebook Audience Network class AdView (not served here): a banner view whose load answers per the AudienceNetworkAds fill switch and, on fill, shows a plain "Ad" placeholder.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
    private final AdSize adSize;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Posts onAdLoaded(this) or onError(this, NO_FILL) on the main looper. */
    public void loadAd() {
        final boolean filled = AudienceNetworkAds.isFillForTesting();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) {
                showPlaceholder();
            }
            AdListener listener = adListener;
            if (listener == null) {
                return;
            }
            if (filled) {
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, AdError.NO_FILL);
            }
        });
    }

    private void showPlaceholder() {
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (adSize != null) {
            height = Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density);
        }
        addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
