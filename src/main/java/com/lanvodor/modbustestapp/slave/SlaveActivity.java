/*
 * Turns the device into a Modbus TCP slave whose content the user edits by hand: each tab is one
 * slave unit with a list of coils, inputs, holding registers and input registers, added and edited
 * through bottom sheets. The listen button checks the port and that at least one register exists.
 * It then builds one modbus4j BasicProcessImage per tab, taking the unit id from the tab title,
 * and starts a TcpSlave on a background thread. While listening, list editing is locked; writes
 * from a master reach each DummyFragment through ProcessImageListener callbacks, which post row
 * updates to the main thread. The shared mutable state is connectionState, tcpListener and the
 * register lists held by each fragment's RecyclerAdapter, which the activity reads directly
 * through mAdapterRecycler.
 */
package com.lanvodor.modbustestapp.slave;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvodor.modbustestapp.Fab;
import com.lanvodor.modbustestapp.R;
import com.lanvodor.modbustestapp.RegisterContent;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.gordonwong.materialsheetfab.MaterialSheetDialog;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener;
import com.serotonin.modbus4j.BasicProcessImage;
import com.serotonin.modbus4j.ProcessImageListener;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.ip.tcp.TcpSlave;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity owning the listener lifecycle, the tab pager of slave units and the four bottom sheets
 * (FAB menu, add slave, remove slave, add/edit register) that share one dim overlay.
 */
public class SlaveActivity extends AppCompatActivity {
    private static final String TAG = "SlaveActivity";
    /**
     * Lower bound for the listening port; ports below 1024 are privileged on Linux, which ordinary
     * Android apps cannot bind.
     */
    private static final int MIN_PORT_VALUE = 1024;
    /**
     * These four strings are the spinner entries, the stored registerType values and the keys
     * matched in getProcessImage and the write callbacks, so changing one changes all of them.
     * Their order in the spinners matters too: positions 0 and 1 are the boolean types.
     */
    private static final String COIL = "Coil";
    private static final String INPUT = "Input";
    private static final String HOLDING_REGISTER = "Holding Register";
    private static final String INPUT_REGISTER = "Input Register";
    private CoordinatorLayout coordinatorLayout;
    private Fab mFab;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private FragStatePagerAdaper mAdapterViewPager;
    /**
     * True from the moment turnOnListening starts the thread until turnOffListening runs; the
     * listen button's click handler chooses between starting and stopping from this flag alone.
     */
    private volatile boolean connectionState = false;
    private MaterialSheetFab mSheetFab;
    private MaterialSheetDialog mAddSlaveDialog;
    private MaterialSheetDialog mRemoveSlaveDialog;
    private MaterialSheetDialog mAddRegisterDialog;
    /**
     * Most recently created listener; stopped by turnOffListening and onDestroy, and null until
     * listening has been started once.
     */
    private TcpSlave tcpListener;
    private Thread listeningThread;
    /**
     * Bound to the main looper so the listener thread can hand view work back to the UI thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slave);

        // Created before any listener can start, because the listener thread's failure paths post
        // through it.
        handler = new Handler(getMainLooper());

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutSlave);

        setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        // The remove-items FAB starts hidden because no row is selected yet; toggleSelection and
        // the page-change listener swap it with the main FAB later.
        Fab fabRemoveItems = (Fab) findViewById(R.id.fabRemoveItems);
        fabRemoveItems.hide();

        // mSheetFab must exist before the dialog sheets are set up and shown, since their show
        // listeners and onBackPressed hide it; the pager must exist before anything reads
        // mViewPager's adapter.
        initCollapsingToolbarAndActionBar();
        initViewpagerAndTabs();
        initFabWithSheetAnimation();
        initAddSlaveDialog();
        initRemoveSlaveDialog();
        initAddRegisterDialog();
        initRemoveRegisterDialog();
        initStartListening();
    }

    @Override
    public void onBackPressed() {
        // Back closes the open sheet first, checked in a fixed order (add slave, remove slave, add
        // register, then the FAB menu); only when none is open does it leave the activity.
        if (mAddSlaveDialog.isSheetVisible()) {
            mAddSlaveDialog.hideSheet();
        } else if (mRemoveSlaveDialog.isSheetVisible()) {
            mRemoveSlaveDialog.hideSheet();
        } else if (mAddRegisterDialog.isSheetVisible()) {
            mAddRegisterDialog.hideSheet();
        } else if (mSheetFab.isSheetVisible()) {
            mSheetFab.hideSheet();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Frees the port when the activity goes away while listening, as on rotation or back.
     */
    @Override
    protected void onDestroy() {
        if (tcpListener != null) {
            tcpListener.stop();
        }
        super.onDestroy();
    }

    /**
     * Wires the single button that both starts and stops listening; the branch taken depends on
     * connectionState.
     */
    private void initStartListening() {
        Button listeningButton = (Button) findViewById(R.id.listening_slave_button);

        if (listeningButton != null) {
            listeningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting requires both checks to pass: a bad port shows a snackbar whose
                    // [Info] action opens the port help dialog, and an empty register set shows a
                    // warning instead of starting.
                    if (!connectionState) { //currently not connected
                        if (!isPortNumberCorrect()) { //incorrect port number value
                            Snackbar snack = Snackbar.make(coordinatorLayout, R.string.wrong_port_str,
                                    Snackbar.LENGTH_LONG);
                            snack.setAction("[Info]", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showPortInfoDialog();
                                }
                            });
                            snack.setActionTextColor(Color.GREEN);
                            snack.show();
                        } else if (!isAnyRegisterAdded()) { //no registers added
                            Snackbar
                                    .make(coordinatorLayout, R.string.no_register_added_warn,
                                            Snackbar.LENGTH_LONG)
                                    .show();
                        } else {
                            // turnOnListening has already set connectionState to true, so the
                            // refresh switches the views to the listening look.
                            turnOnListening(); //start listening
                            refreshConnectionViewsState(connectionState);
                        }
                    } else { //currently connected
                        // turnOffListening already refreshes the views, so this second refresh
                        // repeats the same inactive state.
                        turnOffListening(); //finish listening
                        refreshConnectionViewsState(connectionState);
                    }
                }
            });
        }
    }

    /**
     * Builds the port help dialog from a custom layout; its own button dismisses the dialog, which
     * is why the dialog reference is final and captured by the listener.
     */
    private void showPortInfoDialog() {
        final View customView = ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_content, null);

        final Button button = (Button) customView.findViewById(R.id.dialog_content_button);

        final MaterialStyledDialog dialog = new MaterialStyledDialog(SlaveActivity.this)
                .setIcon(R.drawable.ic_warning_24dp)
                .withDialogAnimation(true)
                .setCustomView(customView);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Accepts any integer of at least 1024 typed in the port field; empty or non-numeric text
     * fails via NumberFormatException. Values above the valid port range pass here, and a port the
     * listener rejects is reported by the IllegalArgumentException branch in turnOnListening.
     * Example: "502" gives false, "5020" gives true, "abc" gives false.
     */
    boolean isPortNumberCorrect() {
        EditText portNumberEditText = (EditText) findViewById(R.id.editText_portNumber_slave);
        try {
            int value = Integer.valueOf(portNumberEditText.getText().toString());
            return value >= MIN_PORT_VALUE;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns true as soon as any tab's adapter holds at least one row; with no tabs, or only
     * empty tabs, the result is false and listening is refused.
     */
    boolean isAnyRegisterAdded() {
        FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
        if (vpa.getCount() > 0) {
            for (int i = 0; i < vpa.getCount(); ++i) {
                DummyFragment currentFragment = (DummyFragment) vpa.getItem(i);
                if (currentFragment.mAdapterRecycler.getItemCount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the whole listening or idle look: row clicks, selection, which FAB is visible, port
     * editability, button tint and text, and status text color. The parameter shadows the field of
     * the same name.
     */
    void refreshConnectionViewsState(Boolean connectionState) {
        AppCompatButton listeningButton = (AppCompatButton) findViewById(R.id.listening_slave_button);
        TextView textViewConnectionState = (TextView) findViewById(R.id.textView_listening_text_slave);
        if (connectionState) { //set active connection state
            Fab rFab = (Fab) findViewById(R.id.fabRemoveItems);
            FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
            // While listening, every tab stops reacting to clicks and long clicks and drops any
            // selection, so rows cannot be edited or deleted under a running slave.
            for (int i = 0; i < vpa.getCount(); ++i) {
                DummyFragment currentFragment = (DummyFragment) vpa.getItem(i);
                currentFragment.setOnLongClickEnabled(false);
                currentFragment.setOnClickEnabled(false);
                if (currentFragment.mAdapterRecycler.getSelectedItemCount() > 0) {
                    currentFragment.mAdapterRecycler.clearSelection();
                }
            }

            // Hides whichever FAB is showing: the remove-items FAB when rows were selected,
            // otherwise the main FAB together with its sheet.
            if (rFab.isShown()) {
                rFab.hide();
            } else {
                hideFab();
            }

            enableNumberPortEdit(false);

            int colorRed = getResources().getColor(R.color.colorDarkRed);
            // A ColorStateList with one empty state set matches every view state, so the single
            // color applies regardless of pressed or disabled state.
            ColorStateList colorStateListRed = new ColorStateList(
                    new int[][]{new int[]{}},
                    new int[]{colorRed}
            );
            listeningButton.setSupportBackgroundTintList(colorStateListRed);
            listeningButton.setText(getText(R.string.stop_listening));
            textViewConnectionState.setText(R.string.listening);

            int colorGreen = getResources().getColor(R.color.colorPrimaryDark2);
            ColorStateList colorStateListGreen = new ColorStateList(
                    new int[][]{new int[]{}},
                    new int[]{colorGreen}
            );
            textViewConnectionState.setTextColor(colorStateListGreen);
        } else { //set deactive connection state
            // Idle state restores the main FAB and row interaction but leaves selections cleared,
            // since they were dropped when listening began.
            showFab();
            FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
            for (int i = 0; i < vpa.getCount(); ++i) {
                DummyFragment currentFragment = (DummyFragment) vpa.getItem(i);
                currentFragment.setOnLongClickEnabled(true);
                currentFragment.setOnClickEnabled(true);
            }

            enableNumberPortEdit(true);

            int colorGreen = getResources().getColor(R.color.colorPrimaryDark2);
            ColorStateList colorStateListGreen = new ColorStateList(
                    new int[][]{new int[]{}},
                    new int[]{colorGreen}
            );
            listeningButton.setSupportBackgroundTintList(colorStateListGreen);
            listeningButton.setText(getText(R.string.start_listening));
            textViewConnectionState.setText(R.string.not_listening);

            int colorRed = getResources().getColor(R.color.colorDarkRed);
            ColorStateList colorStateListRed = new ColorStateList(
                    new int[][]{new int[]{}},
                    new int[]{colorRed}
            );
            textViewConnectionState.setTextColor(colorStateListRed);
        }
    }

    /**
     * Toggling focusability rather than enabled state keeps the port readable while preventing
     * edits during listening.
     */
    void enableNumberPortEdit(boolean enable) {
        EditText editPortText = (EditText) findViewById(R.id.editText_portNumber_slave);
        editPortText.setFocusable(enable);
        editPortText.setFocusableInTouchMode(enable);
    }

    /**
     * Reads the port again without a try block; the click handler only calls this after
     * isPortNumberCorrect parsed the same text successfully.
     */
    void turnOnListening() {
        EditText portEditText = (EditText) findViewById(R.id.editText_portNumber_slave);
        final int portNumber = Integer.valueOf(portEditText.getText().toString());
        // The listener gets every tab's process image before its thread starts, so units added
        // afterwards are not served until listening restarts.
        final TcpSlave listener = new TcpSlave(portNumber, false);
        tcpListener = listener;
        setupSlaveListener(listener);
        // start runs on its own thread because Android forbids network operations on the main
        // thread; the log line below is reached once start returns or one of the caught failures
        // has been posted.
        listeningThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.start();
                } catch (final ModbusInitException e) {
                    e.printStackTrace();
                    // turnOffListening and the Snackbar change views, so they are posted to the
                    // main-looper handler instead of being run on this thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            turnOffListening();
                            showSnackBarWithMoreInfo("Listening failed!", e.toString());
                        }
                    });
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from start is reported as a bad port, with the
                    // same [Info] snackbar the click handler uses, after turning listening off
                    // again on the main thread.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            turnOffListening();
                            Snackbar snack = Snackbar
                                    .make(coordinatorLayout, R.string.wrong_port_str,
                                            Snackbar.LENGTH_LONG);
                            snack.setAction("[Info]", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showPortInfoDialog();
                                }
                            });
                            snack.setActionTextColor(Color.GREEN);
                            snack.show();
                        }
                    });
                }
                Log.d(TAG, "run: stopped");
            }
        });

        // connectionState becomes true before start has actually bound the port; a failure later
        // flips it back through the posted turnOffListening.
        listeningThread.start();
        connectionState = true;
    }

    /**
     * Stops the current listener if one exists and switches the views to idle; called from the
     * button, from the failure paths on the listener thread via the handler, and safe when no
     * listener was ever created.
     */
    void turnOffListening() {
        try {
            // A null tcpListener raises NullPointerException here, which is caught so the state
            // reset below still happens.
            tcpListener.stop();
        } catch (NullPointerException npe) {
            /* listener not exist */
        }
        connectionState = false;
        refreshConnectionViewsState(connectionState);
    }

    /**
     * Adds one process image per tab. The unit id comes from the tab title, which addTab writes as
     * "Slave " plus the number, so splitting on a space and taking the second piece recovers it:
     * "Slave 7" gives 7.
     */
    private void setupSlaveListener(TcpSlave listener) {
        FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
        int slaveCnt = vpa.getCount();
        for (int i = 0; i < slaveCnt; ++i) {
            int slaveNumber = Integer.valueOf(vpa.getPageTitle(i).toString().split(" ")[1]);
            DummyFragment fragment = (DummyFragment) vpa.getItem(i);
            listener.addProcessImage(getProcessImage(slaveNumber, fragment));
        }
    }

    /**
     * Copies a tab's rows into a new process image for the given unit id and registers the
     * fragment as its write listener, so master writes update that tab's rows.
     */
    private BasicProcessImage getProcessImage(int slaveNumber, DummyFragment fragment) {
        List<RegisterContent> registerList = fragment.mAdapterRecycler.getRegisterList();
        BasicProcessImage processImage = new BasicProcessImage(slaveNumber);
        // The int literal 0x8000 is 32768; the cast to short wraps it to -32768.
        processImage.setInvalidAddressValue((short) 0x8000);
        for (int i = 0; i < registerList.size(); ++i) {
            RegisterContent register = registerList.get(i);
            // Rows whose type matches none of the four constants are skipped. Addresses parse with
            // Integer.valueOf, which the add and edit dialogs check before a row is stored.
            if (register.registerType.equals(COIL)) {
                int address = Integer.valueOf(register.address);
                // Boolean types treat exactly "1" as true and anything else as false; the dialogs
                // only store "0" or "1" for these types.
                if (register.value.equals("1")) {
                    processImage.setCoil(address, true);
                } else {
                    processImage.setCoil(address, false);
                }
            } else if (register.registerType.equals(INPUT)) {
                int address = Integer.valueOf(register.address);
                if (register.value.equals("1")) {
                    processImage.setInput(address, true);
                } else {
                    processImage.setInput(address, false);
                }
            } else if (register.registerType.equals(HOLDING_REGISTER)) {
                int address = Integer.valueOf(register.address);
                // Short.valueOf accepts -32768 to 32767, the same range the dialogs enforce, so
                // "40000" never reaches this line from those dialogs.
                short value = Short.valueOf(register.value);
                processImage.setHoldingRegister(address, value);
            } else if (register.registerType.equals(INPUT_REGISTER)) {
                int address = Integer.valueOf(register.address);
                short value = Short.valueOf(register.value);
                processImage.setInputRegister(address, value);
            }
        }
        // The int 0x97 is 151; cast to byte it becomes -105.
        processImage.setExceptionStatus((byte) 0x97);
        // The fragment receives coilWrite and holdingRegisterWrite calls from this image, which
        // run off the main thread and post their row updates.
        processImage.addListener(fragment);
        return processImage;
    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or replaced; its action shows
     * the detail text, here the exception's toString, in a dialog.
     */
    private void showSnackBarWithMoreInfo(String str, final String moreInfo) {
        Snackbar.make(coordinatorLayout, str, Snackbar.LENGTH_INDEFINITE)
                .setAction("[More Info]", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new MaterialStyledDialog(v.getContext())
                                .setIcon(R.drawable.ic_warning_24dp)
                                .withDialogAnimation(true)
                                .setDescription(moreInfo)
                                .show();
                    }
                })
                .show();
    }

    /**
     * Shows the device's Wi-Fi address in the header so a master knows where to connect, and
     * installs the toolbar with its titles turned off.
     */
    private void initCollapsingToolbarAndActionBar() {
        TextView ipText = (TextView) findViewById(R.id.device_ip_slave);
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        // getIpAddress returns the address packed into an int, and Formatter.formatIpAddress turns
        // it into dotted text.
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        ipText.setText(ip);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarSlave);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(
                R.id.toolbar_layout_slave);
        collapsingToolbar.setTitleEnabled(false);
    }

    /**
     * Couples the main FAB with its menu sheet and overlay; opening the menu darkens the status
     * bar color and closing it restores the default.
     */
    private void initFabWithSheetAnimation() {
        mFab = (Fab) findViewById(R.id.fabSlave);
        View sheetView = findViewById(R.id.fab_sheet_slave);
        View overlay = findViewById(R.id.dimOverlayFab_slave);
        int sheetColor = getResources().getColor(R.color.background_card);
        int fabColor = getResources().getColor(R.color.colorAccent);

        mSheetFab = new MaterialSheetFab<>(mFab, sheetView, overlay, sheetColor, fabColor);
        mSheetFab.setEventListener(new MaterialSheetFabEventListener() {
            @Override
            public void onShowSheet() {
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark2));
            }

            @Override
            public void onHideSheet() {
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        });
    }

    /**
     * The page listener is added before setAdapter, and setupWithViewPager then builds one tab per
     * adapter page using the page titles.
     */
    private void initViewpagerAndTabs() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager_slave);
        mAdapterViewPager = new FragStatePagerAdaper(getSupportFragmentManager());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fab rFab = (Fab) findViewById(R.id.fabRemoveItems);
                FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
                // Reads the current item rather than the position argument; after a page is
                // selected the two are the same.
                DummyFragment currentFragment = (DummyFragment) vpa.getItem(mViewPager
                        .getCurrentItem());

                // On each page switch the FAB shown matches the new page: the remove-items FAB if
                // that page has selected rows, otherwise the main FAB.
                if (currentFragment.mAdapterRecycler.getSelectedItemCount() > 0) {
                    if (!rFab.isShown()) {
                        hideFab();
                        rFab.show();
                    }

                } else {
                    if (rFab.isShown()) {
                        rFab.hide();
                        showFab();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mViewPager.setAdapter(mAdapterViewPager);

        mTabLayout = (TabLayout) findViewById(R.id.tabLayout_slave);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Sheet for adding a slave unit; accept parses the typed number and adds a tab titled "Slave
     * N", decline just clears the field and closes the sheet.
     */
    private void initAddSlaveDialog() {
        final Button accept = (Button) findViewById(R.id.dialog_add_slave_accept);
        Button decline = (Button) findViewById(R.id.dialog_add_slave_decline);
        View overlay = findViewById(R.id.dimOverlayDialog_slave);
        TextView addSlave = (TextView) findViewById(R.id.fab_sheet_add_slave);
        final View dialogSheet = findViewById(R.id.add_slave_dialog_sheet);
        int sheetColor = getResources().getColor(R.color.background_card);
        mAddSlaveDialog = new MaterialSheetDialog(addSlave, dialogSheet, overlay,
                sheetColor, sheetColor);
        mAddSlaveDialog.setEventListener(new MaterialSheetFabEventListener() {
            @Override
            public void onShowSheet() {
                // Opening this sheet closes the FAB menu sheet first, so only one sheet is visible
                // over the shared overlay.
                if (mSheetFab.isSheetVisible()) {
                    mSheetFab.hideSheet();
                }
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark2));
            }

            @Override
            public void onHideSheet() {
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        });
        if (accept != null) {
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText editText = (EditText) findViewById(R.id.editText_dialog_add_slave);
                    // An empty field only shows a warning and keeps the sheet open with the
                    // keyboard up.
                    if (editText.getText().length() > 0) {
                        try {
                            FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
                            // Integer.valueOf normalizes the text, so "007" becomes the title
                            // "Slave 7"; text that is not an int, such as "abc" or a number beyond
                            // the int range, goes to the NumberFormatException branch.
                            int slaveNumber = Integer.valueOf(editText.getText().toString());
                            vpa.addTab("Slave " + slaveNumber);
                            vpa.notifyDataSetChanged();
                            vpa.notifyDataSetChanged();
                            mAddSlaveDialog.hideSheet();
                        } catch (NumberFormatException e) {
                            // The sheet stays open on this error so the user can retype; the field
                            // is cleared below anyway.
                            Snackbar.make(coordinatorLayout, R.string.add_slave_wrong_char,
                                    Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                            // Any other exception from adding the tab is reported with the "slave
                            // exists" message and leaves the sheet open.
                            Snackbar.make(coordinatorLayout, R.string.add_slave_exist,
                                    Snackbar.LENGTH_LONG).show();
                        }
                        // Runs after success and after both errors, so the field is always empty
                        // and the keyboard hidden once a non-empty value was submitted.
                        editText.getText().clear();
                        hideKeyboard(dialogSheet);
                    } else {
                        Snackbar.make(coordinatorLayout, R.string.add_slave_empty_field,
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }

        if (decline != null) {
            decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decline clears any typed text before closing, so the next opening starts
                    // empty.
                    EditText editText = (EditText) findViewById(R.id.editText_dialog_add_slave);
                    if (editText.getText().length() > 0) {
                        editText.getText().clear();
                    }
                    mAddSlaveDialog.hideSheet();
                    hideKeyboard(dialogSheet);
                }
            });
        }
    }

    /**
     * Sheet for removing a slave unit chosen from a spinner of current tab titles; removal looks
     * the tab up by its title.
     */
    private void initRemoveSlaveDialog() {
        Button accept = (Button) findViewById(R.id.button_dialog_remove_slave_accept);
        Button decline = (Button) findViewById(R.id.button_dialog_remove_slave_decline);
        View overlay = findViewById(R.id.dimOverlayDialog_slave);
        TextView removeSlave = (TextView) findViewById(R.id.fab_sheet_remove_slave);
        View dialogSheet = findViewById(R.id.remove_slave_dialog_sheet);
        int sheetColor = getResources().getColor(R.color.background_card);
        mRemoveSlaveDialog = new MaterialSheetDialog(removeSlave, dialogSheet, overlay,
                sheetColor, sheetColor);
        // Opening is guarded: with no tabs it only warns and closes the FAB menu, otherwise it
        // shows the sheet itself.
        removeSlave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
                if (vpa.getCount() == 0) {
                    Snackbar.make(coordinatorLayout, R.string.no_slave_added_warn,
                            Snackbar.LENGTH_LONG).show();
                    mSheetFab.hideSheet();
                } else {
                    mRemoveSlaveDialog.showSheet();
                }
            }
        });
        mRemoveSlaveDialog.setEventListener(new MaterialSheetFabEventListener() {
            @Override
            public void onShowSheet() {
                if (mSheetFab.isSheetVisible()) {
                    mSheetFab.hideSheet();
                }
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark2));
                // The spinner is refilled from the tab titles each time the sheet opens, so it
                // reflects tabs added or removed since the last opening.
                Spinner spinner = (Spinner) findViewById(R.id.spinner_dialog_remove_slave);
                List<String> list = new ArrayList<>();
                FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
                for (int i = 0; i < vpa.getCount(); ++i) {
                    list.add(vpa.getPageTitle(i).toString());
                }
                // The adapter copies titles at this moment; the list is not tied to the pager
                // afterwards.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getBaseContext(),
                        android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(dataAdapter);
            }

            @Override
            public void onHideSheet() {
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        });
        if (accept != null) {
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Spinner spinner = (Spinner) findViewById(R.id.spinner_dialog_remove_slave);
                    FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();

                    try {
                        // getSelectedItem returns null when the spinner has no entries, and
                        // calling toString on it throws the NullPointerException handled below
                        // with the wrong-string message.
                        String string = spinner.getSelectedItem().toString();

                        if (string.length() > 0) {
                            try {
                                // Looks the tab up by its exact title; an
                                // IndexOutOfBoundsException from the lookup or the removal leaves
                                // the sheet open and shows the wrong-string message.
                                int position = vpa.getTabPosition(string);
                                vpa.removeTab(position);
                                vpa.notifyDataSetChanged();

                                mRemoveSlaveDialog.hideSheet();
                            } catch (IndexOutOfBoundsException e) {
                                Snackbar.make(coordinatorLayout, R.string.remove_slave_wrong_str,
                                        Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException e) {
                        Snackbar.make(coordinatorLayout, R.string.remove_slave_wrong_str,
                                Snackbar.LENGTH_LONG).show();
                    }

                    // The pager is notified again on every accept, including the error paths, so
                    // the tab strip stays in step with the adapter.
                    vpa.notifyDataSetChanged();
                }
            });
        }

        if (decline != null) {
            decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRemoveSlaveDialog.hideSheet();
                }
            });
        }
    }

    /**
     * Sheet shared by two flows: adding a new register from the FAB menu here, and editing an
     * existing row from DummyFragment.changeOptions. Both set their own click listeners on the
     * same accept and decline buttons, and the last one set wins, so each opening rewires the
     * buttons for its own flow.
     */
    private void initAddRegisterDialog() {
        View overlay = findViewById(R.id.dimOverlayDialog_slave);
        TextView addRegister = (TextView) findViewById(R.id.fab_sheet_add_register);
        final View dialogSheet = findViewById(R.id.item_options_slave_dialog_sheet);
        int sheetColor = getResources().getColor(R.color.background_card);
        mAddRegisterDialog = new MaterialSheetDialog(addRegister, dialogSheet, overlay,
                sheetColor, sheetColor);
        mAddRegisterDialog.setEventListener(new MaterialSheetFabEventListener() {
            @Override
            public void onShowSheet() {
                if (mSheetFab.isSheetVisible()) {
                    mSheetFab.hideSheet();
                }
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark2));
            }

            @Override
            public void onHideSheet() {
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        });
        if (addRegister != null) {
            // This click listener replaces any trigger behaviour of the sheet so the no-tab case
            // can be refused before the sheet opens.
            addRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();

                    // With no tabs there is nowhere to put a register, so the user is warned and
                    // the FAB menu closes.
                    if (vpa.getCount() == 0) {
                        Snackbar.make(coordinatorLayout, R.string.no_slave_added_warn,
                                Snackbar.LENGTH_LONG).show();
                        mSheetFab.hideSheet();
                    } else {
                        // The buttons are looked up and rewired on every opening, overriding
                        // listeners left by an earlier edit of a row.
                        Button accept = (Button) findViewById(
                                R.id.choose_register_values_button_dialog_slave_accept);
                        Button decline = (Button) findViewById(
                                R.id.choose_register_values_button_dialog_slave_decline);

                        mAddRegisterDialog.showSheet();
                        Spinner spinner = (Spinner) findViewById(
                                R.id.choose_type_item_spinner_dialog_slave);
                        // Fixed order: Coil and Input sit at positions 0 and 1, which the accept
                        // handler relies on to choose 0/1 validation over short validation.
                        List<String> list = new ArrayList<>();
                        list.add(COIL);
                        list.add(INPUT);
                        list.add(HOLDING_REGISTER);
                        list.add(INPUT_REGISTER);
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getBaseContext(),
                                android.R.layout.simple_spinner_item, list);
                        dataAdapter.setDropDownViewResource(android.R.layout
                                .simple_spinner_dropdown_item);
                        spinner.setAdapter(dataAdapter);
                        // Accept runs the checks in order: duplicate address, integer address,
                        // then a value suited to the type. Each failure shows a snackbar and
                        // returns with the sheet still open.
                        if (accept != null) {
                            accept.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideKeyboard(v);

                                    EditText addressEditText =
                                            (EditText) findViewById(R.id.address_item_edittext_dialog_slave);
                                    String addressText = addressEditText.getText().toString();

                                    // The duplicate check runs before the address is parsed and
                                    // compares raw text, so "5" and "05" are treated as different
                                    // addresses.
                                    if (checkIfAddressExist(addressText)) {
                                        Snackbar.make(coordinatorLayout, "Register with that address already exist!", Snackbar.LENGTH_LONG).show();
                                    } else {
                                        if (mSheetFab.isSheetVisible()) {
                                            mSheetFab.hideSheet();
                                        }
                                        Spinner spinner =
                                                (Spinner) findViewById(
                                                        R.id.choose_type_item_spinner_dialog_slave);
                                        int selectedPosition = spinner.getSelectedItemPosition();

                                        // The parse result is discarded; it only proves the
                                        // address text is an int, which getProcessImage and the
                                        // write callbacks later rely on.
                                        try {
                                            Integer.valueOf(addressText);
                                        } catch (NumberFormatException e) {
                                            Snackbar
                                                    .make(coordinatorLayout, "Wrong address. Please set integer type value",
                                                            Snackbar.LENGTH_LONG).show();
                                            return;
                                        }

                                        EditText valueEditText =
                                                (EditText) findViewById(R.id.value_item_edittext_dialog_slave);
                                        String valueText = valueEditText.getText().toString();

                                        // The register goes to the tab visible right now, the same
                                        // tab whose rows checkIfAddressExist searched.
                                        FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
                                        DummyFragment currentFragment =
                                                (DummyFragment) vpa.getItem(mViewPager
                                                        .getCurrentItem());

                                        RegisterContent registerContent = new RegisterContent();

                                        registerContent.registerType = (String) spinner.getSelectedItem();
                                        registerContent.address = addressText;
                                        // Coil and Input accept exactly "0" or "1"; the register
                                        // types accept anything Short.valueOf parses, for example
                                        // "-5" or "32767", but not "32768".
                                        if (selectedPosition == 0 || selectedPosition == 1) {
                                            if (valueText.equals("0") || valueText.equals("1")) {
                                                registerContent.value = valueText;
                                            } else {
                                                Snackbar
                                                        .make(coordinatorLayout, "Wrong value. Please set '0' or '1'",
                                                                Snackbar.LENGTH_LONG).show();
                                                return;
                                            }
                                        } else {
                                            try {
                                                Short.valueOf(valueText);
                                                registerContent.value = valueText;
                                            } catch (NumberFormatException e) {
                                                Snackbar
                                                        .make(coordinatorLayout, "Wrong value. Please set short type value",
                                                                Snackbar.LENGTH_LONG).show();
                                                return;
                                            }
                                        }
                                        // The row is added only when all checks passed; the fields
                                        // are not cleared here, unlike on decline.
                                        currentFragment.addRegister(registerContent);
                                        mAddRegisterDialog.hideSheet();
                                    }
                                }
                            });
                        }

                        // Decline empties both text fields, closes the sheet and hides the
                        // keyboard; the spinner keeps its selection.
                        if (decline != null) {
                            decline.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EditText addressEditText =
                                            (EditText) findViewById(R.id.address_item_edittext_dialog_slave);
                                    if (addressEditText.getText().length() > 0) {
                                        addressEditText.getText().clear();
                                    }

                                    EditText valueEditText =
                                            (EditText) findViewById(R.id.value_item_edittext_dialog_slave);
                                    if (valueEditText.getText().length() > 0) {
                                        valueEditText.getText().clear();
                                    }

                                    mAddRegisterDialog.hideSheet();
                                    hideKeyboard(dialogSheet);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Searches only the current tab and compares address text regardless of register type, so a
     * Coil and a Holding Register at "3" in the same tab count as duplicates. An empty tab returns
     * false.
     */
    private boolean checkIfAddressExist(String address) {
        boolean ret = false;

        FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
        DummyFragment currentFragment = (DummyFragment) vpa.getItem(mViewPager.getCurrentItem());

        for (int i = 0; i < currentFragment.mAdapterRecycler.getRegisterList().size(); ++i) {
            if (currentFragment.mAdapterRecycler.getRegisterList().get(i).address.equals(address)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Wires the remove-items FAB: deletes the selected rows of the current tab, then swaps back to
     * the main FAB.
     */
    private void initRemoveRegisterDialog() {
        final Fab fab = (Fab) findViewById(R.id.fabRemoveItems);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragStatePagerAdaper vpa = (FragStatePagerAdaper) mViewPager.getAdapter();
                    DummyFragment currentFragment = (DummyFragment) vpa.getItem(mViewPager
                            .getCurrentItem());
                    // Selected positions are read before clearSelection, because clearing first
                    // would leave nothing to remove.
                    currentFragment.mAdapterRecycler.removeItems(
                            currentFragment.mAdapterRecycler.getSelectedItems());
                    currentFragment.mAdapterRecycler.clearSelection();
                    // Each remaining row is redrawn so that none keeps a selected look after the
                    // removal.
                    for (int i = 0; i < currentFragment.mAdapterRecycler.getItemCount(); ++i) {
                        currentFragment.mAdapterRecycler.clearSelection();
                        currentFragment.mAdapterRecycler.notifyItemChanged(i);
                    }
                    fab.hide();
                    showFab();
                }
            });
        }
    }

    /**
     * The keyboard is hidden through the window token of whatever view is passed in, so any view
     * attached to this activity's window works.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Window.setStatusBarColor exists only from API 21; on older devices the call is skipped and
     * the status bar keeps its theme color.
     */
    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(color);
        }
    }

    /**
     * Public so fragments can swap FABs when their selection changes; hideSheetThenFab closes an
     * open menu sheet before hiding the FAB.
     */
    public void hideFab() {
        mSheetFab.hideSheetThenFab();
    }

    public void showFab() {
        mSheetFab.showFab();
    }

    /**
     * One tab's page: owns the RecyclerView and adapter for one slave unit's registers, handles
     * row taps (edit) and long presses (select), saves and restores rows across recreation, and
     * mirrors master writes back into its rows.
     */
    public static class DummyFragment extends Fragment implements RecyclerAdapter.ViewHolder.ClickListener, ProcessImageListener {
        private RecyclerView mRecyclerView;
        private RecyclerView.LayoutManager mLayoutManager;
        /**
         * Created at construction so the activity can query the adapter even before this
         * fragment's view exists; initRecyclerView replaces it with a fresh adapter once the view
         * is built.
         */
        private RecyclerAdapter mAdapterRecycler = new RecyclerAdapter(this);
        private Fab fab;
        /**
         * Both flags are switched off by refreshConnectionViewsState while listening, so rows
         * cannot be edited or selected then.
         */
        private boolean onLongClickEnabled = true;
        private boolean onClickEnabled = true;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The remove-items FAB lives in the activity layout, so it is fetched from the
            // activity rather than from this fragment's view.
            View view = inflater.inflate(R.layout.content_slave, container, false);
            initRecyclerView(view);
            fab = (Fab) getActivity().findViewById(R.id.fabRemoveItems);
            return view;
        }

        private void initRecyclerView(View view) {
            mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_slave);
            // setHasFixedSize tells the RecyclerView that row changes do not alter its own size,
            // letting it skip relayout on inserts and removals.
            mRecyclerView.setHasFixedSize(true);

            mLayoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mLayoutManager);
            RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
            itemAnimator.setAddDuration(500);
            itemAnimator.setRemoveDuration(500);

            // Rows added through addRegister go into this adapter; any rows held by the
            // construction-time adapter are not carried over.
            mAdapterRecycler = new RecyclerAdapter(DummyFragment.this);
            mRecyclerView.setAdapter(mAdapterRecycler);
        }

        /**
         * Rebuilds rows from the per-index bundles written by onSaveInstanceState. Selection is
         * restored after each row is added, so index i exists when it is toggled.
         */
        @Override
        public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
                RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
                // "cnt" holds the last saved index, so the loop runs inclusive: three rows give
                // keys "0" to "2", cnt 2, and i from 0 to 2. With no saved rows getInt falls back
                // to 0, getBundle("0") is null, and the resulting NullPointerException is caught
                // and logged.
                for (int i = 0; i <= savedInstanceState.getInt("cnt"); ++i) {
                    try {
                        RegisterContent rc = new RegisterContent();
                        Bundle b = savedInstanceState.getBundle(String.valueOf(i));
                        rc.registerType = b.getString("registerType");
                        rc.address = b.getString("address");
                        rc.value = b.getString("value");
                        addRegister(rc);
                        if (b.getBoolean("selection")) {
                            ra.toggleSelection(i);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Stores each row as a nested bundle keyed by its index, holding type, address, value and
         * selection; "cnt" is overwritten on every pass and ends as the last index, or is absent
         * when there are no rows.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
            for (int i = 0; i < ra.getItemCount(); ++i) {
                RegisterContent currentRegister = ra.getRegisterList().get(i);
                Boolean selection = ra.isSelected(i);
                Bundle bTemp = new Bundle();
                bTemp.putString("registerType", currentRegister.registerType);
                bTemp.putString("address", currentRegister.address);
                bTemp.putString("value", currentRegister.value);
                bTemp.putBoolean("selection", selection);
                outState.putBundle(String.valueOf(i), bTemp);
                outState.putInt("cnt", i);
            }
        }

        /**
         * Called by the activity when listening starts or stops; onItemClicked checks this flag.
         */
        public void setOnClickEnabled(boolean enable) {
            onClickEnabled = enable;
        }

        /**
         * Returning false while disabled lets the adapter treat the click as unhandled; when
         * enabled, the click opens the edit sheet for that row.
         */
        @Override
        public boolean onItemClicked(int position) {
            boolean handled;
            if (onClickEnabled) {
                changeOptions(position);
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }

        /**
         * Opens the shared register sheet prefilled with the row's values and rewires its buttons
         * to edit this row in place. The wiring lasts until the FAB menu's add flow rewires them.
         */
        private void changeOptions(final int position) {
            final RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
            final RegisterContent register = ra.getRegisterList().get(position);

            ((SlaveActivity) getActivity()).mAddRegisterDialog.showSheet();
            final Spinner spinner =
                    (Spinner) getActivity().findViewById(R.id.choose_type_item_spinner_dialog_slave);
            List<String> list = new ArrayList<>();
            list.add(COIL);
            list.add(INPUT);
            list.add(HOLDING_REGISTER);
            list.add(INPUT_REGISTER);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            final EditText editTextAddress = (EditText) getActivity()
                    .findViewById(R.id.address_item_edittext_dialog_slave);
            final EditText editTextValue = (EditText) getActivity()
                    .findViewById(R.id.value_item_edittext_dialog_slave);

            // Selects the spinner entry whose text equals the row's type; a type matching none of
            // the four entries leaves the spinner's default selection.
            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i).equals(register.registerType)) {
                    spinner.setSelection(i);
                }
            }
            editTextAddress.setText(register.address);
            editTextValue.setText(register.value);
            Button accept = (Button) getActivity()
                    .findViewById(R.id.choose_register_values_button_dialog_slave_accept);
            Button decline = (Button) getActivity()
                    .findViewById(R.id.choose_register_values_button_dialog_slave_decline);
            // Runs the same address and value checks as the add flow, but without the
            // duplicate-address check. The row object is only changed after every check passed.
            if (accept != null) {
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SlaveActivity) getActivity()).hideKeyboard(v);
                        // The address is read from the field at accept time, so edits made after
                        // the sheet opened are used.
                        String addressText = editTextAddress.getText().toString();
                        try {
                            Integer.valueOf(addressText);
                        } catch (NumberFormatException e) {
                            Snackbar
                                    .make(((SlaveActivity) getActivity()).coordinatorLayout,
                                            "Wrong address. Please set integer type value",
                                            Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        String valueText = editTextValue.getText().toString();

                        int selectedPosition = spinner.getSelectedItemPosition();

                        // The type is taken from the spinner as it is now, so switching a row from
                        // Coil to Holding Register makes "0" pass the short check as well.
                        if (selectedPosition == 0 || selectedPosition == 1) {
                            if (valueText.equals("0") || valueText.equals("1")) {
                                register.value = valueText;
                            } else {
                                Snackbar
                                        .make(((SlaveActivity) getActivity()).coordinatorLayout,
                                                "Wrong value. Please set '0' or '1'",
                                                Snackbar.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            try {
                                Short.valueOf(valueText);
                                register.value = valueText;
                            } catch (NumberFormatException e) {
                                Snackbar
                                        .make(((SlaveActivity) getActivity()).coordinatorLayout,
                                                "Wrong value. Please set short type value",
                                                Snackbar.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // Type and address are written last; value was already set in the branch
                        // above, and nothing was changed if a check returned early.
                        register.registerType = (String) spinner.getSelectedItem();
                        register.address = addressText;
                        // The same object sits at this position, so set is effectively a no-op;
                        // notifyItemChanged redraws the row with its new fields.
                        ra.getRegisterList().set(position, register);
                        ra.notifyItemChanged(position);
                        ((SlaveActivity) getActivity()).mAddRegisterDialog.hideSheet();
                    }
                });
            }

            if (decline != null) {
                decline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SlaveActivity) getActivity()).mAddRegisterDialog.hideSheet();
                        ((SlaveActivity) getActivity()).hideKeyboard(v);
                    }
                });
            }
        }

        /**
         * Long presses select rows only while enabled; the activity turns this off during
         * listening.
         */
        public void setOnLongClickEnabled(boolean enable) {
            onLongClickEnabled = enable;
        }

        /**
         * Returning false while disabled reports the long press as unhandled.
         */
        @Override
        public boolean onItemLongClicked(int position) {
            boolean handled;
            if (onLongClickEnabled) {
                toggleSelection(position);
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }

        /**
         * Keeps exactly one FAB visible based on the selection count after toggling: zero selected
         * shows the main FAB, one or more shows the remove-items FAB.
         */
        private void toggleSelection(int position) {
            RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
            ra.toggleSelection(position);
            int count = ra.getSelectedItemCount();

            // Example: one row selected, then long-pressed again, gives count 0, so the remove FAB
            // hides and the main FAB returns.
            if (count == 0) {
                fab.hide();
                ((SlaveActivity) getActivity()).showFab();
            } else {
                ((SlaveActivity) getActivity()).hideFab();
                fab.show();
            }
        }

        /**
         * Adds the row and notifies the last position, which matches a row appended at the end.
         */
        public void addRegister(RegisterContent register) {
            RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
            ra.addItem(register);
            // Without this notification the RecyclerView would not animate or show the new row.
            ra.notifyItemInserted(ra.getItemCount() - 1);
        }

        /**
         * Mirrors a master's coil write into the first Coil row with that address. Only coils and
         * holding registers can be written by a Modbus master, so those are the only two write
         * callbacks that update rows.
         */
        @Override
        public void coilWrite(final int address, boolean oldValue, final boolean newValue) {
            Log.d(TAG, "Coil at " + address + " was set from " + oldValue + " to " + newValue);
            // Called on the listener's network thread; the list and its rows belong to the main
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
                    // The type check comes first, so rows of other types at the same address are
                    // left alone.
                    for (int i = 0; i < ra.getRegisterList().size(); ++i) {
                        if (ra.getRegisterList().get(i).registerType.equals(COIL)) {
                            // The stored address is text; parsing it here matches it against the
                            // numeric address sent by the master, so "05" matches 5.
                            int addr = Integer.valueOf(ra.getRegisterList().get(i).address);
                            if (addr == address) {
                                if (newValue) {
                                    ra.getRegisterList().get(i).value = "1";
                                } else {
                                    ra.getRegisterList().get(i).value = "0";
                                }
                                ra.notifyItemChanged(i);
                                // Stops after the first match; if no row has the address, nothing
                                // is updated.
                                return;
                            }
                        }
                    }
                }
            });
        }

        /**
         * Same matching as coilWrite but for Holding Register rows, storing the new value as
         * decimal text.
         */
        @Override
        public void holdingRegisterWrite(final int address, short oldValue, final short newValue) {
            Log.d(TAG, "HR at " + address + " was set from " + oldValue + " to " + newValue);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
                    for (int i = 0; i < ra.getRegisterList().size(); ++i) {
                        if (ra.getRegisterList().get(i).registerType.equals(HOLDING_REGISTER)) {
                            int addr = Integer.valueOf(ra.getRegisterList().get(i).address);
                            if (addr == address) {
                                // The short is written as signed decimal, so a master writing
                                // 0xFFFF shows as "-1".
                                ra.getRegisterList().get(i).value = String.valueOf(newValue);
                                ra.notifyItemChanged(i);
                                return;
                            }
                        }
                    }
                }
            });
        }
    }
}
