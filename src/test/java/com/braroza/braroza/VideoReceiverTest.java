package com.braroza.braroza;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        receiver.parseDatagram(new byte[] {0, 1, 0x68, 0, 0, 1, 7, 0, 0, 0, 1, 0x65, 5, 5, 0, 0}, 14);

        assertEquals(Arrays.asList("[]", "[0, 0, 0, 1, 103, 9]", "[0, 0, 0, 1, 104, 0, 0, 1, 7]"), units);
    }
}
