// Stand-in for the Facebook Audience Network interface Ad (not served here): the ad handed back to listeners.
package com.facebook.ads;

public interface Ad {
}
