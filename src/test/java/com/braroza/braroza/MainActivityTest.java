package com.braroza.braroza;

import static com.braroza.braroza.Loopback.pumpUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Loopback peer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Opens the main screen with the given settings, a peer on the given port (0: any) beside it. */
    private void open(int port, SharedPreferences.Editor settings) throws Exception {
        // A test that needs the peer's port before writing settings creates peer itself, and open
        // keeps it instead of binding a second socket.
        if (peer == null) peer = new Loopback(port);
        // Settings are written before setup, since the opened screen already shows the saved
        // values.
        settings.apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // The activity is taken down fully before the socket closes.
        controller.pause().stop().destroy();
        peer.close();
    }

    private SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("connectionSettings", Context.MODE_PRIVATE);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until the latest toast is exactly this text, failing after five
     * seconds.
     */
    private void assertToast(String text) throws Exception {
        pumpUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void opensWithTheSavedSettingsAndStartsTheNetwork() throws Exception {
        peer = new Loopback(0);
        open(0, Loopback.settings().putInt("connectiontype", 1).putString("host", "127.0.0.1").putInt("port", peer.port())
                .putString("serverhost", "relay").putInt("serverport", 0).putString("username", "ann")
                .putString("userpass", "secret").putString("deviceid", "gimbal1"));

        assertEquals(3, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu().size());
        assertEquals("127.0.0.1:" + peer.port(), text(R.id.editText1));
        assertEquals("relay", text(R.id.editText2));
        assertEquals("ann", text(R.id.editText3));
        assertEquals("secret", text(R.id.editText4));
        assertEquals("gimbal1", text(R.id.editText5));
        // Connection type 1 selects the second radio button.
        assertTrue(((RadioButton) activity.findViewById(R.id.radio2)).isChecked());
        assertToast("Connecting to 127.0.0.1:" + peer.port());
        // Direct mode sends the discovery payload {0, 1} to the saved host and port.
        assertArrayEquals(new byte[] {0, 1}, peer.receive(0));
    }

    @Test
    public void bottomNavigationShowsOneBlockAtATime() throws Exception {
        open(0, Loopback.settings().putInt("connectiontype", 1).putString("host", "127.0.0.1").putInt("port", 9));
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Items and blocks pair by index: dashboard shows block 2, notifications block 3, home
        // block 1, and every other block is GONE.
        int[] items = {R.id.navigation_dashboard, R.id.navigation_notifications, R.id.navigation_home};
        int[] blocks = {R.id.contentBlock2, R.id.contentBlock3, R.id.contentBlock1};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            for (int block : blocks) assertEquals(block == blocks[i] ? View.VISIBLE : View.GONE, visibility(block));
        }
    }

    @Test
    public void connectSavesTheFieldsAndRestartsTheNetwork() throws Exception {
        open(0, Loopback.settings().putInt("connectiontype", 0));
        // radio2 is direct mode, saved as connection type 1 on connect.
        activity.findViewById(R.id.radio2).performClick();
        type(R.id.editText1, "127.0.0.1:" + peer.port());
        activity.findViewById(R.id.connectButton).performClick();
        assertEquals(1, saved().getInt("connectiontype", 0));
        assertEquals("127.0.0.1", saved().getString("host", ""));
        assertToast("Connecting to 127.0.0.1:" + peer.port());
        assertArrayEquals(new byte[] {0, 1}, peer.receive(0));

        activity.findViewById(R.id.radio3).performClick();
        type(R.id.editText2, "");
        type(R.id.editText3, "ann");
        type(R.id.editText4, "secret");
        type(R.id.editText5, "gimbal1");
        activity.findViewById(R.id.connectButton).performClick();
        assertEquals("127.0.0.1", text(R.id.editText2));
        assertEquals("127.0.0.1", saved().getString("serverhost", ""));
        assertEquals(4242, saved().getInt("serverport", 0));
        assertEquals("gimbal1", saved().getString("deviceid", ""));
        assertToast("Connecting to server 127.0.0.1:4242");
    }

    @Test
    public void connectParsesHostAndPort() throws Exception {
        open(0, Loopback.settings().putInt("connectiontype", 1).putString("host", "127.0.0.1").putInt("port", 9));
        // Without a colon, or with a port that is not a number, the saved port is 4242; the host
        // is the part before the colon.
        String[][] cases = {{"localhost", "localhost", "4242"}, {"127.0.0.1:x", "127.0.0.1", "4242"},
                {"127.0.0.1:" + peer.port(), "127.0.0.1", "" + peer.port()}};
        for (String[] c : cases) {
            type(R.id.editText1, c[0]);
            activity.findViewById(R.id.connectButton).performClick();
            assertEquals(c[1], saved().getString("host", ""));
            assertEquals(c[2], "" + saved().getInt("port", 0));
        }
        // An empty address only shows a toast and leaves the saved host as it was.
        type(R.id.editText1, "");
        activity.findViewById(R.id.connectButton).performClick();
        assertToast("Empty ip");
        assertEquals("127.0.0.1", saved().getString("host", ""));
    }

    @Test
    public void searchFindsTheDeviceAndLosesItAfterThreeSilentPeriods() throws Exception {
        // Search mode has the peer bound on 4242, where the discovery arrives at the broadcast
        // host that settings() points at this machine.
        open(4242, Loopback.settings().putInt("connectiontype", 0));
        assertToast("Searching device...");
        assertEquals(View.VISIBLE, visibility(R.id.ctrlActivityIndicator));
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        assertArrayEquals(new byte[] {0, 1}, peer.receive(0));
        // Any type-0 reply, here kind 3 with zoom 100, makes the app take the sender as the
        // device.
        peer.send(0, 3, 100, 0, 0, 0, 0, 0);
        assertToast("Found device on 127.0.0.1:4242");
        assertEquals(View.VISIBLE, visibility(R.id.startButton));
        assertEquals(View.GONE, visibility(R.id.ctrlActivityIndicator));
        // Finding the device returns to the first block although the dashboard was selected.
        assertEquals(View.VISIBLE, visibility(R.id.contentBlock1));
        assertEquals("127.0.0.1:4242", text(R.id.message));

        // After 2.5 seconds with no replies the device counts as lost: the indicator returns and
        // the start button and address go.
        Thread.sleep(2500);
        assertToast("Device lost");
        assertEquals(View.VISIBLE, visibility(R.id.ctrlActivityIndicator));
        assertEquals(View.GONE, visibility(R.id.startButton));
        assertEquals("", text(R.id.message));
    }

    @Test
    public void searchAddressesKeepLatinDigitsInALocaleWithOtherDigits() throws Exception {
        // The default locale is shared by the whole process, so finally restores it for the other
        // tests.
        Locale locale = Locale.getDefault();
        // Arabic formats numbers with other digits; an address built with them would send the
        // broadcast nowhere and the peer would hear nothing.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            // The second broadcast goes nowhere, so the peer hears only the AP-mode one.
            open(4242, Loopback.settings().putInt("connectiontype", 0).putString("usbbroadcasthost", "127.0.0.2"));
            assertArrayEquals(new byte[] {0, 1}, peer.receive(0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void serverAuthenticatesKeepsAliveAndShowsItsErrors() throws Exception {
        peer = new Loopback(0);
        open(0, Loopback.settings().putInt("connectiontype", 2).putString("serverhost", "127.0.0.1")
                .putInt("serverport", peer.port()).putString("username", "ann").putString("userpass", "se\"cret")
                .putString("deviceid", "gimbal1"));
        assertToast("Connecting to server 127.0.0.1:" + peer.port());
        // The password's quote arrives escaped with a backslash in the auth JSON.
        assertEquals("{\"cmd\":\"auth\",\"type\":\"1\",\"user\":\"ann\",\"pass\":\"se\\\"cret\",\"devid\":\"gimbal1\"}",
                new String(peer.receive('{'), StandardCharsets.UTF_8));
        peer.sendText("{\"cmd\":\"authok\",\"id\":\"263\"}");
        // The id from authok, 263, is echoed in the alive message.
        assertEquals("{\"cmd\":\"alive\",\"id\":\"263\"}", new String(peer.receive('{'), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] {0, 1}, peer.receive(0));
        // Device packets then carry that id in header bytes 8 and 9, little-endian: 263 = 7 + 1 ×
        // 256.
        assertEquals(7, peer.header[8]);
        assertEquals(1, peer.header[9]);
        peer.sendText("{\"cmd\":\"error\",\"text\":\"Device offline\"}");
        assertToast("Error: Device offline");
    }

    @Test
    public void startButtonEndsTheNetworkAndOpensThePlayScreenAndFoundSurvivesRecreation() throws Exception {
        peer = new Loopback(0);
        open(0, Loopback.settings().putInt("connectiontype", 1).putString("host", "127.0.0.1").putInt("port", peer.port()));
        peer.receive(0);
        peer.send(0, 3, 100, 0, 0, 0, 0, 0);
        pumpUntil(() -> visibility(R.id.startButton) == View.VISIBLE);

        Bundle state = new Bundle();
        // The found state is saved to a bundle and restored into a second activity, which must
        // show the start button with the indicator hidden.
        controller.saveInstanceState(state);
        ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class)
                .create(state).start().restoreInstanceState(state).postCreate(state);
        assertEquals(View.VISIBLE, recreated.get().findViewById(R.id.startButton).getVisibility());
        assertEquals(View.GONE, recreated.get().findViewById(R.id.ctrlActivityIndicator).getVisibility());
        recreated.stop().destroy();

        // Start sends payload {1} to the device, then opens the play screen once the main looper
        // runs.
        activity.findViewById(R.id.startButton).performClick();
        assertArrayEquals(new byte[] {1}, peer.receive(1));
        // A condition already true makes pumpUntil run the looper once.
        pumpUntil(() -> true);
        assertEquals(PlayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
