/*
 * Drives Robolectric activities as a user would and reads back what their views show. Most actions
 * end by advancing the main looper's clock, so delayed posts have run before the test checks
 * anything. The await helpers instead poll a condition for work done by other threads or by a
 * socket server, sleeping in real time and idling the looper between checks.
 */
package com.lanvodor.modbustestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/** What a user does on a screen, and what the screen then shows. */
public final class Ui {
    private Ui() {
    }

    /**
     * Runs every main-looper task that falls due within the next 700 ms of looper time, so a post
     * delayed by up to 700 ms has taken effect when this returns.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    public static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The newest Snackbar's message, or null when none shows. */
    public static String snackbar(Activity activity) {
        TextView last = lastWithId(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return last == null ? null : last.getText().toString();
    }

    /** Checks the newest Snackbar's message, then lets a timed one run out. */
    public static void assertSnackbar(Activity activity, String expected) {
        assertEquals(expected, snackbar(activity));
        // Four seconds is longer than a LENGTH_LONG Snackbar's 2750 ms, so a timed Snackbar has
        // been dismissed and a later check cannot read its stale text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    public static void clickSnackbarAction(Activity activity) {
        lastWithId(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_action).performClick();
        idle();
    }

    /**
     * Walks the tree depth first in child order and keeps the last match, so a view added later,
     * such as a newer Snackbar's text, wins over an earlier one with the same id. No match gives
     * null.
     */
    private static TextView lastWithId(View view, int id) {
        TextView found = view.getId() == id ? (TextView) view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView child = lastWithId(((ViewGroup) view).getChildAt(i), id);
                found = child == null ? found : child;
            }
        }
        return found;
    }

    public static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
        // is scrolled to the row and the looper idled for the layout pass before the lookup.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main looper until the condition holds, for work that other threads do. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The 15 second deadline is wall-clock time. Each pass sleeps 20 ms so other threads can
        // work, then runs 50 ms of looper time for whatever they posted to the main thread.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void awaitSnackbar(final Activity activity, final String message) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(snackbar(activity));
            }
        });
    }

    public static void awaitListening(final String port) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A port string that is not a number throws NumberFormatException, which is caught
                // as false, so the wait runs out its 15 seconds and fails.
                try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    /** Set once the adapter is told of a changed row on a thread other than the main one. */
    public static AtomicBoolean changesOffMainThread(RecyclerView.Adapter<?> adapter) {
        final AtomicBoolean off = new AtomicBoolean();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                // A thread with no looper gets null from myLooper, which also differs from the
                // main looper, so such a thread counts as off the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    off.set(true);
                }
            }
        });
        return off;
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the system pick an unused port, and closing the socket on return
        // leaves that port free for the code under test to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
