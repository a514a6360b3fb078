/*
 * Drives DataParser directly with hand-built device packets and reads the results back from a
 * PlayActivity's views, so each test checks both the byte layout the parser accepts and the text
 * or colour it writes. Packets come from Loopback.packet: a 12-byte header starting with sync byte
 * 0x42 and the packet type, then the payload, whose first byte picks the message kind (3 zoom, 0
 * positions, 1 power, 2 image settings, 7 record state, 8 orientation lock).
 */
package com.braroza.braroza;

import static com.braroza.braroza.Loopback.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {
    private ActivityController<PlayActivity> controller;
    private PlayActivity activity;
    private DataParser parser;

    @Before
    public void createPlayScreen() {
        // Only create runs, so the views exist for the parser to write into; each test gets a
        // fresh screen and parser.
        controller = Robolectric.buildActivity(PlayActivity.class).create();
        activity = controller.get();
        parser = new DataParser(activity);
    }

    @After
    public void destroyPlayScreen() {
        controller.destroy();
    }

    /**
     * Wraps a payload in a type-0 packet with a valid header and passes its exact length.
     */
    private void parse(int... payload) {
        byte[] data = packet(0x42, 0, payload);
        parser.parse(data, data.length);
    }

    private TextView field(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    @Test
    public void dropsPacketsThatFailTheHeaderAndLengthChecks() {
        // 12 header bytes plus 7 payload bytes make 19; the calls below try null data, lengths
        // short of the header (1, 11), one byte short (18), one past the array (20), a wrong sync
        // byte and packet types 3, 0xFF and 2.
        byte[] zoom = packet(0x42, 0, 3, 50, 0, 0, 0, 0, 0);
        parser.parse(null, 10);
        parser.parse(zoom, 1);
        parser.parse(zoom, zoom.length + 1);
        parser.parse(zoom, 11);
        parser.parse(zoom, 18);
        parser.parse(packet(0x41, 0, 3, 50, 0, 0, 0, 0, 0), 19);
        parser.parse(packet(0x42, 3, 3, 50, 0, 0, 0, 0, 0), 19);
        parser.parse(packet(0x42, 0xFF, 3, 50, 0, 0, 0, 0, 0), 19);
        parser.parse(packet(0x42, 2, 3, 50, 0, 0, 0, 0, 0), 19);
        // Kind 11 laid out like zoom must not be read as zoom.
        parse(11, 50, 0, 0, 0, 0, 0);
        // This image payload is one byte short of the 25 the image tests send, and is dropped
        // whole, so video_mode stays empty.
        parse(2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals("", text(R.id.zoom_value));
        assertEquals("", text(R.id.video_mode));

        // At its real length the same zoom packet passes, so the empty fields above come from the
        // rejected calls and not from the content.
        parser.parse(zoom, zoom.length);
        assertEquals("50%", text(R.id.zoom_value));
    }

    @Test
    public void readsSigned16BitLittleEndianPositionsAndPower() {
        // Signed little-endian 16-bit hundredths shown with one decimal: 0x7FFF = 32767 gives
        // 327.7, 0x8000 = -32768 gives -327.7, 0xFFCE = -50 gives -0.5.
        parse(0, 0xFF, 0x7F, 0x00, 0x80, 0xCE, 0xFF);
        assertEquals("327.7", text(R.id.pan));
        assertEquals("-327.7", text(R.id.tilt));
        assertEquals("-0.5", text(R.id.roll));

        // Battery percent, then voltage in millivolts as a little-endian 16-bit value: 0x2ED6 =
        // 11990 gives 11.99V.
        parse(1, 16, 0, 0xD6, 0x2E, 0, 0);
        assertEquals("16%", text(R.id.battery_level));
        assertEquals("11.99V", text(R.id.voltage));
        assertEquals(Color.WHITE, field(R.id.battery_level).getCurrentTextColor());
        // The level turns from white at 16% to red at 15%.
        parse(1, 15, 0, 0xD6, 0x2E, 0, 0);
        assertEquals(Color.RED, field(R.id.battery_level).getCurrentTextColor());
    }

    @Test
    public void decodesImageCodesShutterAndApertureForms() {
        // Unknown codes, EV above zero, a 1/x shutter with a fraction digit, a whole aperture.
        parse(2, 0, 9, 9, 2, 5, 3, 5, 0, 32, 0x10, 0x27, 0, 0, 0, 0, 0, 0x90, 0x01, 0, 0, 0xFA, 0x80, 5, 3);
        assertEquals("", text(R.id.video_mode));
        assertEquals("", text(R.id.color_mode));
        assertEquals("custom", text(R.id.wb));
        // EV is a signed byte in tenths with a plus sign above zero: 5 gives +0.5.
        assertEquals("+0.5", text(R.id.ev));
        assertEquals("", text(R.id.video_resolution));
        assertEquals("", text(R.id.video_fps));
        // The temperature byte 32 is shown times 100, and ISO is the little-endian pair 0x10, 0x27
        // = 10000.
        assertEquals("3200K", text(R.id.wb_temp));
        assertEquals("10000", text(R.id.iso));
        // Shutter byte 0xFA = 250 with 0x80 in the next byte gives the 1/x form, and the byte
        // after them, 5, adds the fraction digit.
        assertEquals("1/250.5", text(R.id.shutter));
        // Aperture is a little-endian 16-bit value in hundredths: 0x0190 = 400 gives 4.0.
        assertEquals("4.0", text(R.id.aperture));
        assertEquals("", text(R.id.value_photomode));
        assertEquals(Color.GRAY, field(R.id.ae_locked).getCurrentTextColor());

        // EV zero, and a shutter whose second byte is neither 0 nor 128 and above, shows nothing.
        parse(2, 1, 0, 0, 0, 0, 0, 4, 7, 50, 0, 0, 0, 0, 0, 1, 0, 0x1A, 0x04, 0, 0, 10, 5, 0, 0);
        assertEquals("auto", text(R.id.video_mode));
        assertEquals("0", text(R.id.ev));
        assertEquals("720", text(R.id.video_resolution));
        assertEquals("120", text(R.id.video_fps));
        assertEquals("", text(R.id.shutter));
        // 0x041A = 1050 hundredths gives 10.5.
        assertEquals("10.5", text(R.id.aperture));
        assertEquals("RAW", text(R.id.value_photomode));
        assertEquals(Color.YELLOW, field(R.id.ae_locked).getCurrentTextColor());
    }

    @Test
    public void showsRecordStatesAndOrientationLock() {
        // Bits 6-7 of the third payload byte hold the record state (1 starting, 3 stopping, 2
        // recording, 0 none); the 24-bit little-endian maximum 0x057E40 = 360000 seconds is 100
        // hours, so the hours field is not cut to two digits.
        parse(7, 1, 1 << 6, 0, 0, 0, 0, 0, 0, 0, 0, 0x40, 0x7E, 0x05, 0, 0, 0);
        assertEquals("REC starting", text(R.id.rec_state));
        assertEquals("100:00:00", text(R.id.rec_time_max));
        parse(7, 1, 3 << 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals("REC stopping", text(R.id.rec_state));
        parse(7, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0);
        assertEquals("", text(R.id.rec_state));
        // With the state bits at 0 the elapsed byte 10 is not shown; the time reads zero.
        assertEquals("00:00:00", text(R.id.rec_time));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordStartButton).getVisibility());

        // Camera mode 0 with bit 3 set shows SHOOT; free space 0x5A = 90 is divided by 1000 and
        // rounded to 0.1 Gb, and 0x012C = 300 JPEG shots are left.
        parse(7, 0, 1 << 3, 0x5A, 0, 0, 0, 0x2C, 0x01, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals("SHOOT", text(R.id.rec_state));
        assertEquals("0.1 Gb", text(R.id.free_space));
        assertEquals("300", text(R.id.jpeg_left));
        int[] photoMode = {View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE};
        int[] ids = {R.id.photoModeButton, R.id.photoModeActiveButton, R.id.videoModeButton, R.id.videoModeActiveButton,
                R.id.recordStartButton, R.id.recordStopButton, R.id.photoShotButton, R.id.rec_time, R.id.jpeg_left};
        for (int i = 0; i < ids.length; i++) assertEquals(photoMode[i], activity.findViewById(ids[i]).getVisibility());
        // An unknown camera mode leaves the buttons as they were.
        parse(7, 2, 2 << 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals("REC", text(R.id.rec_state));
        for (int i = 0; i < ids.length; i++) assertEquals(photoMode[i], activity.findViewById(ids[i]).getVisibility());

        // Orientation byte 1 means locked: the unlock button shows and the label turns yellow; 2
        // reverses both.
        parse(8, 1, 0, 0, 0, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.orientationUnlockButton).getVisibility());
        assertEquals(Color.YELLOW, field(R.id.orientation_locked).getCurrentTextColor());
        parse(8, 2, 0, 0, 0, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.orientationLockButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.orientationUnlockButton).getVisibility());
        assertEquals(Color.GRAY, field(R.id.orientation_locked).getCurrentTextColor());
    }

    @Test
    public void forwardsVideoPayloadsOnlyOnceAReceiverPortIsSet() throws Exception {
        try (Loopback receiver = new Loopback(0)) {
            // A type-1 packet carries video; before a receiver port is set it goes nowhere.
            byte[] video = packet(0x42, 1, 0, 0, 0, 1, 0x65);
            parser.parse(video, video.length);
            parser.setVideoPort(receiver.port());
            // Byte 16 is the fifth payload byte, so changing it tells the forwarded second packet
            // apart from the first.
            video[16] = 0x41;
            parser.parse(video, video.length);
            // The receiver gets the payload without the 12-byte header; Loopback.receive returns
            // it whole because it does not start with 'B'.
            assertArrayEquals(new byte[] {0, 0, 0, 1, 0x41}, receiver.receive());
        }
    }
}
