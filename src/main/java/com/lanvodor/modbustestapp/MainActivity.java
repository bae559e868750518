/*
 * Start screen that gives each of its three buttons a listener opening one activity. A single
 * helper registers every listener.
 */
package com.lanvodor.modbustestapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanvodor.modbustestapp.master.MasterActivity;
import com.lanvodor.modbustestapp.slave.SlaveActivity;

/**
 * Start screen: one button for each of the master, slave and about screens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each call ties one layout button to the activity class it opens. Adding a screen means
        // one more line here and a matching button in the layout.
        openOnClick(R.id.button_master, MasterActivity.class);
        openOnClick(R.id.button_slave, SlaveActivity.class);
        openOnClick(R.id.button_about, AboutAppActivity.class);
    }

    /**
     * The class is captured by the anonymous listener, so it must be final. Each click starts a
     * new instance through an explicit Intent built from this activity.
     */
    private void openOnClick(int buttonId, final Class<?> activity) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, activity));
            }
        });
    }
}
