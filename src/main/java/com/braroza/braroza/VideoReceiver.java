/*
 * Receives an H.264 byte stream over UDP, splits it at 00 00 00 01 start codes and queues each NAL
 * unit to a MediaCodec decoder that renders to a Surface. The constructor creates and starts the
 * decoder and feeds it a built-in byte sequence. run starts a second thread that drains decoder
 * output and checks liveness, while the calling thread receives and parses datagrams. feedDecoder
 * writes timestamp and checkState reads it to report idleness. interrupt clears running and closes
 * the socket, after which udpReceive releases the decoder.
 */
package com.braroza.braroza;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class VideoReceiver extends Thread {
    public interface OnReadyEventListener {
        void onEvent(int port);
    }
    public interface OnStateChangedEventListener {
        void onEvent(boolean isAlive);
    }


    private OnReadyEventListener onReady;
    private OnStateChangedEventListener onStateChanged;
    private int port, nalu_search_state = 0, nalu_data_position;
    /**
     * When the write position reaches NALU_MAXLEN - 1 it wraps to 0, so an overlong unit
     * overwrites the start of the buffer.
     */
    private final int NALU_MAXLEN = 2250000;
    private byte[] nalu_data;
    private volatile boolean running = true;
    /**
     * Volatile because interrupt, called from another thread, reads it to close the socket.
     */
    private volatile DatagramSocket udpSocket = null;
    private Context mContext;
    private ByteBuffer[] inputBuffers;
    private MediaFormat format;
    private MediaCodec decoder;
    private MediaCodec.BufferInfo info;
    /**
     * Time in ms of the last feedDecoder call; 0 means the idle state has already been reported.
     */
    long timestamp = -1;

    /**
     * If createDecoderByType throws, the constructor returns early. Exceptions from configure are
     * swallowed, and start is still called.
     */
    public VideoReceiver(Surface surface, int port, Context context) {
        mContext = context;
        this.port = port;
        nalu_data = new byte[NALU_MAXLEN];
        nalu_data_position = 0;

        try {
            decoder = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e) {
            return;
        }
        format = MediaFormat.createVideoFormat("video/avc", 1280, 720);

        try {
            decoder.configure(format, surface, null, 0);
            if (decoder == null) {
                return;
            }
        }  catch (Exception e) {}

        info = new MediaCodec.BufferInfo();
        decoder.start();

        // SPS, PPS and IDR slices of a 1280x720 stream, fed once to prime the decoder
        int g_idr_OsmoX5_1280_720_int[] = new int[]{0,0,0,1,103,100,0,50,172,180,2,128,45,210,164,0,0,15,164,0,3,169,129,129,0,0,99,46,128,1,101,14,247,190,23,132,66,53,0,0,0,1,104,238,60,176,0,0,0,1,101,136,132,14,127,206,178,220,95,244,252,103,196,227,119,208,4,101,103,64,0,0,3,0,0,3,0,0,3,0,1,124,180,137,57,67,203,210,138,87,69,192,0,0,3,0,1,17,237,128,0,140,81,128,0,224,47,0,1,94,0,11,120,0,0,0,1,101,0,240,136,132,14,127,206,179,4,1,245,143,255,243,83,86,65,151,110,25,190,176,199,119,140,105,128,0,0,3,0,0,3,0,0,3,0,135,184,57,32,90,112,225,15,140,15,205,200,86,0,0,3,0,0,16,124,0,4,168,0,19,43,120,0,14,0,0,105,192,0,0,0,1,101,0,120,34,33,3,159,206,179,4,0,200,231,255,249,206,106,219,11,191,76,225,162,26,253,96,0,0,3,0,0,3,0,0,3,0,0,39,125,81,249,11,59,109,93,96,0,0,3,0,0,41,128,0,189,219,128,0,159,128,4,42,212,0,5,188,0,0,0,1,101,0,45,8,136,64,231,206,179,4,0,92,241,255,254,120,166,173,176,187,244,206,26,33,175,214,0,0,3,0,0,3,0,0,3,0,0,3,2,119,213,31,144,179,182,213,214,0,0,3,0,0,3,2,152,0,8,248,0,34,160,0,157,0,5,12,0,0,0,1,101,0,60,8,136,64,231,206,179,4,0,92,241,255,254,120,166,173,176,187,244,206,26,33,175,214,0,0,3,0,0,3,0,0,3,0,0,3,2,119,234,245,197,240,126,218,183,242,224,0,0,3,0,0,105,128,1,126,0,7,88,0,32,32,1,15,0,0,0,1,101,0,18,194,34,16,57,255,206,179,4,0,67,121,255,254,121,38,172,158,6,29,186,246,118,86,60,231,151,0,0,3,0,0,3,0,0,3,0,0,71,54,165,17,197,69,210,182,174,176,0,0,3,0,0,34,216,0,10,184,0,35,224,0,138,128,4,4,0,0,0,1,101,0,22,130,34,16,57,255,206,179,4,0,67,121,255,254,121,38,172,158,6,29,186,246,118,86,60,231,151,0,0,3,0,0,3,0,0,3,0,0,71,54,165,17,197,69,210,182,174,176,0,0,3,0,0,35,162,160,0,1,140,0,5,248,0,29,96,0,211,128,0,0,0,1,101,0,26,66,34,16,57,255,206,179,4,0,50,56,255,255,61,115,86,24,186,127,52,247,58,177,231,60,184,0,0,3,0,0,3,0,0,3,0,1,74,18,145,197,69,210,182,174,176,0,0,3,0,0,34,216,0,15,136};
        // Java bytes are signed, so values above 127 wrap to negatives in the cast; for example,
        // 200 becomes -56.
        byte[] g_idr_OsmoX5_1280_720 = new byte[g_idr_OsmoX5_1280_720_int.length];
        for(int i = 0; i < g_idr_OsmoX5_1280_720_int.length; i++)
        {
            g_idr_OsmoX5_1280_720[i] = (byte)g_idr_OsmoX5_1280_720_int[i];
        }

        feedDecoder(g_idr_OsmoX5_1280_720, g_idr_OsmoX5_1280_720.length);
    }

    public void setReadyEventListener(OnReadyEventListener eventListener) {
        onReady = eventListener;
    }

    public void setStateChangedEventListener(OnStateChangedEventListener eventListener) {
        onStateChanged = eventListener;
    }

    /**
     * Overrides Thread.interrupt so that stopping also ends the output thread's loop and unblocks
     * a pending receive.
     */
    public void interrupt() {
        running = false;
        super.interrupt();
        // Closing the socket ends a receive() that is waiting for a packet.
        DatagramSocket socket = udpSocket;
        if (socket != null)
            socket.close();
    }

    @Override
    public void run() {
        setPriority(Thread.MAX_PRIORITY);
        // This loop polls with zero timeouts and never sleeps, so it occupies a core until running
        // is false.
        Thread t1 = new Thread(new Runnable() {
            public void run()
            {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                while(running)
                {
                    checkOutput();
                    checkState();
                }
            }
        });
        t1.start();

        // Blocks this thread until the socket closes or the thread is interrupted.
        udpReceive();
    }

    /**
     * Each call reports the stream as alive and refreshes timestamp. It spins until an input
     * buffer is free. If len exceeds the buffer's capacity, it queues an empty buffer so the slot
     * is returned, and the data is dropped.
     */
    private void feedDecoder(byte[] data, int len)
    {
        if(len < 0 || len > data.length)
            return;
        if(onStateChanged != null)
            onStateChanged.onEvent(true);
        timestamp = System.currentTimeMillis();
        int inputBufferIndex;
        while(true) {
            inputBuffers = decoder.getInputBuffers();
            inputBufferIndex = decoder.dequeueInputBuffer(0);
            if ( inputBufferIndex >= 0 )
                break;
        }
        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
        inputBuffer.clear();
        if (len > inputBuffer.remaining()) {
            decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
            return;
        }
        inputBuffer.put(data, 0, len);
        decoder.queueInputBuffer(inputBufferIndex, 0, len, 0, 0);
    }

    /**
     * Parser state persists across calls, so a start code split over two datagrams is still found.
     * Trace for 00 00 00 01 AA BB 00 00 00 01: at the first 01 the position is 4 and an empty unit
     * is fed. The next six bytes raise the position to 10, so 6 bytes, 00 00 00 01 AA BB, are fed.
     * Resetting the position to 4 keeps the start code in place for the next unit.
     */
    public void parseDatagram(byte[] data, int plen) {
        for (int i = 0; i < plen; i++) {
            nalu_data[nalu_data_position++] = data[i];
            if(nalu_data_position == NALU_MAXLEN - 1)
                nalu_data_position = 0;

            // Look for the 00 00 00 01 start code; on a match, hand the collected NAL unit to the decoder
            switch (nalu_search_state) {
                case 0:
                case 1:
                case 2:
                    if (data[i] == 0)
                        nalu_search_state++;
                    else
                        nalu_search_state = 0;
                    break;
                case 3:
                    if (data[i] == 1 && nalu_data_position >= 4) {
                        nalu_data[0] = 0;
                        nalu_data[1] = 0;
                        nalu_data[2] = 0;
                        nalu_data[3] = 1;

                        feedDecoder(nalu_data, nalu_data_position - 4);
                        nalu_data_position = 4;
                    }
                    nalu_search_state = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative indices, such as no output ready or a format change, are ignored. A buffer released
     * with render true is drawn on the surface.
     */
    private void checkOutput()
    {
        try {
            int outputBufferIndex = decoder.dequeueOutputBuffer(info, 0);
            if (outputBufferIndex >= 0) {
                decoder.releaseOutputBuffer(outputBufferIndex, true);
            }
        }catch (Exception e){}
    }

    /**
     * After one second without feedDecoder, this reports false once; setting timestamp to 0
     * prevents repeat reports until the next feed.
     */
    private void checkState()
    {
        if(timestamp != 0 && System.currentTimeMillis() - timestamp > 1000)
        {
            timestamp = 0;
            if(onStateChanged != null)
                onStateChanged.onEvent(false);
        }
    }

    /**
     * If binding the port fails, the socket stays null, onReady receives 0, the loop is skipped
     * and the decoder is released at once. A receive error closes the socket and calls interrupt,
     * which also stops the output thread.
     */
    private void udpReceive() {
        byte[] message = new byte[65536];
        DatagramPacket p = new DatagramPacket(message, message.length);
        try {
            udpSocket = new DatagramSocket(port);
        } catch (SocketException e) {
        }

        if(onReady != null)
            onReady.onEvent(getPort());

        while (!Thread.interrupted() && udpSocket != null) {
            try {
                udpSocket.receive(p);
            } catch (IOException e) {
                udpSocket.close();
                udpSocket = null;
                interrupt();
                break;
            }

            // The message array is reused for every datagram; p.getLength limits parsing to the
            // bytes just received.
            parseDatagram(message, p.getLength());
        }
        if(udpSocket != null)
            udpSocket.close();

        decoder.flush();
        decoder.stop();
        decoder.release();
    }

    /**
     * Returns 0 when no socket is bound, including after a failed bind or after shutdown.
     */
    public int getPort() {
        return udpSocket == null ? 0 : udpSocket.getLocalPort();
    }
}
