/*
 * Starts the about screen and collects its text rows in layout order. It checks their texts, then
 * checks that tapping the email, profile and notices rows each starts the expected intent. Finally
 * it opens the notices screen from the recorded intent and compares its text.
 */
package com.lanvodor.modbustestapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {

    /**
     * Depth-first walk that records TextViews in child order without descending into them. Buttons
     * are recorded too, since they extend TextView.
     */
    private static void collect(View view, List<TextView> rows) {
        if (view instanceof TextView) {
            rows.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    @Test
    public void rowsInOrderStartTheirIntents() {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        List<TextView> rows = new ArrayList<>();
        // Starting from the content root keeps views outside the activity's own layout, such as
        // the window decor, out of the list.
        collect(about.findViewById(android.R.id.content), rows);
        String[] titles = {about.getString(R.string.app_description), "Version: BETA 0.1.0", "Connect with me:",
                "Email: contact@appmaker.example", "Linkedin profile", "Software Notices"};
        // The count is checked first, so an extra or missing row fails before any per-row
        // comparison.
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rows.get(i).getText().toString());
        }

        rows.get(3).performClick();
        // Each recorded intent is read right after its click, so every assertion below matches the
        // row just tapped.
        Intent email = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"contact@appmaker.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        rows.get(4).performClick();
        Intent linkedin = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, linkedin.getAction());
        assertEquals(Uri.parse("https://www.linkedin.com/in/example-profile"), linkedin.getData());
        rows.get(5).performClick();
        Intent notices = shadowOf(about).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), notices.getComponent().getClassName());

        // Building with the recorded intent opens the notices screen the same way the click would
        // have.
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, notices).setup().get();
        assertEquals(license.getString(R.string.software_notices), Ui.text(license.getWindow().getDecorView(), R.id.license_text));
    }
}
