/*
 * Shows and hides a sheet and its dim overlay. A trigger view opens the sheet and a tap on the
 * overlay closes it. Any listener that has been set is told after each change.
 */
package com.gordonwong.materialsheetfab;

import android.view.View;

/**
 * A sheet opened from a plain view instead of a FAB. Sheets may share one dim overlay: a tap on it
 * closes the sheet that opened last.
 */
public class MaterialSheetDialog {
    /**
     * The sheet is the view made visible and hidden. Its own visibility is what isSheetVisible
     * reports.
     */
    private final View sheet;
    private final View overlay;
    private MaterialSheetFabEventListener eventListener;

    /**
     * Both the sheet and the overlay start hidden, so nothing shows until the trigger is clicked.
     * The sheet's background is replaced by sheetColor.
     */
    public MaterialSheetDialog(View trigger, View sheet, View overlay, int sheetColor, int fabColor) {
        this.sheet = sheet;
        this.overlay = overlay;
        sheet.setBackgroundColor(sheetColor);
        sheet.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
        trigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSheet();
            }
        });
    }

    public void showSheet() {
        // The overlay's listener is set on every show rather than once. This replaces whatever
        // listener another sheet sharing the overlay left there.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });
        overlay.setVisibility(View.VISIBLE);
        sheet.setVisibility(View.VISIBLE);
        // The listener is optional. Without one, showing and hiding only change visibility.
        if (eventListener != null) {
            eventListener.onShowSheet();
        }
    }

    public void hideSheet() {
        overlay.setVisibility(View.GONE);
        sheet.setVisibility(View.GONE);
        if (eventListener != null) {
            eventListener.onHideSheet();
        }
    }

    /**
     * Reads the sheet view's visibility directly, so it also reflects changes made to the view
     * outside this class.
     */
    public boolean isSheetVisible() {
        return sheet.getVisibility() == View.VISIBLE;
    }

    public void setEventListener(MaterialSheetFabEventListener eventListener) {
        this.eventListener = eventListener;
    }
}
