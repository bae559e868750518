/*
 * Lets the sheet library place the button at a given offset and then reveal it, using the support
 * library's own show animation.
 */
package com.lanvodor.modbustestapp;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.gordonwong.materialsheetfab.AnimatedFab;

/**
 * FloatingActionButton that MaterialSheetFab can morph into a sheet and back.
 */
public class Fab extends FloatingActionButton implements AnimatedFab {

    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void show(float translationX, float translationY) {
        // Translation is set before show() so the button appears already at the requested offset.
        setTranslationX(translationX);
        setTranslationY(translationY);
        show();
    }
}
