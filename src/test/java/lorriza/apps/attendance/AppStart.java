/*
 * Launches the main activity in Robolectric with a contacts provider registered under the contacts
 * authority. It walks the activity's content view to gather every visible, non-empty text, prints
 * the action bar title followed by those texts, and asserts that the six main entries are among
 * them.
 */
package lorriza.apps.attendance;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part (the contacts provider), launches the main activity and prints
 * what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // The provider is registered before the activity is built, so the setup of the activity
        // already finds it.
        Robolectric.setupContentProvider(host.ContactsProvider.class, "com.android.contacts");
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), texts);
        System.out.println("Main screen: " + activity.getSupportActionBar().getTitle());
        for (String text : texts) {
            System.out.println("  " + text);
        }

        assertTrue(texts.containsAll(List.of("Manage events", "Register attendance", "Metrics and export",
                "Documentation", "Backups", "Unlock features")));
    }

    /**
     * Walks the tree depth-first. A view that is not visible prunes its whole subtree, so text
     * inside a gone or invisible container is never collected.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
