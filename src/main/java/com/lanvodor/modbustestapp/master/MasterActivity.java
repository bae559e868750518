/*
 * Drives a Modbus TCP master screen. The user enters a device IP and port, connects a modbus4j
 * TcpMaster, and keeps a list of register rows that can each be read or written. A bottom sheet
 * opened from the add button collects register type, address, value type, slave ID and read/write
 * mode into a RegisterContent. That object is appended to the RecyclerAdapter, or replaces the row
 * at mEditPosition. Row taps reopen the sheet for editing and long taps select rows for the remove
 * button. The adapter's refresh and send callbacks start AsyncTasks that use mMaster off the main
 * thread, report through snackbars, and post row updates back with runOnUiThread.
 */
package com.lanvodor.modbustestapp.master;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvodor.modbustestapp.Fab;
import com.lanvodor.modbustestapp.R;
import com.lanvodor.modbustestapp.RegisterContent;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener;
import com.serotonin.modbus4j.BatchRead;
import com.serotonin.modbus4j.BatchResults;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.exception.ErrorResponseException;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.ip.tcp.TcpMaster;
import com.serotonin.modbus4j.locator.BaseLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * Passed as the ClickListener when the RecyclerAdapter is built, so a tap on a row reaches
 * onItemClicked and a long tap reaches onItemLongClicked.
 */
public class MasterActivity extends AppCompatActivity implements RecyclerAdapter.ViewHolder.ClickListener {
    // modbus4j data type codes, in the order of the value type spinner entries
    private static final int[] DATA_TYPES = new int[]{
            2, 3, 22, 23, 4, 5, 6, 7, 24, 25, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 20};
    private static final String TAG = "MasterActivity";
    /**
     * Ports below this value fail isPortNumberCorrect. For example 502 fails, while 1024 and 8080
     * pass.
     */
    private static final int MIN_PORT_VALUE = 1024;
    /**
     * These four labels fill the register type spinner and are stored in
     * RegisterContent.registerType. sendValue and refreshValue compare a row's type against these
     * same constants, so changing a label's text changes which branch a saved row takes.
     */
    private static final String HOLDING_REGISTER = "Holding Register";
    private static final String INPUT_REGISTER = "Input Register";
    private static final String COIL = "Coil";
    private static final String INPUT = "Input";
    /**
     * A new master is built on each connect. Reads and writes check it for null and isInitialized
     * on the main thread, then use it from a background task.
     */
    ModbusMaster mMaster;
    private MaterialSheetFab mAddRegFab;
    private RecyclerView mRecyclerView;
    private RecyclerAdapter mAdapterRecycler;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Becomes true only after mMaster.init() succeeds. The connect button reads it to choose
     * between connecting and disconnecting, and its value is passed to refreshConnectionViewsState
     * to redraw the controls.
     */
    private volatile boolean connectionState = false;
    /**
     * A value of -1 means Accept appends a new row. A row index means Accept replaces that row.
     * changeOptions sets it, the sheet's hide listener resets it, and checkIfAddressExist skips
     * the row it names.
     */
    private int mEditPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
        initCollapsingToolbarAndActionBar();
        initConnectButton();
        // The remove button's listener reads mAdapterRecycler only when clicked, so it can be
        // registered before initRecycleView creates the adapter.
        initRemoveRegisterFab();
        initFabWithRegisterDialog();
        initRecycleView();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open register sheet. The activity handles back as usual only when
        // the sheet is already closed.
        if (mAddRegFab.isSheetVisible()) {
            mAddRegFab.hideSheet();
        } else {
            super.onBackPressed();
        }
    }

    private void initCollapsingToolbarAndActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMaster);
        setSupportActionBar(toolbar);
        // Both the action bar title and the collapsing title are turned off, so neither draws the
        // activity title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout_master);
        collapsingToolbar.setTitleEnabled(false);

    }

    public void initConnectButton() {
        Button connectButton = (Button) findViewById(R.id.button_connect_master);
        // Validation snackbars attach to this layout. It is final so the click listener below can
        // use it.
        final CoordinatorLayout cl = (CoordinatorLayout) findViewById(R.id.cl_register_list_master);

        if (connectButton != null) {
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The IP is checked before the port, so when both are wrong only the IP
                    // message appears.
                    if (!connectionState) { //turn on connection
                        if (!isIpCorrect()) {
                            Snackbar.make(cl, "Wrong IP address.", Snackbar.LENGTH_LONG).show();
                        } else if (!isPortNumberCorrect()) {
                            Snackbar snack = Snackbar.make(cl, R.string.wrong_port_str, Snackbar.LENGTH_LONG);
                            // The snackbar action opens the dialog that explains the port rule.
                            snack.setAction("[Info]", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showPortInfoDialog();
                                }
                            });
                            snack.setActionTextColor(Color.GREEN);
                            snack.show();
                        } else {
                            // If init fails, turnOnConnection leaves connectionState false, so the
                            // views redraw as disconnected and the failure snackbar explains why.
                            turnOnConnection();
                            refreshConnectionViewsState(connectionState);
                        }
                    } else { //turn off connection
                        // Disconnecting always succeeds from the view's side. The state is cleared
                        // and the controls return to their connect look.
                        turnOffConnection();
                        refreshConnectionViewsState(connectionState);
                    }

                }
            });
        }
    }

    private void initRecycleView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_master);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // set custom RecyclerView animator duration
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // New and removed rows animate over 500 ms each.
        animator.setAddDuration(500);
        animator.setRemoveDuration(500);

        // specify an adapter
        mAdapterRecycler = new RecyclerAdapter(this, new RecyclerAdapter.ViewHolder.RefreshOrSendClickListener() {
            @Override
            public void onItemClicked(int refreshOrSend, int value, int position) {
                // Any value other than REFRESH or SEND is ignored.
                if (refreshOrSend == RecyclerAdapter.REFRESH) //if refresh choose
                {
                    refreshValue(position);
                } else if (refreshOrSend == RecyclerAdapter.SEND) //send value choose
                {
                    sendValue(value, position);
                }
            }

        });

        mRecyclerView.setAdapter(mAdapterRecycler);

    }

    @Override
    public boolean onItemClicked(int position) {
        // A short tap opens the register sheet prefilled with this row so it can be edited. The
        // method returns true in every case.
        changeOptions(position);
        return true;

    }

    @Override
    public boolean onItemLongClicked(int position) {
        // A long tap toggles the row's selection, which swaps the add button for the remove button
        // or back.
        toggleSelection(position);
        return true;
    }

    /**
     * Also called from the read and write tasks' background threads, so the Snackbar is made on
     * the main thread.
     */
    private void showSnackBar(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make((CoordinatorLayout) findViewById(R.id.cl_register_list_master),
                        message, Snackbar.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Works like showSnackBar, but the snackbar stays until it is dismissed or replaced. Its
     * action opens a dialog showing moreInfo, the detail text taken from an exception.
     */
    private void showSnackBarWithMoreInfo(final String message, final String moreInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make((CoordinatorLayout) findViewById(R.id.cl_register_list_master),
                        message, Snackbar.LENGTH_INDEFINITE)
                        .setAction("[More Info]", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is built from the tapped view's context, on the main
                                // thread where the click arrives.
                                new MaterialStyledDialog(v.getContext())
                                        .setIcon(R.drawable.ic_warning_24dp)
                                        .withDialogAnimation(true)
                                        .setDescription(moreInfo)
                                        .show();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Writes a value typed into a row to the device. The row's text is updated on the main thread
     * first. An AsyncTask then reads the row's fields, builds a locator for its register type and
     * calls mMaster.setValue.
     */
    private void sendValue(final int value, final int position) {
        if (mMaster != null && mMaster.isInitialized()) {
            // A position equal to Integer.MIN_VALUE is never looked up in the list. It only
            // produces the wrong-value message.
            if (position != Integer.MIN_VALUE) {
                final RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
                final RegisterContent rc = ra.getRegisterList().get(position);
                // The row shows the new value before the write happens and keeps it even if the
                // write is refused or fails. For example, sending 5 to a coil shows 5 and then the
                // '0' or '1' message.
                rc.value = String.valueOf(value);
                ra.notifyItemChanged(position);
                AsyncTask asyncTask = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        // Accept parsed both texts as integers before storing the row, so these
                        // conversions are expected to succeed.
                        int address = Integer.valueOf(rc.address);
                        int slave = Integer.valueOf(rc.slaveId);
                        int dataType = rc.valueType;

                        // Only the four label constants are handled. A row with any other register
                        // type writes nothing and shows no message.
                        if (rc.registerType.equals(COIL)) {
                            BaseLocator<Boolean> loc = BaseLocator.coilStatus(slave, address);
                            try {
                                Boolean attributeValue;
                                // Boolean points accept only the exact text '0' or '1'. Because
                                // the text came from an int, 0 and 1 are the only numbers that get
                                // through.
                                if (rc.value.equals("0")) {
                                    attributeValue = false;
                                } else if (rc.value.equals("1")) {
                                    attributeValue = true;
                                } else {
                                    showSnackBar("Wrong value. Please set '0' or '1'");
                                    return null;
                                }
                                mMaster.setValue(loc, attributeValue);

                            } catch (ModbusTransportException e) {
                                // On either exception the helper shows a persistent error
                                // snackbar, and the task returns without showing 'Send OK!'.
                                showModbusTransportException(e);
                                return null;
                            } catch (ErrorResponseException e) {
                                showErrorResponseException(e);
                                return null;
                            }
                            // Reached only when setValue returned without throwing.
                            showSnackBar("Send OK!");

                        } else if (rc.registerType.equals(INPUT)) {
                            BaseLocator<Boolean> loc = BaseLocator.inputStatus(slave, address);
                            try {
                                Boolean attributeValue;
                                if (rc.value.equals("0")) {
                                    attributeValue = false;
                                } else if (rc.value.equals("1")) {
                                    attributeValue = true;
                                } else {
                                    showSnackBar("Wrong value. Please set '0' or '1'");
                                    return null;
                                }
                                mMaster.setValue(loc, attributeValue);

                            } catch (ModbusTransportException e) {
                                showModbusTransportException(e);
                                return null;
                            } catch (ErrorResponseException e) {
                                showErrorResponseException(e);
                                return null;
                            }
                            showSnackBar("Send OK!");
                        } else if (rc.registerType.equals(HOLDING_REGISTER)) {
                            // Register locators carry dataType, the modbus4j code stored from the
                            // value type spinner. The library uses that code to format the number
                            // it writes.
                            BaseLocator<Number> loc = BaseLocator.holdingRegister(slave, address, dataType);
                            try {
                                // rc.value was set from an int just before the task started, so
                                // this parse is expected to succeed.
                                int attributeValue = Integer.valueOf(rc.value);
                                mMaster.setValue(loc, attributeValue);

                            } catch (ModbusTransportException e) {
                                showModbusTransportException(e);
                                return null;
                            } catch (ErrorResponseException e) {
                                showErrorResponseException(e);
                                return null;
                            }
                            showSnackBar("Send OK!");

                        } else if (rc.registerType.equals(INPUT_REGISTER)) {
                            BaseLocator<Number> loc = BaseLocator.inputRegister(slave, address, dataType);
                            try {
                                int attributeValue = Integer.valueOf(rc.value);
                                mMaster.setValue(loc, attributeValue);

                            } catch (ModbusTransportException e) {
                                showModbusTransportException(e);
                                return null;
                            } catch (ErrorResponseException e) {
                                showErrorResponseException(e);
                                return null;
                            }
                            showSnackBar("Send OK!");
                        }
                        return null;
                    }
                };
                // execute runs doInBackground on a worker thread. The snackbar helpers used inside
                // it post back to the main thread.
                asyncTask.execute();
            } else {
                // Both messages here come from the main thread, before any task is started.
                showSnackBar("Wrong value. Try again with another value.");
            }
        } else {
            showSnackBar("Master not connected.");
        }
    }

    /**
     * Keeps only the text after the exception's class name in toString(). For example,
     * '...ModbusTransportException: timeout' splits into two parts, and part 1, ' timeout', is
     * logged and becomes the More Info text.
     */
    private void showModbusTransportException(ModbusTransportException e) {
        e.printStackTrace();
        String error = e.toString().split("ModbusTransportException:")[1];
        Log.d(TAG, "ModbusTransportException error cause = " + error);
        showSnackBarWithMoreInfo("Send Error!", error);
    }

    /**
     * Same extraction as above, split on the ErrorResponseException class name.
     */
    private void showErrorResponseException(ErrorResponseException e) {
        e.printStackTrace();
        String error = e.toString().split("ErrorResponseException:")[1];
        Log.d(TAG, "ErrorResponseException error cause = " + error);
        showSnackBarWithMoreInfo("Send Error!", error);
    }

    /**
     * Opens the add-register sheet filled with the tapped row. Accept then writes into that row.
     */
    private void changeOptions(int position) {
        RegisterContent rc = mAdapterRecycler.getRegisterList().get(position);
        Spinner typeSpinner = (Spinner) findViewById(R.id.register_type_spinner_master);
        // The type spinner is set by looking up the row's label in its adapter. The spinner's
        // selection listener then shows or hides the read/write switch and the value type controls
        // to match.
        typeSpinner.setSelection(((ArrayAdapter<String>) typeSpinner.getAdapter()).getPosition(rc.registerType));
        ((RadioButton) findViewById(rc.refreshOrSend == RecyclerAdapter.SEND ? R.id.write_switch : R.id.read_switch)).setChecked(true);
        // Finds the spinner index whose code equals the row's valueType. If no code matches, the
        // value type spinner keeps its current selection.
        for (int i = 0; i < DATA_TYPES.length; i++) {
            if (DATA_TYPES[i] == rc.valueType) {
                ((Spinner) findViewById(R.id.register_value_type_spinner_master)).setSelection(i);
            }
        }
        ((EditText) findViewById(R.id.address_register_master)).setText(rc.address);
        ((EditText) findViewById(R.id.editText_slave_id_master)).setText(rc.slaveId);
        // Set before the sheet opens, so that Accept replaces this row and the duplicate-address
        // check ignores this row's own address.
        mEditPosition = position;
        mAddRegFab.showSheet();
    }

    private void initRemoveRegisterFab() {
        final Fab fabRemoveItems = (Fab) findViewById(R.id.fabRemoveItems_master);
        // Stays hidden until a long tap selects at least one row.
        fabRemoveItems.hide();

        fabRemoveItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every selected row in one call, then clears the selection.
                mAdapterRecycler.removeItems(mAdapterRecycler.getSelectedItems());
                mAdapterRecycler.clearSelection();
                // Every remaining row is redrawn so none keeps a selected look.
                for (int i = 0; i < mAdapterRecycler.getItemCount(); i++) {
                    mAdapterRecycler.clearSelection();
                    mAdapterRecycler.notifyItemChanged(i);
                }

                fabRemoveItems.hide();
                // With nothing selected any more, the add button takes the place of the remove
                // button.
                showAddRegFab();
            }
        });

    }

    /**
     * Reads one register from the device into its row. The locator is built on the main thread
     * from the row's fields. The request runs in an AsyncTask, and the result is written into the
     * row on the main thread.
     */
    private void refreshValue(final int position) {
        if (mMaster != null && mMaster.isInitialized()) {
            final RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
            final RegisterContent rc = ra.getRegisterList().get(position);

            int address = Integer.valueOf(rc.address);
            int slave = Integer.valueOf(rc.slaveId);
            int valueType = rc.valueType;

            // Holds a single locator under key 0, the same key used below to read the result back.
            BatchRead<Integer> batch = new BatchRead<>();

            if (rc.registerType.equals(COIL)) {
                batch.addLocator(0, BaseLocator.coilStatus(slave, address));
            } else if (rc.registerType.equals(INPUT)) {
                batch.addLocator(0, BaseLocator.inputStatus(slave, address));
            } else if (rc.registerType.equals(HOLDING_REGISTER)) {
                batch.addLocator(0, BaseLocator.holdingRegister(slave, address, valueType));
            } else if (rc.registerType.equals(INPUT_REGISTER)) {
                batch.addLocator(0, BaseLocator.inputRegister(slave, address, valueType));
            }

            batch.setContiguousRequests(false);
            AsyncTask asyncTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        // Blocks the worker thread until the device replies, or until the master's
                        // 5000 ms timeout set at connect.
                        BatchResults<Integer> results = mMaster.send(batch);
                        final Object object = results.getValue(0);
                        Log.d(TAG, "refreshValue: result from position " + position + " = " + object);
                        // The row belongs to the main thread, so it is updated there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Coil and input reads give a Boolean, stored as '1' or '0', the
                                // same texts sendValue accepts for those types. Register values
                                // are stored with String.valueOf; for example, a float 3.5 becomes
                                // '3.5'.
                                if (Boolean.TRUE.equals(object)) {
                                    rc.value = "1";
                                } else if (Boolean.FALSE.equals(object)) {
                                    rc.value = "0";
                                } else {
                                    rc.value = String.valueOf(object);
                                }
                                ra.notifyItemChanged(position);
                            }
                        });

                    } catch (ModbusTransportException e) {
                        // The helper's snackbar says 'Send Error!', even though this is a read.
                        showModbusTransportException(e);
                        return null;
                    } catch (ErrorResponseException e) {
                        showErrorResponseException(e);
                        return null;
                    }

                    // Shown once the row update has been posted, which may be before that update
                    // has run.
                    showSnackBar("Received OK!");
                    return null;
                }
            };
            asyncTask.execute();
        } else {
            showSnackBar("Master not initialized.");
        }
    }

    private void toggleSelection(int position) {

        final Fab fabRemoveItems = (Fab) findViewById(R.id.fabRemoveItems_master);
        final RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
        ra.toggleSelection(position);
        // Example: selecting a first row gives a count of 1, which hides the add button and shows
        // remove. Deselecting it again gives 0 and swaps them back.
        final int count = ra.getSelectedItemCount();

        if (count == 0) {
            fabRemoveItems.hide();
            showAddRegFab();
        } else {
            hideAddRegFab();
            fabRemoveItems.show();
        }
    }

    public void hideAddRegFab() {
        // Closes the sheet before hiding the button, so an open add sheet does not stay on screen
        // while rows are selected.
        mAddRegFab.hideSheetThenFab();
    }

    public void showAddRegFab() {
        mAddRegFab.showFab();
    }

    private boolean isIpCorrect() {
        AppCompatEditText ipEditText = (AppCompatEditText) findViewById(R.id.edittext_device_ip_master);
        String ip = ipEditText.getText().toString();
        try {
            // Empty text is rejected before any splitting.
            if (ip == null || ip.isEmpty()) {
                return false;
            }
            // Split ip to octets
            String[] octets = ip.split("\\.");

            // Do ip contains exactly 4 octets?
            if (octets.length != 4) {
                // Example: '10.0.0' gives three octets and fails here.
                return false;
            }

            for (String s : octets) {
                // A non-numeric or empty octet, as in '10..0.1', throws NumberFormatException and
                // is caught below. Because every octet must parse as a number, a host name is
                // rejected.
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            }
            // split drops trailing empty strings, so '10.0.0.1.' still yields four octets. This
            // test is what rejects it.
            if (ip.endsWith(".")) {
                return false;
            }
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Called by Accept in add mode. The position given to notifyItemInserted is the last index,
     * item count minus one, taken after addItem.
     */
    public void addRegister(RegisterContent registerContent) {
        RecyclerAdapter ra = (RecyclerAdapter) mRecyclerView.getAdapter();
        ra.addItem(registerContent);
        ra.notifyItemInserted(ra.getItemCount() - 1);
    }

    /**
     * The dialog is final so that the button inside its own custom view can dismiss it.
     */
    private void showPortInfoDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.dialog_content, null);
        Button button = (Button) customView.findViewById(R.id.dialog_content_button);
        final MaterialStyledDialog dialog = new MaterialStyledDialog(MasterActivity.this)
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
     * The parameter shadows the field. Callers pass the field's value right after a connect or
     * disconnect attempt.
     */
    void refreshConnectionViewsState(boolean connectionState) {
        AppCompatButton connectButton = (AppCompatButton) findViewById(R.id.button_connect_master);
        TextView textViewConnectionState = (TextView) findViewById(R.id.textView_connection_state_master);

        if (connectionState) {
            // While connected, the port field cannot take focus, so the port cannot be changed
            // until the user disconnects.
            enableNumberPortEdit(false);

            int colorRed = getResources().getColor(R.color.colorDarkRed);
            // A ColorStateList whose only state set is empty matches every state. The tint is
            // therefore the same in the pressed and normal states.
            ColorStateList colorStateListRed = new ColorStateList(new int[][]{new int[0]}, new int[]{colorRed});
            connectButton.setSupportBackgroundTintList(colorStateListRed);
            connectButton.setText(getText(R.string.disconnect));
            textViewConnectionState.setText(R.string.connected);

            int colorGreen = getResources().getColor(R.color.colorPrimaryDark2);
            ColorStateList colorStateListGreen = new ColorStateList(new int[][]{new int[0]}, new int[]{colorGreen});
            textViewConnectionState.setTextColor(colorStateListGreen);
        } else {
            enableNumberPortEdit(true);

            int colorGreen = getResources().getColor(R.color.colorPrimaryDark2);
            ColorStateList colorStateListGreen = new ColorStateList(new int[][]{new int[0]}, new int[]{colorGreen});
            connectButton.setSupportBackgroundTintList(colorStateListGreen);
            connectButton.setText(getText(R.string.connect));
            textViewConnectionState.setText(R.string.disconnected);

            int colorRed = getResources().getColor(R.color.colorDarkRed);
            ColorStateList colorStateListRed = new ColorStateList(new int[][]{new int[0]}, new int[]{colorRed});
            textViewConnectionState.setTextColor(colorStateListRed);
        }
    }

    void enableNumberPortEdit(boolean enable) {
        EditText editPortText = (EditText) findViewById(R.id.editText_portNumber_master);
        // Only focusability is toggled. Any text already typed stays in the field.
        editPortText.setFocusable(enable);
        editPortText.setFocusableInTouchMode(enable);
    }

    boolean isPortNumberCorrect() {
        boolean ret = false;
        EditText portNumberEditText = (EditText) findViewById(R.id.editText_portNumber_master);
        try {
            // Empty or non-numeric text throws NumberFormatException and counts as invalid.
            // Example: '502' fails because it is below 1024, while '8080' passes.
            if (Integer.valueOf(portNumberEditText.getText().toString()) >= MIN_PORT_VALUE) {
                ret = true;
            }
        } catch (NumberFormatException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Duplicates are matched on the exact address text only. Slave ID and register type are
     * ignored, and "01" and "1" count as different addresses. The row being edited is skipped.
     */
    private boolean checkIfAddressExist(String address) {
        boolean ret = false;
        for (int i = 0; i < mAdapterRecycler.getRegisterList().size(); i++) {
            // Example: editing row 2 while keeping its address '40' finds a match only at i == 2,
            // which is skipped, so the edit is accepted.
            if (i != mEditPosition && mAdapterRecycler.getRegisterList().get(i).address.equals(address)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for the window that holds the tapped view.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Combines the add button, the options sheet and the dim overlay into one MaterialSheetFab,
     * then fills the sheet's spinners and buttons.
     */
    private void initFabWithRegisterDialog() {
        View overlay = findViewById(R.id.dimOverlayDialog_master);
        Fab fab = (Fab) findViewById(R.id.fab_add_register_master);
        View dialogSheet = findViewById(R.id.item_options_master_dialog_sheet);
        int sheetColor = getResources().getColor(R.color.background_card);
        int fabColor = getResources().getColor(R.color.colorAccent);

        mAddRegFab = new MaterialSheetFab<>(fab, dialogSheet, overlay, sheetColor, fabColor);
        mAddRegFab.setEventListener(new MaterialSheetFabEventListener() {
            @Override
            public void onShowSheet() {
                // While the sheet is open the status bar takes the darker colour. On devices
                // before API 21 this has no effect.
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark2));
            }

            @Override
            public void onHideSheet() {
                // Resetting here ends edit mode whenever the sheet hides, so the next open from
                // the add button adds a new row instead of replacing the last edited one.
                mEditPosition = -1;
                setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        });

        initRegisterTypeSpinner();
        initValueTypeSpinner();
        initAddDeclineButtons(mAddRegFab);
    }

    private void initRegisterTypeSpinner() {

        Spinner spinner = (Spinner) findViewById(R.id.register_type_spinner_master);
        List<String> list = new ArrayList<>();
        // This order fixes the positions 0 to 3 that the selection listener tests. changeOptions
        // finds a row's position by its label.
        list.add(COIL);
        list.add(INPUT);
        list.add(HOLDING_REGISTER);
        list.add(INPUT_REGISTER);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final LinearLayout typeValue = (LinearLayout) findViewById(R.id.value_type_linearlayout_master);
                final RadioGroup readWriteSwitch = (RadioGroup) findViewById(R.id.read_write_switch_master);

                // Coil and holding register rows get the read/write switch. Input and input
                // register rows hide it, and Accept stores REFRESH for them.
                if (position == 0 || position == 2) { // if position 'coil' or 'holding register'
                    if (readWriteSwitch.getVisibility() != View.VISIBLE) {
                        readWriteSwitch.setVisibility(View.VISIBLE);
                    }
                    if (position == 2) { // if position 'holding register'
                        if (typeValue.getVisibility() != View.VISIBLE) {
                            typeValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (typeValue.getVisibility() != View.GONE) {
                            typeValue.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (readWriteSwitch.getVisibility() != View.GONE) {
                        readWriteSwitch.setVisibility(View.GONE);
                    }
                    // The value type controls are shown only for the two register types, positions
                    // 2 and 3. Accept reads a value type only while these controls are visible.
                    if (position == 3) { // if position 'input register'
                        if (typeValue.getVisibility() != View.VISIBLE) {
                            typeValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (typeValue.getVisibility() != View.GONE) {
                            typeValue.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    private void initValueTypeSpinner() {

        // Entries must stay in the same order as DATA_TYPES, because Accept stores
        // DATA_TYPES[position] and changeOptions maps a stored code back to its index. Both lists
        // hold 21 entries.
        Spinner spinner = (Spinner) findViewById(R.id.register_value_type_spinner_master);
        List<String> list = new ArrayList<>();
        list.add("TWO_BYTE_INT_UNSIGNED");
        list.add("TWO_BYTE_INT_SIGNED");
        list.add("TWO_BYTE_INT_UNSIGNED_SWAPPED");
        list.add("TWO_BYTE_INT_SIGNED_SWAPPED");
        list.add("FOUR_BYTE_INT_UNSIGNED");
        list.add("FOUR_BYTE_INT_SIGNED");
        list.add("FOUR_BYTE_INT_UNSIGNED_SWAPPED");
        list.add("FOUR_BYTE_INT_SIGNED_SWAPPED");
        list.add("FOUR_BYTE_INT_UNSIGNED_SWAPPED_SWAPPED");
        list.add("FOUR_BYTE_INT_SIGNED_SWAPPED_SWAPPED");
        list.add("FOUR_BYTE_FLOAT");
        list.add("FOUR_BYTE_FLOAT_SWAPPED");
        list.add("EIGHT_BYTE_INT_UNSIGNED");
        list.add("EIGHT_BYTE_INT_SIGNED");
        list.add("EIGHT_BYTE_INT_UNSIGNED_SWAPPED");
        list.add("EIGHT_BYTE_INT_SIGNED_SWAPPED");
        list.add("EIGHT_BYTE_FLOAT");
        list.add("EIGHT_BYTE_FLOAT_SWAPPED");
        list.add("TWO_BYTE_BCD");
        list.add("FOUR_BYTE_BCD");
        list.add("FOUR_BYTE_BCD_SWAPPED");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    private void initAddDeclineButtons(final MaterialSheetFab dialog) {
        Button accept = (Button) findViewById(R.id.choose_register_values_button_dialog_master_accept);
        Button decline = (Button) findViewById(R.id.choose_register_values_button_dialog_master_decline);
        final CoordinatorLayout cl = (CoordinatorLayout) findViewById(R.id.cl_register_list_master);

        if (accept != null) {
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(v);
                    final LinearLayout typeValueLayout = (LinearLayout) findViewById(R.id.value_type_linearlayout_master);
                    final RadioGroup readWriteSwitch = (RadioGroup) findViewById(R.id.read_write_switch_master);
                    final RadioButton writeSwitch = (RadioButton) findViewById(R.id.write_switch);
                    final RadioButton readSwitch = (RadioButton) findViewById(R.id.read_switch);
                    EditText addressEditText = (EditText) findViewById(R.id.address_register_master);
                    // Checks run in this order: duplicate address, address is an integer,
                    // read/write choice, slave ID is an integer. The first failure shows a
                    // snackbar and leaves the sheet open with its fields intact.
                    String addressText = addressEditText.getText().toString();

                    //check for correct register
                    if (checkIfAddressExist(addressText)) {
                        Snackbar.make(cl, "Register with that address already exist!", Snackbar.LENGTH_LONG).show();
                    } else {

                        try {
                            // The address is parsed only to validate it. The row keeps the text
                            // exactly as typed, so '007' is stored as '007'.
                            Integer.valueOf(addressText);
                        } catch (NumberFormatException e) {
                            Snackbar.make(cl, "Wrong address. Please set integer type value", Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        //get register type
                        Spinner spinner = (Spinner) findViewById(R.id.register_type_spinner_master);
                        RegisterContent registerContent = new RegisterContent();
                        // The selected label becomes the row's type. sendValue and refreshValue
                        // later compare it with the four label constants.
                        registerContent.registerType = (String) spinner.getSelectedItem();

                        //get register address
                        registerContent.address = addressText;

                        //get send or refresh mode
                        if (readWriteSwitch.getVisibility() == View.VISIBLE) { //if send or read switch visible
                            // The switch is read only while it is visible, which the type spinner
                            // listener allows only for coil and holding register rows.
                            if (writeSwitch.isChecked()) {
                                registerContent.refreshOrSend = RecyclerAdapter.SEND;
                            } else if (readSwitch.isChecked()) {
                                registerContent.refreshOrSend = RecyclerAdapter.REFRESH;
                            } else {
                                //should not get here
                                Log.d(TAG, "onClick: choose send or refresh error");
                                return;
                            }
                        } else {
                            // Rows of the other two types are always refresh rows.
                            registerContent.refreshOrSend = RecyclerAdapter.REFRESH;
                        }

                        //get value type if correct
                        if (typeValueLayout.getVisibility() == View.VISIBLE) { //if selected Holding register or Input register

                            Spinner dataTypeSpinner = (Spinner) findViewById(R.id.register_value_type_spinner_master);
                            int dataTypePosition = dataTypeSpinner.getSelectedItemPosition();
                            // Other register types keep whatever valueType a new RegisterContent
                            // starts with.
                            registerContent.valueType = DATA_TYPES[dataTypePosition];
                        }

                        //get slave id if correct
                        AppCompatEditText slaveIdEditText = (AppCompatEditText) findViewById(R.id.editText_slave_id_master);
                        try {
                            // Parsed only to validate it. For example '12' passes, while an empty
                            // field or '1a' fails.
                            Integer.valueOf(slaveIdEditText.getText().toString());
                        } catch (NumberFormatException e) {
                            Snackbar.make(cl, "Wrong slave ID. Set unsigned integer type value", Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        registerContent.slaveId = slaveIdEditText.getText().toString();
                        // In edit mode the row is replaced in place and redrawn; otherwise the new
                        // row is appended to the list.
                        if (mEditPosition >= 0) {
                            mAdapterRecycler.getRegisterList().set(mEditPosition, registerContent);
                            mAdapterRecycler.notifyItemChanged(mEditPosition);
                        } else {
                            addRegister(registerContent);
                        }

                        // The sheet closes only after a register was added or edited. Every rejection
                        // returns earlier and leaves it open for correction.
                        dialog.hideSheet();
                        hideKeyboard(v);
                    }
                }
            });
        }

        if (decline != null) {
            decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decline clears only the address field. The other fields keep their values
                    // for the next time the sheet opens.
                    EditText editText = ((EditText) findViewById(R.id.address_register_master));
                    if (editText.getText().length() > 0) {
                        editText.getText().clear();
                    }
                    dialog.hideSheet();
                    hideKeyboard(v);
                }
            });
        }
    }

    /**
     * Runs only after both the IP and the port passed validation, so the port parse below
     * succeeds.
     */
    private void turnOnConnection() {
        AppCompatEditText ipEditText = (AppCompatEditText) findViewById(R.id.edittext_device_ip_master);
        EditText portNumberEditText = (EditText) findViewById(R.id.editText_portNumber_master);
        int port = Integer.valueOf(portNumberEditText.getText().toString());

        IpParameters ipParameters = new IpParameters();
        ipParameters.setHost(ipEditText.getText().toString());
        ipParameters.setPort(port);

        // A fresh master is built on each connect, and every request it sends uses a 5000 ms
        // timeout.
        mMaster = new TcpMaster(ipParameters, false);
        mMaster.setTimeout(5000);
        try {
            mMaster.init();
        } catch (ModbusInitException e) {
            e.printStackTrace();
            connectionState = false;
            // The More Info dialog shows the cause of the init failure, and connectionState stays
            // false.
            showSnackBarWithMoreInfo("Initialization failed!", e.getCause().toString());
            return;
        }
        connectionState = true;
    }

    private void turnOffConnection() {
        if (mMaster != null) {
            // mMaster is not cleared here. A later connect replaces it with a new master.
            mMaster.destroy();
        }
        connectionState = false;
    }

    private void setStatusBarColor(int color) {
        // Status bar colour can only be set from API 21 on. Older devices keep their default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(color);
        }
    }
}
