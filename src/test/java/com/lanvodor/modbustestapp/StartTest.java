/*
 * Clicks the main screen's three buttons in turn and checks that each one starts its matching
 * screen. It then builds that screen from the started Intent, so a crash while the screen sets
 * itself up also fails the test.
 */
package com.lanvodor.modbustestapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvodor.modbustestapp.master.MasterActivity;
import com.lanvodor.modbustestapp.slave.SlaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.button_master, R.id.button_slave, R.id.button_about};
        Class<?>[] screens = {MasterActivity.class, SlaveActivity.class, AboutAppActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Ui.click(main, buttons[i]);
            // getNextStartedActivity removes the Intent from Robolectric's queue, so each pass
            // reads only the Intent its own click started. A click that starts nothing gives null,
            // and the next line then throws.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Robolectric.buildActivity((Class<? extends Activity>) screens[i], started).setup();
        }
    }
}
