// Stand-in for the MaterialStyledDialogs library (served by no reachable registry): hands the
// dialog on to the support library's AlertDialog.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class MaterialStyledDialog {
    private final AlertDialog.Builder mBuilder;
    private boolean mAnimation;
    private AlertDialog mDialog;

    public MaterialStyledDialog(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    public MaterialStyledDialog setIcon(int iconRes) {
        mBuilder.setIcon(iconRes);
        return this;
    }

    public MaterialStyledDialog withDialogAnimation(boolean withAnimation) {
        mAnimation = withAnimation;
        return this;
    }

    public MaterialStyledDialog setDescription(String description) {
        mBuilder.setMessage(description);
        return this;
    }

    public MaterialStyledDialog setCustomView(View customView) {
        mBuilder.setView(customView);
        return this;
    }

    public void show() {
        mDialog = mBuilder.create();
        mDialog.getWindow().setWindowAnimations(mAnimation ? android.R.style.Animation_Dialog : 0);
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
