// Stand-in for the Google Mobile Ads SDK class AdRequest (not served here): an empty request built by AdRequest.Builder.
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
