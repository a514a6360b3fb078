/*
 * Runs the play screen against a Loopback peer that plays the gimbal in direct mode, so every test
 * starts from the screen's discovery packet and, where needed, from found() answering it. Device
 * packets reach the views only as the main looper runs, so waits go through pumpUntil, while
 * clicks, spinner choices and touches are checked by reading the JSON commands or move packets the
 * peer receives next. Teardown fires the surface's destroyed callbacks before taking the activity
 * down and closing the socket.
 */
package com.braroza.braroza;

import static com.braroza.braroza.Loopback.pumpUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    private Loopback device;
    private ActivityController<PlayActivity> controller;
    private PlayActivity activity;
    private ShadowSurfaceView.FakeSurfaceHolder surface;

    @Before
    public void openPlayScreen() throws Exception {
        device = new Loopback(0);
        // Settings go in before setup, since the screen sends its discovery while opening.
        Loopback.settings().putInt("connectiontype", 1).putString("host", "127.0.0.1").putInt("port", device.port()).apply();
        controller = Robolectric.buildActivity(PlayActivity.class).setup();
        activity = controller.get();
        // The play screen's discovery is {0, 0} where the main screen's is {0, 1}; receiving it
        // also records the app's address, which device.send needs.
        assertArrayEquals(new byte[] {0, 0}, device.receive(0));
    }

    @After
    public void closePlayScreen() {
        // Only a test that emitted a surface sets this field; its callbacks hear surfaceDestroyed
        // before the activity goes.
        if (surface != null) for (SurfaceHolder.Callback callback : surface.getCallbacks()) callback.surfaceDestroyed(surface);
        controller.pause().stop().destroy();
        device.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Answers the discovery, so that the app finds the device and sends it commands. */
    private void found() throws Exception {
        // Kind 3 with 120 sets the zoom, so seeing 120% proves the reply was taken and the device
        // found.
        device.send(0, 3, 120, 0, 0, 0, 0, 0);
        pumpUntil(() -> text(R.id.zoom_value).equals("120%"));
    }

    @Test
    public void opensLandscapeWithoutActionBarInNoSignalState() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("No signal", text(R.id.noSignalText));
        assertEquals(View.VISIBLE, visibility(R.id.noSignalText));
        assertEquals(View.GONE, visibility(R.id.bottomPanel));
    }

    @Test
    public void showsTelemetry() throws Exception {
        found();
        // Pan 0xFC18 = -1000 and tilt 0x012C = 300 hundredths: -10.0 and 3.0.
        device.send(0, 0, 0x18, 0xFC, 0x2C, 0x01, 0, 0);
        // Voltage 0x3138 = 12600 millivolts gives 12.6V; battery 15% shows red.
        device.send(0, 1, 15, 0, 0x38, 0x31, 0, 0);
        pumpUntil(() -> text(R.id.voltage).equals("12.6V"));
        assertEquals("-10.0", text(R.id.pan));
        assertEquals("3.0", text(R.id.tilt));
        assertEquals("15%", text(R.id.battery_level));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.battery_level)).getCurrentTextColor());

        // State 2 << 6 is recording; free 0x3C8C = 15500 gives 15.5 Gb, maximum 0x0E10 = 3600
        // seconds gives 01:00:00, elapsed 65 gives 00:01:05, and camera mode 1 shows the video
        // controls.
        device.send(0, 7, 1, 2 << 6, 0x8C, 0x3C, 0, 0, 5, 0, 0, 0, 0x10, 0x0E, 0, 0, 65, 0);
        device.send(0, 8, 1, 0, 0, 0, 0, 0);
        pumpUntil(() -> text(R.id.rec_state).equals("REC"));
        assertEquals("00:01:05", text(R.id.rec_time));
        assertEquals("01:00:00", text(R.id.rec_time_max));
        assertEquals("15.5 Gb", text(R.id.free_space));
        assertEquals(View.VISIBLE, visibility(R.id.recordStopButton));
        assertEquals(View.GONE, visibility(R.id.recordStartButton));
        assertEquals(View.VISIBLE, visibility(R.id.videoModeActiveButton));
        assertEquals(View.GONE, visibility(R.id.photoShotButton));
        // The orientation packet gets its own wait, since the record wait does not prove it was
        // handled.
        pumpUntil(() -> visibility(R.id.orientationUnlockButton) == View.VISIBLE);
        assertEquals(View.INVISIBLE, visibility(R.id.orientationLockButton));

        // Opens the camera settings block before its spinners are checked.
        activity.findViewById(R.id.cameraSettingsButton).performClick();
        // EV 0xEC = -20 tenths gives -2.0, ISO 0x0190 = 400, temperature 56 times 100 gives 5600K,
        // aperture 0x0118 = 280 gives 2.8, and shutter 2 with second byte 0 and fraction 5 gives
        // 2.5 seconds.
        device.send(0, 2, 4, 0, 1, 6, 0xEC, 2, 16, 5, 56, 0x90, 0x01, 0xF4, 0x81, 0, 1, 0, 0x18, 0x01, 0, 0, 2, 0, 5, 1);
        pumpUntil(() -> text(R.id.video_mode).equals("manual"));
        assertEquals("2160", text(R.id.video_resolution));
        assertEquals("50", text(R.id.video_fps));
        assertEquals("-2.0", text(R.id.ev));
        assertEquals("400", text(R.id.iso));
        assertEquals("2.5\"", text(R.id.shutter));
        assertEquals("2.8", text(R.id.aperture));
        assertEquals("cloudy", text(R.id.wb));
        assertEquals("5600K", text(R.id.wb_temp));
        assertEquals("d-cinelike", text(R.id.color_mode));
        assertEquals("JPG", text(R.id.value_photomode));
        assertEquals("manual", ((Spinner) activity.findViewById(R.id.spinner_mode)).getSelectedItem());
        assertEquals("3840x2160@50", ((Spinner) activity.findViewById(R.id.spinner_resolution)).getSelectedItem());
        assertEquals("4:3", ((Spinner) activity.findViewById(R.id.spinner_aspect)).getSelectedItem());
        assertEquals("scenery", ((Spinner) activity.findViewById(R.id.spinner_scene)).getSelectedItem());
        assertEquals("d-cinelike", ((Spinner) activity.findViewById(R.id.spinner_colors)).getSelectedItem());
        assertEquals("cloudy", ((Spinner) activity.findViewById(R.id.spinner_wb)).getSelectedItem());
        // The selections the telemetry made are not sent back: the next command is the click's.
        activity.findViewById(R.id.pitchLockButton).performClick();
        assertEquals("{\"cmd\":\"pitch\",\"param\":\"lock\"}", device.command());
    }

    @Test
    public void forwardsVideoToTheReceiverAndShowsThePanelsWhileItFlows() throws Exception {
        SurfaceView view = activity.findViewById(R.id.videoSurface);
        surface = shadowOf(view).getFakeSurfaceHolder();
        // The surface must exist before video arrives; 320 by 240 is the size it reports.
        surface.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240);
        found();
        long end = System.currentTimeMillis() + 5000;
        // Keeps sending short type-1 video packets until the no-signal text hides or five seconds
        // pass.
        while (visibility(R.id.noSignalText) == View.VISIBLE && System.currentTimeMillis() < end) {
            device.send(1, 0, 0, 0, 1, 0x65, 0x88, 0x84, 0, 0, 0, 1, 0x41, 0x9a);
            pumpUntil(() -> true);
            Thread.sleep(20);
        }
        assertEquals(View.GONE, visibility(R.id.noSignalText));
        assertEquals(View.VISIBLE, visibility(R.id.topPanel));
        assertEquals(View.VISIBLE, visibility(R.id.rightPanel));
        // Once packets stop, the no-signal text returns while the left panel stays hidden.
        pumpUntil(() -> visibility(R.id.noSignalText) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.leftPanel));
    }

    @Test
    public void buttonsSendTheirCommands() throws Exception {
        found();
        int[] buttons = {R.id.photoModeButton, R.id.videoModeButton, R.id.recordStartButton, R.id.recordStopButton,
                R.id.photoShotButton, R.id.positionNormalButton, R.id.positionSelfieButton, R.id.orientationLockButton,
                R.id.orientationUnlockButton, R.id.pitchLockButton, R.id.pitchUnlockButton};
        String[] commands = {"{\"cmd\":\"camera\",\"param\":\"mode\",\"value1\":\"photo\"}",
                "{\"cmd\":\"camera\",\"param\":\"mode\",\"value1\":\"video\"}",
                "{\"cmd\":\"record\",\"param\":\"start\"}", "{\"cmd\":\"record\",\"param\":\"stop\"}",
                "{\"cmd\":\"shot\",\"param\":\"jpg+raw\"}", "{\"cmd\":\"position\",\"param\":\"normal\"}",
                "{\"cmd\":\"position\",\"param\":\"selfie\"}", "{\"cmd\":\"orientation\",\"param\":\"lock\"}",
                "{\"cmd\":\"orientation\",\"param\":\"unlock\"}", "{\"cmd\":\"pitch\",\"param\":\"lock\"}",
                "{\"cmd\":\"pitch\",\"param\":\"unlock\"}"};
        // Each click sends exactly one JSON command, read back in the same order.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(commands[i], device.command());
        }
        View zoomIn = activity.findViewById(R.id.zoomInButton);
        View zoomOut = activity.findViewById(R.id.zoomOutButton);
        // Pressing zoom in sends three identical commands with value1 1, releasing sends three
        // with 0, and pressing zoom out three with -1.
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int i = 0; i < 3; i++) assertEquals("{\"cmd\":\"zoom\",\"param\":\"-2\",\"value1\":\"1\"}", device.command());
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        for (int i = 0; i < 3; i++) assertEquals("{\"cmd\":\"zoom\",\"param\":\"-2\",\"value1\":\"0\"}", device.command());
        zoomOut.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int i = 0; i < 3; i++) assertEquals("{\"cmd\":\"zoom\",\"param\":\"-2\",\"value1\":\"-1\"}", device.command());
    }

    @Test
    public void spinnersSendTheChosenEntry() throws Exception {
        found();
        int[] spinners = {R.id.spinner_colors, R.id.spinner_scene, R.id.spinner_wb, R.id.spinner_mode,
                R.id.spinner_resolution, R.id.spinner_aspect};
        String[] commands = {"{\"cmd\":\"color\",\"param\":\"black white\"}", "{\"cmd\":\"scene\",\"param\":\"soft\"}",
                "{\"cmd\":\"wb\",\"param\":\"cloudy\"}", "{\"cmd\":\"video_mode\",\"param\":\"aperture\"}",
                "{\"cmd\":\"video_resolution\",\"param\":\"1280x720@30\"}", "{\"cmd\":\"video_aspect\",\"param\":\"16:9\"}"};
        activity.findViewById(R.id.cameraSettingsButton).performClick();
        for (int i = 0; i < spinners.length; i++) {
            ((Spinner) activity.findViewById(spinners[i])).setSelection(i == 5 ? 1 : 2, false);
            // Running the looper lets the selection listener fire before the command is read.
            pumpUntil(() -> true);
            assertEquals(commands[i], device.command());
        }
    }

    @Test
    public void settingsButtonsTogglePanels() {
        int[][] toggles = {{R.id.gimbalSettingsButton, R.id.gimbalSettingsBlock},
                {R.id.cameraSettingsButton, R.id.cameraSettingsBlock}, {R.id.gestureSettingsButton, R.id.pointSettingsBlock}};
        for (int[] toggle : toggles) {
            // Each block starts hidden, and its button opens and shuts it.
            assertEquals(View.GONE, visibility(toggle[1]));
            activity.findViewById(toggle[0]).performClick();
            assertEquals(View.VISIBLE, visibility(toggle[1]));
            activity.findViewById(toggle[0]).performClick();
            assertEquals(View.GONE, visibility(toggle[1]));
        }
    }

    private void touch(int action, float x, float y) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void assertMove(int type, int yaw, int pitch) throws Exception {
        // Move payload: kind 5, touch type, yaw and pitch as little-endian 16-bit values, then two
        // zero bytes; receive(5) skips other packets.
        assertArrayEquals(new byte[] {5, (byte) type, (byte) yaw, (byte) (yaw >> 8), (byte) pitch, (byte) (pitch >> 8), 0, 0},
                device.receive(5));
    }

    @Test
    public void touchModesChosenByRadioSendMoves() throws Exception {
        found();
        double width = activity.getResources().getDisplayMetrics().widthPixels;
        double height = activity.getResources().getDisplayMetrics().heightPixels;
        activity.findViewById(R.id.gestureSettingsButton).performClick();
        // Choosing a mode closes the point settings block. The mode-1 touch is not checked, yet
        // any move it sent would be read by the next assertMove first.
        activity.findViewById(R.id.pointMode1).performClick();
        assertEquals(View.GONE, visibility(R.id.pointSettingsBlock));
        touch(MotionEvent.ACTION_DOWN, 10, 10);

        activity.findViewById(R.id.pointMode3).performClick();
        // Mode 3 maps the touch point itself: the bottom-left corner gives yaw -3200, pitch 320,
        // and the top centre yaw 0, pitch -1300.
        touch(MotionEvent.ACTION_DOWN, 0, (float) height);
        assertMove(0, -3200, 320);
        touch(MotionEvent.ACTION_MOVE, (float) width / 2, 0);
        assertMove(0, 0, -1300);

        activity.findViewById(R.id.pointMode2).performClick();
        // Mode 2 sends type-1 moves relative to the press: down sends zero, a move of +12.7, -5
        // pixels gives yaw 48, pitch 20, and release sends zero again.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertMove(1, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 112.7f, 95);
        assertMove(1, 48, 20);
        touch(MotionEvent.ACTION_UP, 112.7f, 95);
        assertMove(1, 0, 0);

        activity.findViewById(R.id.pointMode4).performClick();
        // Mode 4 adds each touch's offset from the screen centre to the last target: +100 gives
        // yaw 100, then +10, -20 gives 110, -20.
        touch(MotionEvent.ACTION_DOWN, (float) (width / 2 + 100), (float) (height / 2));
        assertMove(0, 100, 0);
        touch(MotionEvent.ACTION_DOWN, (float) (width / 2 + 10), (float) (height / 2 - 20));
        assertMove(0, 110, -20);
    }

    @Test
    public void leavingEndsTheNetworkAndComingBackStartsIt() throws Exception {
        // Pausing ends the network with payload {1}; resuming starts it again with a new
        // discovery.
        controller.pause();
        assertArrayEquals(new byte[] {1}, device.receive(1));
        controller.resume();
        assertArrayEquals(new byte[] {0, 0}, device.receive(0));
    }
}
