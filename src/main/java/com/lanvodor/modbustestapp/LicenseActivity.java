package com.lanvodor.modbustestapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Software Notices: the libraries the app uses and their licences.
 */
public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
    }
}
