// Stand-in for the Facebook Audience Network class AudienceNetworkAds (not served here): reports a successful local initialization and holds the fill switch the stand-in loads read.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    private static volatile boolean fill = false;

    private AudienceNetworkAds() {
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new Builder();
    }

    /** Loads answer NO_FILL unless a test switches this on. */
    public static void setFillForTesting(boolean fill) {
        AudienceNetworkAds.fill = fill;
    }

    static boolean isFillForTesting() {
        return fill;
    }

    public interface InitSettingsBuilder {
        InitSettingsBuilder withInitListener(InitListener listener);

        void initialize();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        String getMessage();
    }

    private static final class Builder implements InitSettingsBuilder {
        private InitListener listener;

        @Override
        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void initialize() {
            final InitListener target = listener;
            if (target == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> target.onInitialized(new InitResult() {
                @Override
                public String getMessage() {
                    return "Initialized the local Audience Network stand-in (no ad server).";
                }
            }));
        }
    }
}
