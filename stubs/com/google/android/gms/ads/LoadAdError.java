// Stand-in for the Google Mobile Ads SDK class LoadAdError (not served here): the error a failed stand-in load reports (code 3, "No fill.").
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
