/*
 * Replaces Robolectric's handling of an activity's managed dialogs by sending showDialog,
 * dismissDialog and removeDialog straight to the real Activity code. The Platform interface is
 * bound to the shadowed activity through Robolectric's reflector. Each of its methods is marked
 * @Direct, so the call runs the framework's own method body instead of being routed back into this
 * shadow, which would call itself without end.
 */
package lorriza.apps.attendance;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as the platform runs them: Robolectric's ShadowActivity only calls
 * onCreateDialog(int) and calls onPrepareDialog once, before the dialog's views exist; the app's
 * activities use onCreateDialog(int, Bundle) and fill their dialogs in onPrepareDialog on every show.
 * Use with @Config(shadows = ManagedDialogShadow.class).
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        // The one-argument form passes a null Bundle, so both forms reach onCreateDialog(int,
        // Bundle) along the same path; the success flag is dropped here.
        reflector(Platform.class, activity).showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Platform.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Platform.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Platform.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
