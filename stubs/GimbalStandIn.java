/*
 * Stand-in for the gimbal device and the relay server, which cannot be had here. It is not the
 * real device: it keeps a small camera and gimbal state of its own and speaks the wire format that
 * Network, DataParser and VideoReceiver read and write, on this machine's loopback.
 *
 *   java stubs/GimbalStandIn.java [port] [user pass deviceid]
 *
 * Without an account it is a device: every client's discovery is answered. With one it is a relay
 * server: headerless {"cmd":"auth"} messages get {"cmd":"authok","id":"N"} or {"cmd":"error"}, and
 * only discoveries that carry an issued client id in their header are answered. Each period it
 * sends each client telemetry packets and, unless its discovery asked for data only, video packets.
 * It prints one line for every command it receives.
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GimbalStandIn {
    static final int HEADER_LEN = 12;
    static final int PERIOD_MS = 500;
    static final List<String> VIDEO_MODES = Arrays.asList("", "auto", "shutter", "aperture", "manual");
    static final List<String> SCENES = Arrays.asList("standard", "scenery", "soft", "custom");
    static final List<String> ASPECTS = Arrays.asList("4:3", "16:9");
    static final Map<String, Integer> COLORS = Map.ofEntries(Map.entry("none", 0), Map.entry("art", 1),
            Map.entry("black white", 4), Map.entry("vivid", 5), Map.entry("d-cinelike", 6), Map.entry("portrait", 7),
            Map.entry("beach", 14), Map.entry("dream", 16), Map.entry("classic", 18), Map.entry("nostalgia", 19),
            Map.entry("d-log", 23));
    static final Map<String, Integer> WHITE_BALANCES = Map.of("auto", 0, "sunny", 1, "cloudy", 2, "incandescent", 4, "neon", 5);
    static final Map<String, Integer> RESOLUTIONS = Map.of("1280x720", 4, "1920x1080", 10, "3840x2160", 16, "4096x2160", 22, "2704x1520", 24);
    static final List<String> FRAME_RATES = Arrays.asList("", "24", "25", "30", "48", "50", "60", "120");

    final DatagramSocket socket;
    final String[] account;
    final Map<SocketAddress, Boolean> clients = new ConcurrentHashMap<>(); // address -> only data
    final Set<Integer> issuedIds = ConcurrentHashMap.newKeySet();

    // Device state, as the telemetry reports it.
    int pan, tilt, roll, panSpeed, tiltSpeed;
    int battery = 80, zoom = 100, zoomDirection;
    int videoMode = 1, aspect = 1, scene, color, ev = 3, whiteBalance, resolution = 10, frameRate = 3, iso = 400;
    int cameraMode = 1, jpegLeft = 900, recordSeconds;
    boolean recording, shooting, orientationLocked;
    long recordStart;

    GimbalStandIn(int port, String[] account) throws Exception {
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        this.account = account;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4242;
        String[] account = args.length > 3 ? Arrays.copyOfRange(args, 1, 4) : null;
        GimbalStandIn standIn = new GimbalStandIn(port, account);
        System.out.println("stand-in " + (account == null ? "device" : "relay server") + " on 127.0.0.1:" + port);
        Thread sender = new Thread(standIn::sendLoop);
        sender.setDaemon(true);
        sender.start();
        standIn.receiveLoop();
    }

    void receiveLoop() throws Exception {
        byte[] buffer = new byte[1500];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            synchronized (this) {
                receive(data, packet.getSocketAddress());
            }
        }
    }

    void receive(byte[] data, SocketAddress from) throws Exception {
        if (data.length > 0 && data[0] == '{') {
            serverMessage(new String(data, StandardCharsets.UTF_8), from);
            return;
        }
        if (data.length <= HEADER_LEN || data[0] != 'B') return;
        int clientId = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
        byte[] payload = Arrays.copyOfRange(data, HEADER_LEN, data.length);
        if (payload[0] == 0 && payload.length == 2) {
            if (account == null || issuedIds.contains(clientId)) {
                if (clients.put(from, payload[1] != 0) == null)
                    System.out.println(from + " discovery, client id " + clientId + (payload[1] != 0 ? ", data only" : ", with video"));
            }
        } else if (payload[0] == 1 && payload.length == 1) {
            clients.remove(from);
            System.out.println(from + " finish");
        } else if (payload[0] == 5 && payload.length == 8) {
            move(payload[1], (short) (payload[2] & 0xFF | payload[3] << 8), (short) (payload[4] & 0xFF | payload[5] << 8));
        } else if (payload[0] == '{') {
            command(new String(payload, StandardCharsets.UTF_8));
        }
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    void serverMessage(String json, SocketAddress from) throws Exception {
        System.out.println(from + " server " + json);
        String reply;
        switch (field(json, "cmd")) {
            case "auth":
                if (account != null && account[0].equals(field(json, "user")) && account[1].equals(field(json, "pass"))
                        && account[2].equals(field(json, "devid"))) {
                    int id = issuedIds.size() + 1;
                    issuedIds.add(id);
                    reply = "{\"cmd\":\"authok\",\"id\":\"" + id + "\"}";
                } else {
                    reply = "{\"cmd\":\"error\",\"text\":\"Wrong user name, password or device id\"}";
                }
                break;
            case "alive":
                return;
            default:
                reply = "{\"cmd\":\"error\",\"text\":\"Unknown command\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, from));
    }

    void move(int type, int param1, int param2) {
        System.out.println("move " + (type == 0 ? "absolute " : type == 1 ? "relative " : "type " + type + " ") + param1 + " " + param2);
        if (type == 0) {
            pan = param1;
            tilt = param2;
        } else if (type == 1) {
            panSpeed = param1;
            tiltSpeed = param2;
        }
    }

    void command(String json) {
        System.out.println("command " + json);
        String param = field(json, "param");
        String value = field(json, "value1");
        switch (field(json, "cmd")) {
            case "camera":
                if ("mode".equals(param)) cameraMode = "video".equals(value) ? 1 : 0;
                break;
            case "record":
                recording = "start".equals(param);
                recordStart = System.currentTimeMillis();
                recordSeconds = 0;
                break;
            case "shot":
                shooting = true;
                jpegLeft--;
                break;
            case "zoom":
                zoomDirection = Integer.parseInt(value);
                break;
            case "orientation":
                orientationLocked = "lock".equals(param);
                break;
            case "color":
                color = COLORS.getOrDefault(param, color);
                break;
            case "scene":
                scene = SCENES.contains(param) ? SCENES.indexOf(param) : scene;
                break;
            case "wb":
                whiteBalance = "custom".equals(param) ? 3 : WHITE_BALANCES.getOrDefault(param, whiteBalance);
                break;
            case "video_mode":
                videoMode = VIDEO_MODES.contains(param) ? VIDEO_MODES.indexOf(param) : videoMode;
                break;
            case "video_resolution": {
                String[] parts = param.split("@");
                if (parts.length == 2 && RESOLUTIONS.containsKey(parts[0]) && FRAME_RATES.contains(parts[1])) {
                    resolution = RESOLUTIONS.get(parts[0]);
                    frameRate = FRAME_RATES.indexOf(parts[1]);
                }
                break;
            }
            case "video_aspect":
                aspect = ASPECTS.contains(param) ? ASPECTS.indexOf(param) : aspect;
                break;
            default: // pitch and position commands have no telemetry field
                break;
        }
    }

    void sendLoop() {
        long start = System.currentTimeMillis();
        try {
            while (true) {
                Thread.sleep(PERIOD_MS);
                synchronized (this) {
                    step(System.currentTimeMillis() - start);
                    for (Map.Entry<SocketAddress, Boolean> client : clients.entrySet()) {
                        for (byte[] telemetry : telemetry()) send(0, telemetry, client.getKey());
                        if (!client.getValue()) for (byte[] nal : video()) send(1, nal, client.getKey());
                    }
                    shooting = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void step(long uptime) {
        pan = Math.max(-18000, Math.min(18000, pan + panSpeed));
        tilt = Math.max(-9000, Math.min(9000, tilt + tiltSpeed));
        zoom = Math.max(100, Math.min(400, zoom + 10 * zoomDirection));
        battery = Math.max(0, 80 - (int) (uptime / 60000));
        if (recording) recordSeconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
    }

    void send(int type, byte[] payload, SocketAddress to) throws Exception {
        byte[] packet = new byte[HEADER_LEN + payload.length];
        packet[0] = 0x42;
        packet[1] = (byte) type;
        System.arraycopy(payload, 0, packet, HEADER_LEN, payload.length);
        socket.send(new DatagramPacket(packet, packet.length, to));
    }

    static void put16(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }

    static void put32(byte[] b, int at, long value) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (value >> (8 * i));
    }

    List<byte[]> telemetry() {
        byte[] position = new byte[7];
        put16(position, 1, pan);
        put16(position, 3, tilt);
        put16(position, 5, roll);

        byte[] power = new byte[7];
        power[0] = 1;
        put16(power, 1, battery);
        put16(power, 3, 11000 + battery * 20);

        byte[] image = new byte[25];
        image[0] = 2;
        image[1] = (byte) videoMode;
        image[2] = (byte) aspect;
        image[3] = (byte) scene;
        image[4] = (byte) color;
        image[5] = (byte) ev;
        image[6] = (byte) whiteBalance;
        image[7] = (byte) resolution;
        image[8] = (byte) frameRate;
        image[9] = 56;
        put16(image, 10, iso);
        put16(image, 12, 0x8000 | 500); // shutter setting 1/500
        image[15] = 1;
        put16(image, 17, 280);
        put16(image, 21, 0x8000 | 250); // shutter 1/250
        image[24] = 2;

        byte[] zoomState = new byte[7];
        zoomState[0] = 3;
        put16(zoomState, 1, zoom);

        byte[] record = new byte[17];
        record[0] = 7;
        record[1] = (byte) cameraMode;
        record[2] = (byte) ((recording ? 2 << 6 : 0) | (shooting ? 1 << 3 : 0));
        put32(record, 3, 15500);
        put32(record, 7, jpegLeft);
        put32(record, 11, 7200 - recordSeconds);
        put16(record, 15, recordSeconds);

        byte[] orientation = new byte[7];
        orientation[0] = 8;
        orientation[1] = (byte) (orientationLocked ? 1 : 0);

        return Arrays.asList(position, power, image, zoomState, record, orientation);
    }

    static List<byte[]> video() {
        // A parameter set and a slice, as H.264 Annex-B units cut at 00 00 00 01 start codes.
        return Arrays.asList(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, (byte) 0xe9, 0x40},
                new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80},
                new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0, 0x33, (byte) 0xff});
    }
}
