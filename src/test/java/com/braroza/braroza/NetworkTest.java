/*
 * Starts a Network against a Loopback peer, ends it, and starts the same object again; each round
 * must deliver the discovery payload {0, 1}, so ending must leave the Network able to restart.
 */
package com.braroza.braroza;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void startsAgainAfterEnd() throws Exception {
        try (Loopback device = new Loopback(0)) {
            Network network = new Network(RuntimeEnvironment.getApplication());
            for (int i = 0; i < 2; i++) {
                network.start("127.0.0.1", device.port(), 1000, true, 1);
                assertArrayEquals(new byte[] {0, 1}, device.receive(0));
                network.end();
            }
        }
    }
}
