/*
 * Runs a slave screen listening on a local port and a master screen connected to it over
 * 127.0.0.1. The tests drive the master's rows and compare the results with the registers set on
 * the slave. setUp adds three slave tabs and five registers to the tab it shows. tearDown stops
 * listening if it is still on, so each test starts with the port released.
 */
package com.lanvodor.modbustestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvodor.modbustestapp.master.MasterActivity;
import com.lanvodor.modbustestapp.slave.SlaveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/** The app's master screen against the app's own slave screen, over loopback. */
@RunWith(RobolectricTestRunner.class)
public class ModbusLoopbackTest {
    private SlaveActivity slave;
    private MasterActivity master;
    private RecyclerView masterList;
    /**
     * Picked in setUp and used by both the slave and the master, including after a stop and
     * restart of listening.
     */
    private String port;

    @Before
    public void setUp() throws Exception {
        slave = Robolectric.buildActivity(SlaveActivity.class).setup().get();
        Ui.idle();
        // Adds tabs 1 to 3. The registers below go to the tab then shown, which the master reads
        // as slave ID 1.
        for (int i = 1; i <= 3; i++) {
            SlaveActivityTest.addSlave(slave, String.valueOf(i));
        }
        // In spinner order: a coil of 1 at address 1, an input of 1 at 2, holding registers of 1
        // and 1234 at 4 and 5, and an input register of -3 at 7.
        SlaveActivityTest.addRegister(slave, 0, "1", "1");
        SlaveActivityTest.addRegister(slave, 1, "2", "1");
        SlaveActivityTest.addRegister(slave, 2, "4", "1");
        SlaveActivityTest.addRegister(slave, 2, "5", "1234");
        SlaveActivityTest.addRegister(slave, 3, "7", "-3");
        port = String.valueOf(Ui.freePort());
        listen();

        master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        masterList = (RecyclerView) master.findViewById(R.id.recycler_view_master);
        Ui.idle();
        MasterActivityTest.connect(master, "127.0.0.1", port);
    }

    @After
    public void tearDown() {
        // Stops only while the button still offers to stop, since pressing it otherwise would
        // start listening instead.
        if (slave.getString(R.string.stop_listening).equals(Ui.text(slave.getWindow().getDecorView(), R.id.listening_slave_button))) {
            Ui.click(slave, R.id.listening_slave_button);
        }
    }

    private void listen() throws Exception {
        SlaveActivityTest.listen(slave, port);
        // Must run before the master connects. With nothing listening, connecting fails, as
        // MasterActivityTest shows.
        Ui.awaitListening(port);
    }

    private String read(final int row) throws Exception {
        // The row's refresh button performs the read for a read row. The value text is taken only
        // after the OK snackbar.
        Ui.click(Ui.row(masterList, row), R.id.refresh_value_item_master);
        Ui.awaitSnackbar(master, "Received OK!");
        Ui.assertSnackbar(master, "Received OK!");
        return Ui.text(Ui.row(masterList, row), R.id.textView_reg_master_value);
    }

    /**
     * The same refresh button sends when the row is in write mode. expectedMessage covers both a
     * successful send and a refused value.
     */
    private void send(int row, String text, String expectedMessage) throws Exception {
        ((EditText) Ui.row(masterList, row).findViewById(R.id.editText_send_value_master)).setText(text);
        Ui.click(Ui.row(masterList, row), R.id.refresh_value_item_master);
        Ui.awaitSnackbar(master, expectedMessage);
        Ui.assertSnackbar(master, expectedMessage);
    }

    @Test
    public void masterReadsEveryRegisterTypeWhileSlaveRowsAreLocked() throws Exception {
        View root = master.getWindow().getDecorView();
        assertEquals(master.getString(R.string.connected), Ui.text(root, R.id.textView_connection_state_master));
        assertEquals(master.getString(R.string.disconnect), Ui.text(root, R.id.button_connect_master));
        // The port field is not focusable while the master is connected.
        assertFalse(master.findViewById(R.id.editText_portNumber_master).isFocusable());

        // While the slave is listening, tapping one of its rows must not open the edit sheet.
        Ui.row(SlaveActivityTest.shownList(slave), 0).performClick();
        Ui.idle();
        assertFalse(slave.findViewById(R.id.item_options_slave_dialog_sheet).isShown());

        MasterActivityTest.addRegister(master, 0, false, "1", "1");
        MasterActivityTest.addRegister(master, 1, false, "2", "1");
        // Value type position 1 applies to the next holding register and input register added. It
        // reads address 5 as 1234 and address 7 as -3.
        Ui.select(master, R.id.register_value_type_spinner_master, 1);
        MasterActivityTest.addRegister(master, 2, false, "5", "1");
        MasterActivityTest.addRegister(master, 3, false, "7", "1");
        // Value type position 5 makes the row at address 4 combine addresses 4 and 5, high word
        // first: 1 × 65536 + 1234 = 66770.
        Ui.select(master, R.id.register_value_type_spinner_master, 5);
        MasterActivityTest.addRegister(master, 2, false, "4", "1");
        // The flag must still be false after every read, meaning no adapter change came from
        // another thread.
        AtomicBoolean offMainThread = Ui.changesOffMainThread(masterList.getAdapter());
        String[] expected = {"1", "1", "1234", "-3", String.valueOf(65536 + 1234)};
        for (int row = 0; row < expected.length; row++) {
            assertEquals(expected[row], read(row));
        }
        assertFalse(offMainThread.get());
        // The slave has no register at address 3, so the read fails. The details dialog must carry
        // the Modbus exception text Illegal Data Address.
        MasterActivityTest.addRegister(master, 0, false, "3", "1");
        Ui.click(Ui.row(masterList, expected.length), R.id.refresh_value_item_master);
        Ui.awaitSnackbar(master, "Send Error!");
        Ui.clickSnackbarAction(master);
        TextView moreInfo = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(moreInfo.getText().toString().contains("Illegal Data Address"));
    }

    @Test
    public void masterWritesShowInTheSlaveRows() throws Exception {
        // Row 0 writes the coil at address 1. Row 1 writes the holding register at address 5 with
        // value type 1.
        MasterActivityTest.addRegister(master, 0, true, "1", "1");
        Ui.select(master, R.id.register_value_type_spinner_master, 1);
        MasterActivityTest.addRegister(master, 2, true, "5", "1");
        AtomicBoolean offMainThread = Ui.changesOffMainThread(SlaveActivityTest.shownList(slave).getAdapter());
        send(1, "77", "Send OK!");
        send(0, "0", "Send OK!");
        // Rows on the slave's shown tab follow setUp's order, so row 0 is the coil at address 1
        // and row 3 the holding register at address 5.
        assertEquals("0", SlaveActivityTest.value(slave, 0));
        assertEquals("77", SlaveActivityTest.value(slave, 3));
        assertFalse(offMainThread.get());
        // Refused values never reach the slave; the master answers with these messages.
        send(0, "2", "Wrong value. Please set '0' or '1'");
        send(1, "abc", "Wrong value. Try again with another value.");
    }

    @Test
    public void stopFreesThePortAndEachTabServesItsUnitIdAndTakesWritesOffScreen() throws Exception {
        // Disconnecting must make the port field editable again.
        Ui.click(master, R.id.button_connect_master);
        assertEquals(master.getString(R.string.disconnected), Ui.text(master.getWindow().getDecorView(), R.id.textView_connection_state_master));
        assertTrue(master.findViewById(R.id.editText_portNumber_master).isFocusable());

        // After stopping, listening again on the same port succeeds only if the stop released it.
        // The register added to the third tab, address 9 with value 42, is then read by the master
        // as slave ID 3.
        Ui.click(slave, R.id.listening_slave_button);
        SlaveActivityTest.showTab(slave, 2);
        SlaveActivityTest.addRegister(slave, 2, "9", "42");
        listen();
        Ui.click(master, R.id.button_connect_master);
        MasterActivityTest.addRegister(master, 2, false, "9", "3");
        assertEquals("42", read(0));

        // The coil write goes to slave 1 while the third tab is shown. Showing tab 0 afterwards
        // must reveal the written 0.
        MasterActivityTest.addRegister(master, 0, true, "1", "1");
        send(1, "0", "Send OK!");
        SlaveActivityTest.showTab(slave, 0);
        assertEquals("0", SlaveActivityTest.value(slave, 0));
    }
}
