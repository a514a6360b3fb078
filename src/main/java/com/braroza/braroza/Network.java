/*
 * Runs a UDP link that finds a remote peer, keeps it alive and exchanges commands with it. start
 * opens one broadcast-capable socket, launches a reader thread that loops on receive, and
 * schedules a timer that sends discovery probes, plus auth or keep-alive JSON when connectionType
 * is 2. Packets starting with 'B' mark the peer as found and refresh a timestamp, and update
 * reports the peer lost after three silent periods. Found state, the discovered host and port, and
 * client_id are shared by the timer thread, the reader thread and callers. end sends a finish
 * packet before it stops the timer and closes the socket.
 */
package com.braroza.braroza;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Network implements Runnable
{
    /**
     * setUrl uses this port when the caller passes 0.
     */
    public static final int DISCOVERY_DEFAULT_PORT = 4242;
    /**
     * send prepends this many bytes and copies the payload after them, so a 2-byte discovery probe
     * goes out as a 14-byte datagram.
     */
    public final int HEADER_LEN = 12;

    public interface OnFoundEventListener {
        void onEvent(String addr, int port);
    }
    public interface OnLostEventListener {
        void onEvent();
    }
    public interface OnReceiveEventListener {
        void onEvent(byte[] buf, int len, String addr, int port);
    }
    public interface OnErrorEventListener {
        void onEvent(String msg);
    }

    private Context context;
    /**
     * The value 2 turns on the auth and keep-alive packets in update and sendAuth; any other value
     * sends discovery probes only.
     */
    private int connectionType = 0;
    private boolean onlyData;
    private DatagramSocket udpSocket;
    /**
     * Time in ms of the last 'B' packet. It is written by the reader thread and read by the timer
     * thread, and onLost sets it back to 0.
     */
    private volatile long timestamp;
    /**
     * True between onFound and onLost; it is read on the timer thread, the reader thread and by
     * isFound callers.
     */
    private volatile boolean found;
    private int discoveryPort;
    /**
     * Explicit target set by setUrl; null means the probes are broadcast instead.
     */
    private String discoveryHost;
    private int discoveredPort;
    /**
     * Source address of the first 'B' packet after a loss; sendBinaryCommand and sendStringCommand
     * send nothing until it is set.
     */
    private String discoveredHost;
    private int discoveryPeriod;
    private Thread discoveryThread;
    private OnFoundEventListener onFound;
    private OnLostEventListener onLost;
    private OnReceiveEventListener onReceive;
    private OnErrorEventListener onError;
    private Timer discoveryTimer;
    private TimerTask discoveryTask;
    /**
     * Id from an "authok" reply; while it is 0, sendAuth sends credentials rather than
     * keep-alives. send copies its low 16 bits into every header.
     */
    private volatile int client_id = 0;

    private String username = "";
    private String userpass = "";
    private String deviceid = "";

    public void setFoundEventListener(OnFoundEventListener eventListener) {
        onFound = eventListener;
    }

    public void setLostEventListener(OnLostEventListener eventListener) {
        onLost = eventListener;
    }

    public void setReceiveEventListener(OnReceiveEventListener eventListener) {
        onReceive = eventListener;
    }

    public void setErrorEventListener(OnErrorEventListener eventListener) {
        onError = eventListener;
    }

    public Network(Context context){
        this.context = context;
    }

    /**
     * Stores the mode flags and resets the target through setUrl. It creates the socket only when
     * none exists, so a repeated start reuses the socket. If opening the socket throws, the
     * exception is swallowed and no reader thread starts, but the timer is still scheduled. The
     * timer first fires after 100 ms and then every period ms.
     */
    public void start(String host, int port, int period, boolean onlyData, int connectionType) {
        this.onlyData = onlyData;
        this.discoveryPeriod = period;
        this.connectionType = connectionType;
        setUrl(host, port);

        try {
            if(udpSocket == null)
            {
                udpSocket = new DatagramSocket();
                udpSocket.setReuseAddress(true);
                udpSocket.setBroadcast(true);
            }

            discoveryThread = new Thread(this, "Socket read thread");
            discoveryThread.start();
        }
        catch (Exception e) {
        }

        // A TimerTask runs on one timer only, so each start schedules a new one.
        discoveryTask = new TimerTask() {
            public void run() {
                update();
            }
        };
        discoveryTimer = new Timer();
        // Timer.schedule throws IllegalArgumentException when period is zero or negative, so
        // period must be positive.
        discoveryTimer.schedule(discoveryTask, 100, period);
    }

    /**
     * sendAuth sends nothing unless all three values are non-empty.
     */
    public void setServerAccount(String name, String pass, String deviceid) {
        this.username = name;
        this.userpass = pass;
        this.deviceid = deviceid;
    }

    /**
     * The finish packet is queued before the socket closes, because the send task needs the
     * socket, and the 100 ms sleep gives that task time to write. Setting udpSocket to null also
     * ends the reader loop in run.
     */
    public void end()
    {
        sendFinish();

        if(discoveryTimer != null)
        {
            discoveryTimer.cancel();
        }
        discoveryTimer = null;
        discoveryThread = null;

        try {
            Thread.sleep(100);
        }
        catch (Exception e) {}

        if(udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
    }

    /**
     * Calls onLost first, so a peer that was found is reported lost and its address cleared. An
     * empty host becomes null, which selects broadcast discovery, and port 0 becomes
     * DISCOVERY_DEFAULT_PORT.
     */
    public void setUrl(String host, int port)
    {
        onLost();
        discoveredHost = null;
        discoveredPort = 0;

        discoveryHost = host;
        if("".equals(discoveryHost))
            discoveryHost = null;

        discoveryPort = port;
        if(discoveryPort == 0)
            discoveryPort = DISCOVERY_DEFAULT_PORT;
    }

    /**
     * Body of the reader thread. It prepares a Looper on this thread, then keeps receiving into a
     * fresh 1500-byte buffer while udpSocket is non-null. Receive errors are ignored, and the loop
     * condition is checked again.
     */
    public void run()
    {
        Looper.prepare();
        while (udpSocket != null) {
            try {
                byte[] buffer = new byte[1500];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpSocket.receive(packet);
                onReceive(packet.getData(), packet.getLength(), packet.getAddress().getHostAddress(), packet.getPort());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Timer tick. With a period of 1000 ms, a peer that is silent for more than 3000 ms is
     * reported lost. Before any packet arrives, timestamp is 0, so the check always passes, but
     * onLost does nothing while found is false.
     */
    private void update()
    {
        if(connectionType == 2) {
            sendAuth();
        }
        sendDiscovery();
        if(System.currentTimeMillis() - timestamp > discoveryPeriod * 3)
            onLost();
    }

    /**
     * Sends only while no peer is found. With client_id 0 it sends an auth object whose values are
     * escaped by JSONObject.quote; otherwise it sends an alive message carrying the id. sendRaw
     * sends these without the 12-byte header.
     */
    private void sendAuth() {
        if (connectionType == 2 && !found) {
            if (!username.isEmpty() && !username.equals("") &&
                    !userpass.isEmpty() && !userpass.equals("") &&
                    !deviceid.isEmpty() && !deviceid.equals("")) {
                if (client_id == 0) {
                    String cmd = "{\"cmd\":\"auth\",\"type\":\"1\",\"user\":" + JSONObject.quote(username) + ",\"pass\":" + JSONObject.quote(userpass) + ",\"devid\":" + JSONObject.quote(deviceid) + "}";
                    byte[] data = cmd.getBytes();
                    sendRaw(data, data.length, discoveryHost, discoveryPort);
                } else {
                    String cmd = "{\"cmd\":\"alive\",\"id\":\"" + client_id + "\"}";
                    byte[] data = cmd.getBytes();
                    sendRaw(data, data.length, discoveryHost, discoveryPort);
                }
            }
        }
    }

    /**
     * The probe is two bytes: 0, then 1 if onlyData is set or 0 if not. The target is the explicit
     * host if there is one, then the discovered peer, and otherwise the Wi-Fi subnet broadcast
     * plus the stored USB broadcast host.
     */
    private void sendDiscovery()
    {
        byte buf[] = new byte[2];
        buf[0] = 0;
        buf[1] = (byte)(onlyData ? 1 : 0);

        if(discoveryHost != null) {
            send(buf, buf.length, discoveryHost, discoveryPort);
        } else if(discoveredHost != null) {
            send(buf, buf.length, discoveredHost, discoveredPort);
        } else {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            int ipAddress = wifiInf.getIpAddress();
            // WifiInfo.getIpAddress puts the first octet in the low byte, so the octets are read
            // from low to high. broadcastIp keeps the first three octets and sets the last to 255,
            // so a.b.c.d becomes a.b.c.255.
            String ip = String.format(Locale.US, "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
            String broadcastIp = String.format(Locale.US, "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), 255);

            SharedPreferences settings = context.getSharedPreferences("connectionSettings", Context.MODE_PRIVATE);
            // The value read from getIpAddress is 0 when there is no client address, so the
            // broadcast host comes from the apbroadcasthost setting.
            if(ip.equals("0.0.0.0")) // AP Mode
                broadcastIp = settings.getString("apbroadcasthost", "192.168.43.255");

            send(buf, buf.length, broadcastIp, discoveryPort);
            // This second probe goes out on every broadcast tick, whichever of the two branches
            // above was taken.
            send(buf, buf.length, settings.getString("usbbroadcasthost", "192.168.42.255"), discoveryPort);
        }
    }

    /**
     * Uses the same target choice as sendDiscovery but sends a one-byte payload of 1.
     */
    private void sendFinish()
    {
        byte buf[] = new byte[1];
        buf[0] = 1;

        if(discoveryHost != null) {
            send(buf, buf.length, discoveryHost, discoveryPort);
        } else if(discoveredHost != null) {
            send(buf, buf.length, discoveredHost, discoveredPort);
        } else {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            int ipAddress = wifiInf.getIpAddress();
            String ip = String.format(Locale.US, "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
            String broadcastIp = String.format(Locale.US, "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), 255);

            SharedPreferences settings = context.getSharedPreferences("connectionSettings", Context.MODE_PRIVATE);
            if(ip.equals("0.0.0.0")) // AP Mode
                broadcastIp = settings.getString("apbroadcasthost", "192.168.43.255");

            send(buf, buf.length, broadcastIp, discoveryPort);
            send(buf, buf.length, settings.getString("usbbroadcasthost", "192.168.42.255"), discoveryPort);
        }
    }

    /**
     * Dispatches on the first byte: '{' is a JSON control reply, 'B' is a packet from the peer,
     * and any other packet is dropped.
     */
    private void onReceive(byte[] buf, int len, String host, int port)
    {
        if( buf[0] == '{') {
            int id = 0;
            String cmd;
            String text = "";
            JSONObject json;

            try {
                json = new JSONObject(new String(buf, "UTF-8"));
                cmd = json.getString("cmd");
            } catch (Exception e1) {
                return;
            }

            // text and id are optional. A missing or non-numeric id leaves 0, so an "authok"
            // without a valid id resets client_id to 0 and the next tick sends credentials again.
            try {text = json.getString("text");} catch (Exception e1) {}
            try {id = Integer.valueOf(json.getString("id"));} catch (Exception e) {}

            switch (cmd) {
                case "authok":
                    client_id = id;
                    break;
                case "error":
                    if (onError != null) {
                        onError.onEvent(text);
                    }
            }


        } else if( buf[0] == 'B') {
            // Every 'B' packet refreshes the liveness time. Only the first packet after a loss
            // calls onFound, so packets from other hosts do not change discoveredHost.
            timestamp = System.currentTimeMillis();

            if(!found)
                onFound(host, port);

            // The listener gets the whole buffer with its header, and len counts the header bytes.
            if(onReceive != null)
                onReceive.onEvent(buf, len, host, port);
        }
    }

    /**
     * onFound runs on the reader thread, while onLost runs on the timer thread and from setUrl.
     * Both are synchronized and recheck found, so each state change and its listener call happen
     * once and never interleave.
     */
    private synchronized void onFound(String host, int port)
    {
        if(!found) {
            found = true;
            discoveredHost = host;
            discoveredPort = port;

            if(onFound != null)
                onFound.onEvent(host, port);
        }
    }

    /**
     * Sets timestamp to 0, so update keeps calling this method, but it does nothing until a peer
     * is found again.
     */
    private synchronized void onLost()
    {
        if(found) {
            found = false;
            discoveredHost = null;
            discoveredPort = 0;
            timestamp = 0;

            if(onLost != null)
                onLost.onEvent();
        }
    }

    public boolean isFound()
    {
        return found;
    }

    /**
     * Sends nothing until a peer is found. The payload is 5, then cmd_type, then the low 16 bits
     * of each parameter in little-endian order; for example, param1 0x1234 becomes the bytes 0x34,
     * 0x12. Higher bits are dropped.
     */
    public void sendBinaryCommand(byte cmd_type, int param1, int param2, int param3)
    {
        if(discoveredHost == null || discoveredPort == 0)
            return;

        byte buf[] = new byte[8];
        buf[0] = 5;
        buf[1] = cmd_type;
        buf[2] = (byte)((param1     ) & 0xFF);
        buf[3] = (byte)((param1 >> 8) & 0xFF);
        buf[4] = (byte)((param2     ) & 0xFF);
        buf[5] = (byte)((param2 >> 8) & 0xFF);
        buf[6] = (byte)((param3     ) & 0xFF);
        buf[7] = (byte)((param3 >> 8) & 0xFF);

        send(buf, buf.length, discoveredHost, discoveredPort);
    }

    /**
     * Sends the string's bytes in the platform default charset, with the header, to the discovered
     * peer only.
     */
    public void sendStringCommand(String cmd) {
        if(discoveredHost == null || discoveredPort == 0)
            return;

        byte[] msg = cmd.getBytes();

        send(msg, msg.length, discoveredHost, discoveredPort);
    }

    /**
     * The remaining header bytes stay zero. The arraycopy is outside the try, so a len larger than
     * msg.length throws to the caller. Address lookup and send failures are swallowed, and the
     * packet is dropped.
     */
    public void send(byte[] msg, int len, String host, int port)
    {
        // Header: 'B' marker, client id (little endian) in bytes 8-9
        byte real_msg[] = new byte[len + HEADER_LEN];
        real_msg[0] = 'B';
        real_msg[8] = (byte) (client_id & 0xFF);
        real_msg[9] = (byte) ((client_id >> 8) & 0xFF);

        System.arraycopy(msg, 0, real_msg, HEADER_LEN, len);

        try {
            DatagramPacket packet = new DatagramPacket(real_msg, real_msg.length);
            packet.setAddress(InetAddress.getByName(host));
            packet.setPort(port);

            RequestTask requestTask = new RequestTask();
            requestTask.execute(packet);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same as send, but the datagram carries msg exactly as given, without the 12-byte header.
     */
    public void sendRaw(byte[] msg, int len, String host, int port)
    {
        try {
            DatagramPacket packet = new DatagramPacket(msg, len);
            packet.setAddress(InetAddress.getByName(host));
            packet.setPort(port);

            RequestTask requestTask = new RequestTask();
            requestTask.execute(packet);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Each datagram gets its own task, and doInBackground writes it on a background thread through
     * the shared socket. If the socket is null or closed, the write throws and the exception is
     * ignored.
     */
    class RequestTask extends AsyncTask<DatagramPacket, String, String> {
        @Override
        protected String doInBackground(DatagramPacket...msg) {
            try {
                udpSocket.send(msg[0]);
            } catch (Exception e) { }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
