/*
 * Robolectric tests for the slave screen. They cover adding and removing slave tabs, checking,
 * editing and removing registers, the port and register conditions for listening, back handling
 * with an open sheet, and registers surviving a page rebuild. addRegister, shownList and value act
 * on whatever tab the pager currently shows. The static helpers are reused by ModbusLoopbackTest.
 */
package com.lanvodor.modbustestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.lanvodor.modbustestapp.slave.SlaveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SlaveActivityTest {
    /**
     * Kept so a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<SlaveActivity> controller;
    private SlaveActivity slave;

    static void addSlave(SlaveActivity slave, String number) {
        // The typed number becomes the tab title "Slave N". Empty, non-numeric and duplicate
        // numbers are refused with snackbars.
        Ui.click(slave, R.id.fab_sheet_add_slave);
        Ui.type(slave, R.id.editText_dialog_add_slave, number);
        Ui.click(slave, R.id.dialog_add_slave_accept);
    }

    /** Adds a register to the shown tab: type is the spinner position (Coil, Input, Holding, Input Register). */
    static void addRegister(SlaveActivity slave, int type, String address, String value) {
        Ui.click(slave, R.id.fab_sheet_add_register);
        Ui.select(slave, R.id.choose_type_item_spinner_dialog_slave, type);
        Ui.type(slave, R.id.address_item_edittext_dialog_slave, address);
        Ui.type(slave, R.id.value_item_edittext_dialog_slave, value);
        Ui.click(slave, R.id.choose_register_values_button_dialog_slave_accept);
    }

    static void showTab(SlaveActivity slave, int position) {
        ((ViewPager) slave.findViewById(R.id.viewpager_slave)).setCurrentItem(position, false);
        Ui.idle();
    }

    /** The register list of the shown tab. */
    static RecyclerView shownList(SlaveActivity slave) {
        ViewPager pager = (ViewPager) slave.findViewById(R.id.viewpager_slave);
        SlaveActivity.DummyFragment fragment = (SlaveActivity.DummyFragment)
                ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        // getView is null until the fragment's view has been created, so the tab must be shown
        // before this is called.
        return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view_slave);
    }

    static String value(SlaveActivity slave, int row) {
        return Ui.text(Ui.row(shownList(slave), row), R.id.textView_reg_slave_value);
    }

    /**
     * The same button starts and stops listening; tearDown in ModbusLoopbackTest presses it again
     * to stop.
     */
    static void listen(SlaveActivity slave, String port) {
        Ui.type(slave, R.id.editText_portNumber_slave, port);
        Ui.click(slave, R.id.listening_slave_button);
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(SlaveActivity.class).setup();
        slave = controller.get();
        Ui.idle();
    }

    @Test
    public void tabsAreAddedAndRemovedKeepingTheirOwnRegisters() {
        // With no tab yet, both removing a slave and adding a register must be refused with the
        // same warning.
        Ui.click(slave, R.id.fab_sheet_remove_slave);
        Ui.assertSnackbar(slave, slave.getString(R.string.no_slave_added_warn));
        Ui.click(slave, R.id.fab_sheet_add_register);
        Ui.assertSnackbar(slave, slave.getString(R.string.no_slave_added_warn));
        addSlave(slave, "");
        Ui.assertSnackbar(slave, slave.getString(R.string.add_slave_empty_field));
        addSlave(slave, "a");
        Ui.assertSnackbar(slave, slave.getString(R.string.add_slave_wrong_char));
        // Tab i gets one holding register at address "1" + i with value i, so the tabs hold 11 =
        // 1, 12 = 2 and 13 = 3.
        for (int i = 1; i <= 3; i++) {
            addSlave(slave, String.valueOf(i));
            showTab(slave, i - 1);
            addRegister(slave, 2, "1" + i, String.valueOf(i));
        }
        addSlave(slave, "2");
        Ui.assertSnackbar(slave, slave.getString(R.string.add_slave_exist));

        // Removes spinner position 1, Slave 2. The remaining tabs must keep their own values 1 and
        // 3 rather than shifting into each other's place.
        Ui.click(slave, R.id.fab_sheet_remove_slave);
        Ui.select(slave, R.id.spinner_dialog_remove_slave, 1);
        Ui.click(slave, R.id.button_dialog_remove_slave_accept);
        TabLayout tabs = (TabLayout) slave.findViewById(R.id.tabLayout_slave);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Slave 1", tabs.getTabAt(0).getText());
        assertEquals("Slave 3", tabs.getTabAt(1).getText());
        showTab(slave, 0);
        assertEquals("1", value(slave, 0));
        showTab(slave, 1);
        assertEquals("3", value(slave, 0));
        assertEquals(1, shownList(slave).getAdapter().getItemCount());
    }

    @Test
    public void registersAreCheckedEditedAndRemoved() {
        addSlave(slave, "1");
        // Coils accept only 0 or 1. A holding register takes a short, so 40000, above 32767, is
        // refused.
        addRegister(slave, 0, "1", "2");
        Ui.assertSnackbar(slave, "Wrong value. Please set '0' or '1'");
        addRegister(slave, 2, "5", "40000");
        Ui.assertSnackbar(slave, "Wrong value. Please set short type value");
        addRegister(slave, 2, "x", "1");
        Ui.assertSnackbar(slave, "Wrong address. Please set integer type value");
        addRegister(slave, 0, "1", "1");
        addRegister(slave, 2, "5", "1234");
        // Address 5 already holds a holding register, so an input at 5 is refused even though the
        // type differs.
        addRegister(slave, 1, "5", "0");
        Ui.assertSnackbar(slave, "Register with that address already exist!");
        RecyclerView list = shownList(slave);
        assertEquals(2, list.getAdapter().getItemCount());

        // Tapping a row opens the sheet with its value. Accepting replaces the value in that same
        // row.
        Ui.row(list, 1).performClick();
        Ui.idle();
        assertEquals("1234", Ui.text(slave.getWindow().getDecorView(), R.id.value_item_edittext_dialog_slave));
        Ui.type(slave, R.id.value_item_edittext_dialog_slave, "99");
        Ui.click(slave, R.id.choose_register_values_button_dialog_slave_accept);
        assertEquals("99", value(slave, 1));
        Ui.row(list, 1).performClick();
        Ui.idle();
        // Switching the type to coil while keeping 99 must fail the coil value check. Declining
        // then leaves the row as a holding register holding 99.
        Ui.select(slave, R.id.choose_type_item_spinner_dialog_slave, 0);
        Ui.click(slave, R.id.choose_register_values_button_dialog_slave_accept);
        Ui.assertSnackbar(slave, "Wrong value. Please set '0' or '1'");
        Ui.click(slave, R.id.choose_register_values_button_dialog_slave_decline);

        // A long click selects the coil row. Removing it leaves only the holding register at
        // address 5.
        Ui.row(list, 0).performLongClick();
        Ui.idle();
        Ui.click(slave, R.id.fabRemoveItems);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("5", Ui.text(Ui.row(list, 0), R.id.textView_address_slave_value));
        assertEquals("Holding Register", Ui.text(Ui.row(list, 0), R.id.textView_itemType_slave));
        assertEquals("99", value(slave, 0));
    }

    @Test
    public void listeningNeedsAFreePortAndARegister() throws Exception {
        assertEquals("0.0.0.0", Ui.text(slave.getWindow().getDecorView(), R.id.device_ip_slave));
        // Checks run in order: port 80 is refused, then a valid port with no tab, then a tab with
        // no register; the last two give the same warning.
        listen(slave, "80");
        Ui.assertSnackbar(slave, slave.getString(R.string.wrong_port_str));
        listen(slave, String.valueOf(Ui.freePort()));
        Ui.assertSnackbar(slave, slave.getString(R.string.no_register_added_warn));
        addSlave(slave, "1");
        listen(slave, String.valueOf(Ui.freePort()));
        Ui.assertSnackbar(slave, slave.getString(R.string.no_register_added_warn));

        addRegister(slave, 0, "1", "1");
        // 70000 is beyond the 65535 port limit. These two results are awaited rather than checked
        // at once.
        listen(slave, "70000");
        Ui.awaitSnackbar(slave, slave.getString(R.string.wrong_port_str));
        // Port 0 makes the system pick a free port. It stays bound for the whole block, so the
        // slave finds it taken.
        try (ServerSocket taken = new ServerSocket(0)) {
            listen(slave, String.valueOf(taken.getLocalPort()));
            Ui.awaitSnackbar(slave, "Listening failed!");
        }
        // After the failures, the button offers to start again and the port field stays editable.
        assertEquals(slave.getString(R.string.start_listening), Ui.text(slave.getWindow().getDecorView(), R.id.listening_slave_button));
        assertTrue(slave.findViewById(R.id.editText_portNumber_slave).isFocusable());

        String port = String.valueOf(Ui.freePort());
        listen(slave, port);
        Ui.awaitListening(port);
        // Destroying the activity must release the port. Otherwise binding a new ServerSocket to
        // it throws.
        controller.pause().stop().destroy();
        new ServerSocket(Integer.parseInt(port)).close();
    }

    @Test
    public void backClosesTheOpenSheetFirst() {
        // The first back press closes the add-slave sheet and keeps the activity. The second one
        // finishes it.
        Ui.click(slave, R.id.fab_sheet_add_slave);
        slave.onBackPressed();
        Ui.idle();
        assertFalse(slave.findViewById(R.id.add_slave_dialog_sheet).isShown());
        assertFalse(slave.isFinishing());
        slave.onBackPressed();
        assertTrue(slave.isFinishing());
    }

    @Test
    public void registersSurviveTheirPageBeingRebuilt() {
        for (int i = 1; i <= 3; i++) {
            addSlave(slave, String.valueOf(i));
        }
        addRegister(slave, 2, "5", "1234");
        // With ViewPager's default offscreen limit of one page, moving to tab 2 destroys page 0
        // and returning rebuilds it with a new list. The value 1234 must come back through the
        // saved state.
        RecyclerView before = shownList(slave);
        showTab(slave, 2);
        showTab(slave, 0);
        assertNotSame(before, shownList(slave));
        assertEquals("1234", value(slave, 0));
    }
}
