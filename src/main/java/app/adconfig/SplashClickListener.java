/*
 * Forwards each click on a view to SplashActivity.checkForUpdate, passing the activity supplied at
 * construction along with the clicked view.
 */
package app.adconfig;

import android.view.View;

import com.calbevex.doubletap.shake.volume.SplashActivity;

public final class SplashClickListener implements View.OnClickListener {
    public final SplashActivity activity;

    public SplashClickListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The activity is passed explicitly because checkForUpdate is called statically.
        SplashActivity.checkForUpdate(this.activity, view);
    }
}
