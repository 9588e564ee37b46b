/*
 * Robolectric tests launch MainActivity through the package's launch intent, with the shadow of
 * the default Bluetooth adapter switched on or off. They then drive it with drawer picks, spinner
 * choices and clicks on views found by their text. Sent commands are checked by draining the
 * shadow RFCOMM socket's output sink as hex, so each frames call returns only the bytes written
 * since the last one. Connecting runs off the main thread, so start and the reconnect test wait
 * for a given number of toasts, and the toast count carries over within a test.
 */
package com.garvivik.garvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/** Each job through MainActivity as the launcher starts it; the frames are read from the RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /** A controller that refuses the connection. */
    @Implements(BluetoothSocket.class)
    public static class RefusingSocket extends ShadowBluetoothSocket
    {
        /**
         * Static so the test can read it without a handle on the shadow instance that Robolectric
         * creates for the socket.
         */
        static boolean onUiThread;

        @Implementation
        @Override
        protected void connect() throws IOException {
            // Recorded before the throw, so the value names the thread that tried to connect even
            // though the attempt fails.
            onUiThread = Looper.myLooper() == Looper.getMainLooper();
            throw new IOException("refused");
        }
    }

    /**
     * Resolves the activity class from the launcher intent, so the manifest's launcher entry is
     * exercised too; asSubclass throws if that class is not a MainActivity.
     */
    private static MainActivity start(boolean bluetoothOn) throws Exception {
        // Set before setup(), because the start-up tests expect either an enable request or a
        // connection, depending on this state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        MainActivity started = Robolectric.buildActivity(activity.asSubclass(MainActivity.class), launch).setup().get();
        // With Bluetooth on, the first toast reports the outcome of the connection attempt, and
        // waiting for it lets the caller read bluetoothSocket afterwards.
        if (bluetoothOn) awaitToast(1);
        return started;
    }

    /** Waits until the connecting thread's toast is the nth shown. */
    private static void awaitToast(int nth) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, then returns silently, leaving the
        // failure to the caller's later asserts.
        for (int wait = 0; ShadowToast.shownToastCount() < nth && wait < 500; wait++) {
            Thread.sleep(10);
            // Idling the main looper each round runs the toast the connecting thread posted back.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Picks the screen's item in the drawer. */
    private static void show(MainActivity activity, int destination) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(destination, 0);
        // Runs the pending fragment transaction so the new screen's views exist before the test
        // looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the nth view that shows the text. */
    private static void click(MainActivity activity, String text, int nth) {
        ArrayList<View> found = new ArrayList<>();
        // The search matches any view whose text contains the given text, ignoring case, so nth
        // separates several matches; get throws if there are fewer than nth plus one.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(nth).performClick();
    }

    private static void choose(MainActivity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
    }

    /** The bytes written to the socket so far, in hex. */
    private static String frames(MainActivity activity) throws IOException {
        // Reading from the sink consumes the bytes, which is why each check sees only the frames
        // from its own clicks.
        InputStream sink = shadowOf(activity.bluetoothSocket).getOutputStreamSink();
        StringBuilder hex = new StringBuilder();
        while (sink.available() > 0) hex.append(String.format(" %02X", sink.read()));
        // Each byte is appended with a leading space, and trim drops the first one.
        return hex.toString().trim();
    }

    private static String toolbarTitle(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void startWithBluetoothOffAsksToTurnItOn() throws Exception {
        // With the adapter off no connection is tried, so the socket stays null and a button click
        // must not throw.
        MainActivity activity = start(false);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Не подключен Bluetooth", ShadowToast.getTextOfLatestToast());
        assertEquals("Главная", toolbarTitle(activity));
        assertNotNull(activity.findViewById(R.id.idPanel));
        assertNull(activity.bluetoothSocket);
        click(activity, "Питание", 0); // dropped without a socket
    }

    @Test
    public void startWithBluetoothOnConnects() throws Exception {
        MainActivity activity = start(true);
        assertEquals("Подключено к GARVIVIK BT", ShadowToast.getTextOfLatestToast());
        // The connection goes to a fixed device address, checked here through the socket's remote
        // device.
        assertEquals("00:19:86:00:1D:8C", activity.bluetoothSocket.getRemoteDevice().getAddress());
        assertTrue(activity.bluetoothSocket.isConnected());
    }

    @Test
    @Config(shadows = RefusingSocket.class)
    public void startTellsWhenTheControllerRefuses() throws Exception {
        start(true);
        assertEquals("Не удалось подключиться к устройству", ShadowToast.getTextOfLatestToast());
        assertFalse(RefusingSocket.onUiThread); // a slow controller must not freeze the screen
    }

    @Test
    public void reconnectClosesTheSocketAndConnectsAgain() throws Exception {
        // Starting with Bluetooth off makes the first toast the 'not connected' one, so the
        // reconnect's result is the second toast.
        MainActivity activity = start(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_reconnect));
        awaitToast(2);
        assertEquals("Подключено к GARVIVIK BT", ShadowToast.getTextOfLatestToast());
        BluetoothSocket first = activity.bluetoothSocket;
        assertTrue(first.isConnected());
        // A second reconnect must close the socket from the first before it opens a new one.
        shadowOf(activity).clickMenuItem(R.id.action_reconnect);
        awaitToast(3);
        assertFalse(first.isConnected());
        assertTrue(activity.bluetoothSocket.isConnected());
        activity.recreate(); // a rotation closes the old instance's socket
        // The activity variable still points at the old instance, so its socket is expected to be
        // closed.
        awaitToast(4);
        assertFalse(activity.bluetoothSocket.isConnected());
    }

    @Test
    public void drawerReachesEachScreen() throws Exception {
        // The three arrays are parallel, and each screen is identified by a view from its own
        // layout and by the toolbar title.
        int[] screens = {R.id.nav_coloradjust, R.id.nav_tools, R.id.nav_set, R.id.nav_home};
        int[] views = {R.id.spinnerIDPanel, R.id.spinnerIDColor, R.id.editID, R.id.idPanel};
        String[] titles = {"Настройка цвета", "Инструменты", "Установка", "Главная"};
        MainActivity activity = start(true);
        for (int i = 0; i < screens.length; i++) {
            show(activity, screens[i]);
            assertEquals(titles[i], toolbarTitle(activity));
            assertNotNull(activity.findViewById(views[i]));
        }
        assertTrue(activity.onSupportNavigateUp());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Lets the drawer's opening animation run on the main looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the slide
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void homeButtonsDriveTheChosenPanel() throws Exception {
        MainActivity activity = start(true);
        click(activity, "Питание", 0);
        click(activity, "Питание", 0);
        // Two power clicks give frames that differ only in the fifth byte, 00 then 01.
        assertEquals("D5 00 FF 10 00 AA D5 00 FF 10 01 AA", frames(activity));
        // Choosing position 2 changes the two bytes after D5 from 00 FF to 21 21 in later frames.
        choose(activity, R.id.idPanel, 2);
        click(activity, "Вверх", 0);
        assertEquals("D5 21 21 24 01 AA", frames(activity));
        // Seven source clicks step the fifth byte through 00 to 05, and the seventh wraps it back
        // to 00.
        for (int i = 0; i < 7; i++) click(activity, "Источник", 0);
        assertEquals("D5 21 21 20 00 AA D5 21 21 20 01 AA D5 21 21 20 02 AA D5 21 21 20 03 AA"
                + " D5 21 21 20 04 AA D5 21 21 20 05 AA D5 21 21 20 00 AA", frames(activity));
    }

    @Test
    public void colourAdjustStepsTheChosenPanel() throws Exception {
        MainActivity activity = start(true);
        show(activity, R.id.nav_coloradjust);
        choose(activity, R.id.spinnerIDPanel, 1);
        click(activity, "Яркость +", 0);
        click(activity, "Яркость -", 0);
        // The plus and minus buttons send the same frame except for the fifth byte, 01 for plus
        // and 00 for minus.
        assertEquals("D5 12 12 31 01 AA D5 12 12 31 00 AA", frames(activity));
    }

    @Test
    public void toolsSendOffsetsToThePanelAndGainsToAll() throws Exception {
        MainActivity activity = start(true);
        show(activity, R.id.nav_tools);
        choose(activity, R.id.spinnerIDColor, 3);
        click(activity, "К+", 0); // the first row: ADC offset
        // Four views contain this text, and index 3 picks the one in the fourth row.
        click(activity, "С-", 3); // the fourth row: white-balance gain
        // The offset frame carries the chosen panel's bytes 22 22, while the gain frame uses 00
        // FF, as the power frames do before any panel is chosen.
        assertEquals("D5 22 22 B0 01 AA D5 00 FF BB 00 AA", frames(activity));
    }

    @Test
    public void setScreenGeneratesPlacesAndSetsInput() throws Exception {
        MainActivity activity = start(true);
        show(activity, R.id.nav_set);
        click(activity, "Генерация", 0);
        assertEquals("D5 00 FF 28 03 AA", frames(activity));
        click(activity, "Задать позицию", 0); // an empty ID sends nothing
        ((EditText) activity.findViewById(R.id.editID)).setText("1203");
        // With ID 1203 and address position 1, the frame checked below carries 40 00 12 between D5
        // FF and AA.
        choose(activity, R.id.spinnerAddressPanels, 1);
        click(activity, "Задать позицию", 0);
        assertEquals("D5 FF 40 00 12 AA", frames(activity));
        choose(activity, R.id.spinnerSetPanel, 3);
        choose(activity, R.id.spinnerSetSource, 2);
        click(activity, "Задать вход", 0);
        // Setting the input sends three frames, each with its own pair of bytes after D5 and its
        // own fifth byte.
        assertEquals("D5 11 22 28 02 AA D5 22 22 28 01 AA D5 11 22 20 02 AA", frames(activity));
    }
}
