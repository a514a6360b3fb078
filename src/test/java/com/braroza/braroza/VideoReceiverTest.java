/*
 * Robolectric tests of VideoReceiver: a shadow H.264 decoder replaces MediaCodec, so the first
 * test records each input unit the parser queues, and the second runs the receiver thread with no
 * sender to check its silence report and its stop on interrupt.
 */
package com.braroza.braroza;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class VideoReceiverTest {

    @Test
    public void cutsTheStreamAtStartCodesAcrossDatagrams() {
        List<String> units = new ArrayList<>();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            units.add(Arrays.toString(unit));
        }));
        VideoReceiver receiver = new VideoReceiver(null, 0, RuntimeEnvironment.getApplication());
        units.clear();

        receiver.parseDatagram(new byte[] {0, 0, 0, 1, 0x67, 9, 0, 0}, 8);
        // Only the first 14 bytes count, so the trailing 0, 0 is ignored, and the start code 00 00
        // | 00 01 is split across the two datagrams.
        receiver.parseDatagram(new byte[] {0, 1, 0x68, 0, 0, 1, 7, 0, 0, 0, 1, 0x65, 5, 5, 0, 0}, 14);

        // The empty first unit is what precedes the opening start code. The three-byte 00 00 01
        // stays inside the 0x68 unit, and the 0x65 unit is never emitted because no start code
        // follows it.
        assertEquals(Arrays.asList("[]", "[0, 0, 0, 1, 103, 9]", "[0, 0, 0, 1, 104, 0, 0, 1, 7]"), units);
    }

    @Test
    public void reportsSilenceOnceAndStopsWhenInterrupted() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> in.position(in.limit())));
        VideoReceiver receiver = new VideoReceiver(null, 0, RuntimeEnvironment.getApplication());
        AtomicInteger silences = new AtomicInteger();
        receiver.setStateChangedEventListener(alive -> { if (!alive) silences.incrementAndGet(); });
        CountDownLatch ready = new CountDownLatch(1);
        receiver.setReadyEventListener(port -> ready.countDown());
        receiver.start();
        assertTrue(ready.await(5, SECONDS));

        // With nothing arriving, 1.5 s must give exactly one not-alive report.
        Thread.sleep(1500);
        assertEquals(1, silences.get());
        receiver.interrupt();
        receiver.join(5000);
        assertFalse(receiver.isAlive());
    }
}
