// Stand-in for the Google Mobile Ads SDK class InitializationStatus (not served here): an empty status handed to OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
