package app.adconfig;

import e.d.b.b.a.c0.b_2;
import e.d.b.b.a.c0.c_2;

public final class EmptyCallback implements c_2 {
    /**
     * The only instance, as the constructor is private; a(...) ignores every result it receives.
     */
    public static final EmptyCallback INSTANCE = new EmptyCallback();

    @Override // e.d.b.b.a.c0.c_2
    public final void a(b_2 result) {
        // Intentionally empty.
    }

    private EmptyCallback() {
    }
}
