package app.adconfig;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class EmptyCallback implements OnInitializationCompleteListener {
    /**
     * The only instance, as the constructor is private; it ignores every result it receives.
     */
    public static final EmptyCallback INSTANCE = new EmptyCallback();

    @Override
    public final void onInitializationComplete(InitializationStatus result) {
        // Intentionally empty.
    }

    private EmptyCallback() {
    }
}
