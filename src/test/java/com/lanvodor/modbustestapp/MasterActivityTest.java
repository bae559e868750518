/*
 * Robolectric tests for the master screen with no slave running. They cover address and port
 * checks on connect, the add-register sheet's field checks and duplicate rejection, and removal of
 * long-clicked rows. They also cover editing a row by tapping it and the messages that reads and
 * writes give without a connection. The static helpers connect and addRegister are reused by
 * ModbusLoopbackTest.
 */
package com.lanvodor.modbustestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lanvodor.modbustestapp.master.MasterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {
    /**
     * A fresh activity is built in setUp for each test. list is its register RecyclerView.
     */
    private MasterActivity master;
    private RecyclerView list;

    /**
     * Fills in the IP and port and presses connect. Checking the outcome is left to the caller.
     */
    static void connect(MasterActivity master, String ip, String port) {
        Ui.type(master, R.id.edittext_device_ip_master, ip);
        Ui.type(master, R.id.editText_portNumber_master, port);
        Ui.click(master, R.id.button_connect_master);
    }

    /** Opens the add-register sheet unless it shows, fills it and accepts it; write picks the write switch. */
    static void addRegister(MasterActivity master, int type, boolean write, String address, String slaveId) {
        // The FAB is clicked only when the sheet is hidden. After a rejected entry the sheet is
        // still open, so the next call fills it again in place.
        if (!master.findViewById(R.id.item_options_master_dialog_sheet).isShown()) {
            Ui.click(master, R.id.fab_add_register_master);
        }
        // type is the spinner position. The visibility table in
        // addChecksFieldsAndRemoveDeletesSelectedRows shows which extra fields each position
        // brings up.
        Ui.select(master, R.id.register_type_spinner_master, type);
        ((RadioButton) master.findViewById(write ? R.id.write_switch : R.id.read_switch)).setChecked(true);
        Ui.type(master, R.id.address_register_master, address);
        Ui.type(master, R.id.editText_slave_id_master, slaveId);
        Ui.click(master, R.id.choose_register_values_button_dialog_master_accept);
    }

    @Before
    public void setUp() {
        master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        list = (RecyclerView) master.findViewById(R.id.recycler_view_master);
        Ui.idle();
    }

    @Test
    public void connectRefusesWrongAddressOrPortAndReportsFailedInit() throws Exception {
        // Four malformed addresses: three parts, a part above 255, an empty part and a trailing
        // dot. Each must be refused with the same message.
        for (String ip : new String[]{"1.2.3", "300.1.1.1", "1..2.3", "1.2.3.4."}) {
            connect(master, ip, "1502");
            Ui.assertSnackbar(master, "Wrong IP address.");
        }
        // Port 80 and an empty port must both be refused with the wrong-port text from resources.
        for (String port : new String[]{"80", ""}) {
            connect(master, "127.0.0.1", port);
            assertEquals(master.getString(R.string.wrong_port_str), Ui.snackbar(master));
        }
        // The snackbar's action opens an info dialog, and the dialog's content button must close
        // it.
        Ui.clickSnackbarAction(master);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.findViewById(R.id.dialog_content_button).performClick();
        assertFalse(info.isShowing());

        // Nothing is set up to answer on this port, so initialization must fail. The screen must
        // then stay disconnected with the connect label back on the button.
        connect(master, "127.0.0.1", String.valueOf(Ui.freePort()));
        assertEquals("Initialization failed!", Ui.snackbar(master));
        assertEquals(master.getString(R.string.disconnected), Ui.text(master.getWindow().getDecorView(), R.id.textView_connection_state_master));
        assertEquals(master.getString(R.string.connect), Ui.text(master.getWindow().getDecorView(), R.id.button_connect_master));
        Ui.clickSnackbarAction(master);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addChecksFieldsAndRemoveDeletesSelectedRows() {
        View readWrite = master.findViewById(R.id.read_write_switch_master);
        View valueType = master.findViewById(R.id.value_type_linearlayout_master);
        // Each row of shown is a register type, 0 to 3 in spinner order. Its columns are the
        // visibility of the read/write switch and of the value type row. Types 0 and 2 show the
        // switch, and types 2 and 3 show the value type row.
        int[][] shown = {{View.VISIBLE, View.GONE}, {View.GONE, View.GONE}, {View.VISIBLE, View.VISIBLE}, {View.GONE, View.VISIBLE}};
        for (int type = 0; type < shown.length; type++) {
            Ui.select(master, R.id.register_type_spinner_master, type);
            assertEquals(shown[type][0], readWrite.getVisibility());
            assertEquals(shown[type][1], valueType.getVisibility());
        }
        Ui.click(master, R.id.fab_add_register_master);
        assertTrue(master.findViewById(R.id.item_options_master_dialog_sheet).isShown());
        // Back must close the open sheet and must not finish the activity.
        master.onBackPressed();
        Ui.idle();
        assertFalse(master.findViewById(R.id.item_options_master_dialog_sheet).isShown());
        assertFalse(master.isFinishing());
        // Five read rows of type 0 at slave 1, with addresses 1 to 5.
        for (String address : new String[]{"1", "2", "3", "4", "5"}) {
            addRegister(master, 0, false, address, "1");
        }
        // Address 3 is refused even though the type differs from the existing row, so within this
        // test the duplicate check is on address alone.
        addRegister(master, 2, false, "3", "1");
        Ui.assertSnackbar(master, "Register with that address already exist!");
        addRegister(master, 2, false, "x", "1");
        Ui.assertSnackbar(master, "Wrong address. Please set integer type value");
        addRegister(master, 2, false, "9", "");
        Ui.assertSnackbar(master, "Wrong slave ID. Set unsigned integer type value");
        // Declining must clear the typed address and add nothing, so the count stays at the five
        // accepted rows.
        Ui.type(master, R.id.address_register_master, "9");
        Ui.click(master, R.id.choose_register_values_button_dialog_master_decline);
        assertEquals("", Ui.text(master.getWindow().getDecorView(), R.id.address_register_master));
        assertEquals(5, list.getAdapter().getItemCount());

        // Rows 0, 2 and 3 hold addresses 1, 3 and 4. Removing them leaves addresses 2 and 5, in
        // that order.
        for (int position : new int[]{0, 2, 3}) {
            Ui.row(list, position).performLongClick();
        }
        Ui.idle();
        Ui.click(master, R.id.fabRemoveItems_master);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("2", Ui.text(Ui.row(list, 0), R.id.textView_address_master_value));
        assertEquals("5", Ui.text(Ui.row(list, 1), R.id.textView_address_master_value));
    }

    @Test
    public void tapOnRowEditsThatRegister() {
        // A tap opens the sheet prefilled with the row's address. Accepting then edits that row
        // rather than adding a new one.
        addRegister(master, 2, false, "5", "1");
        Ui.row(list, 0).performClick();
        Ui.idle();
        assertEquals("5", Ui.text(master.getWindow().getDecorView(), R.id.address_register_master));
        Ui.type(master, R.id.address_register_master, "6");
        ((RadioButton) master.findViewById(R.id.write_switch)).setChecked(true);
        Ui.click(master, R.id.choose_register_values_button_dialog_master_accept);
        assertEquals("6", Ui.text(Ui.row(list, 0), R.id.textView_address_master_value));
        // Switching the edited row to write makes its send field appear.
        assertTrue(Ui.row(list, 0).findViewById(R.id.editText_send_value_master).isShown());

        Ui.row(list, 0).performClick();
        Ui.idle();
        // A rejected edit followed by decline must leave the row's address at 6.
        Ui.type(master, R.id.address_register_master, "x");
        Ui.click(master, R.id.choose_register_values_button_dialog_master_accept);
        Ui.assertSnackbar(master, "Wrong address. Please set integer type value");
        Ui.click(master, R.id.choose_register_values_button_dialog_master_decline);
        assertEquals("6", Ui.text(Ui.row(list, 0), R.id.textView_address_master_value));

        // A later add gives a second row, so the declined edit left the sheet back in add mode.
        addRegister(master, 0, false, "7", "1");
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void readAndWriteNeedAConnection() {
        // Row 0 reads and row 1 writes. Unconnected, the read reports an uninitialized master and
        // the write with a value reports no connection.
        addRegister(master, 2, false, "5", "1");
        addRegister(master, 2, true, "6", "1");
        Ui.click(Ui.row(list, 0), R.id.refresh_value_item_master);
        Ui.assertSnackbar(master, "Master not initialized.");
        ((EditText) Ui.row(list, 1).findViewById(R.id.editText_send_value_master)).setText("12");
        Ui.click(Ui.row(list, 1), R.id.refresh_value_item_master);
        Ui.assertSnackbar(master, "Master not connected.");
    }
}
