package com.braroza.braroza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a UDP peer on 127.0.0.1 that plays the device or the relay server, the connection
 * settings pointed at this machine, and a pump for the main looper while other threads work.
 */
class Loopback implements AutoCloseable {
    final DatagramSocket socket;
    /** Where the app's last packet came from, and that packet's header. */
    SocketAddress app;
    byte[] header;

    Loopback(int port) throws Exception {
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(5000);
    }

    int port() {
        return socket.getLocalPort();
    }

    /** The next datagram from the app: the payload after the 12-byte header, or headerless JSON. */
    byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        socket.receive(packet);
        app = packet.getSocketAddress();
        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
        if (data[0] != 'B') return data;
        header = Arrays.copyOf(data, 12);
        return Arrays.copyOfRange(data, 12, data.length);
    }

    /** The next datagram whose payload starts with the given byte, skipping the others. */
    byte[] receive(int first) throws Exception {
        byte[] payload;
        do payload = receive(); while (payload[0] != first);
        return payload;
    }

    /** The next JSON command, skipping discoveries and server messages. */
    String command() throws Exception {
        return new String(receive('{'), StandardCharsets.UTF_8);
    }

    /** A device packet: sync byte, packet type, ten more header bytes, then the payload. */
    static byte[] packet(int sync, int type, int... payload) {
        byte[] data = new byte[12 + payload.length];
        data[0] = (byte) sync;
        data[1] = (byte) type;
        for (int i = 0; i < payload.length; i++) data[12 + i] = (byte) payload[i];
        return data;
    }

    /** Sends the app a device packet. */
    void send(int type, int... payload) throws Exception {
        byte[] data = packet(0x42, type, payload);
        socket.send(new DatagramPacket(data, data.length, app));
    }

    void sendText(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, app));
    }

    @Override
    public void close() {
        socket.close();
    }

    /** The connection settings, with the addresses that default to other machines on this one. */
    static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("connectionSettings", Context.MODE_PRIVATE).edit()
                .putString("apbroadcasthost", "127.0.0.1").putString("usbbroadcasthost", "127.0.0.1")
                .putString("defaultserverhost", "127.0.0.1");
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
