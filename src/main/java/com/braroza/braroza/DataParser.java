/*
 * Decodes packets from a camera stabilizer link and shows their contents in an activity's views.
 * parse checks a sync byte and a packet-type byte. It then either passes the payload after a fixed
 * header to parseTelemetry, or sends it as a UDP datagram to a loopback port set through
 * setVideoPort. parseTelemetry picks a telemetry kind from the payload's first byte and decodes
 * little-endian fields into label text. Every view change is posted through runOnUiThread, so
 * parsing can run on a worker thread while widgets are touched only on the UI thread. All views
 * are looked up once in the constructor, which must therefore run after the activity's layout is
 * in place.
 */
package com.braroza.braroza;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class DataParser {
    /**
     * The ordinal of each constant is the wire code carried in the second header byte, and parse
     * indexes values() with it, so the order must match the sender and new kinds can only go at
     * the end.
     */
    public enum PacketType {
        TYPE_DATA,
        TYPE_VIDEO,
        TYPE_AUDIO
    }

    /**
     * The ordinal is the command code in the first payload byte, looked up through values() in
     * parseTelemetry; inserting or reordering constants would shift every code after the change.
     */
    public enum TelemetryType {
        TELEMETRY_POSITION,         //Информация о значении положения стабилизатора в пространстве
        TELEMETRY_POWER,            //Информация о состоянии аккумуляторной батареи стабилизатора
        TELEMETRY_IMAGE,
        TELEMETRY_ZOOM,             //Информация о текущем состоянии зума камеры
        TELEMETRY_RCSTATE,          //Информация о состоянии устройств ручного управления
        TELEMETRY_CONNECTIONSTATE,  //Информация о состоянии соединения
        TELEMETRY_DEVICESTATUS1,
        TELEMETRY_RECSTATUS,         //Информация о текущем режиме работы и времени записи
        TELEMETRY_ORIENTATION,       //Информация об ориентации камеры в режиме автоматического выбора ориентации
        TELEMETRY_WLANSTATUS,
        TELEMETRY_RAWPOSITION
    };

    public interface OnVideoPacketEventListener {
        void onEvent(byte[] bbuffer, int packet_size);
    }

    public interface OnLockChangeEventListener {
        void onEvent(boolean locked);
    }

    private OnVideoPacketEventListener onVideoPacket;
    private OnLockChangeEventListener onLockChange;
    private long messageTimestamp;

    /**
     * Bytes skipped before the payload in both data and video packets; of these, parse reads only
     * byte 0 (sync) and byte 1 (packet type).
     */
    final int PACKET_HEADER_LEN = 12;

    /**
     * Bound in the constructor and used only to send forwarded video; if binding failed it stays
     * null, forwarding then throws inside parse's catch, and each video packet is dropped.
     */
    private DatagramSocket udpSocket;
    private InetAddress localhostAddress;
    /**
     * Loopback destination port for video payloads; zero, the value set in the constructor, means
     * forwarding is off.
     */
    private int videoPort;

    /**
     * Its visibility decides whether image telemetry also moves the control-tab spinners.
     */
    final FrameLayout cameraSettingsBlock;

    private Activity activity;

    private final TextView field_battery_level;
    private final TextView field_voltage;
    private final TextView field_zoom;

    private final TextView field_ev;
    private final TextView field_video_resolution;
    private final TextView field_video_fps;
    private final TextView field_iso;
    private final TextView field_shutter;

    private final TextView field_rec_state;
    private final TextView field_rec_time;
    private final TextView field_rec_time_max;
    private final TextView field_rec_time_splitter;

    private final TextView field_free_space;
    private final TextView field_jpeg_left;
    private final TextView field_photomode;
    private final TextView field_ae_locked;
    private final TextView field_aperture;

    private final TextView field_pan;
    private final TextView field_tilt;
    private final TextView field_roll;

    private final TextView field_wb;
    private final TextView field_wb_temp;
    private final TextView field_orientation_locked;
    private final TextView field_color_mode;
    private final TextView field_video_mode;

    private final ImageButton photoModeButton;
    private final ImageButton videoModeButton;
    private final ImageButton photoModeActiveButton;
    private final ImageButton videoModeActiveButton;
    private final ImageButton recordStartButton;
    private final ImageButton recordStopButton;
    private final ImageButton photoShotButton;

    private final Button orientationLockButton;
    private final Button orientationUnlockButton;

    final Spinner spinner_aspect;
    final Spinner spinner_resolution;
    final Spinner spinner_mode;
    final Spinner spinner_wb;
    final Spinner spinner_scene;
    final Spinner spinner_colors;

    /**
     * findViewById returns null for ids not in the current layout, so the activity must have set
     * its content view before this runs, or the final view fields hold null for good.
     */
    public DataParser(Activity activity) {
        this.activity = activity;

        videoPort = 0;

        cameraSettingsBlock = (FrameLayout) this.activity.findViewById(R.id.cameraSettingsBlock);

        field_battery_level = (TextView) this.activity.findViewById(R.id.battery_level);
        field_voltage = (TextView) this.activity.findViewById(R.id.voltage);
        field_zoom = (TextView) this.activity.findViewById(R.id.zoom_value);
        field_ev = (TextView) this.activity.findViewById(R.id.ev);
        field_video_resolution = (TextView) this.activity.findViewById(R.id.video_resolution);
        field_video_fps = (TextView) this.activity.findViewById(R.id.video_fps);
        field_iso = (TextView) this.activity.findViewById(R.id.iso);
        field_shutter = (TextView) this.activity.findViewById(R.id.shutter);
        field_rec_state = (TextView) this.activity.findViewById(R.id.rec_state);
        field_rec_time = (TextView) this.activity.findViewById(R.id.rec_time);
        field_rec_time_max = (TextView) this.activity.findViewById(R.id.rec_time_max);
        field_rec_time_splitter = (TextView) this.activity.findViewById(R.id.rec_time_splitter);
        field_free_space = (TextView) this.activity.findViewById(R.id.free_space);
        field_jpeg_left = (TextView) this.activity.findViewById(R.id.jpeg_left);
        field_photomode = (TextView) this.activity.findViewById(R.id.value_photomode);
        field_ae_locked = (TextView) this.activity.findViewById(R.id.ae_locked);
        field_aperture = (TextView) this.activity.findViewById(R.id.aperture);
        field_pan = (TextView) this.activity.findViewById(R.id.pan);
        field_tilt = (TextView) this.activity.findViewById(R.id.tilt);
        field_roll = (TextView) this.activity.findViewById(R.id.roll);
        field_wb = (TextView) this.activity.findViewById(R.id.wb);
        field_wb_temp = (TextView) this.activity.findViewById(R.id.wb_temp);
        field_orientation_locked = (TextView) this.activity.findViewById(R.id.orientation_locked);
        field_color_mode = (TextView) this.activity.findViewById(R.id.color_mode);
        field_video_mode = (TextView) this.activity.findViewById(R.id.video_mode);

        photoModeButton = (ImageButton) this.activity.findViewById(R.id.photoModeButton);
        videoModeButton = (ImageButton) this.activity.findViewById(R.id.videoModeButton);
        photoModeActiveButton = (ImageButton) this.activity.findViewById(R.id.photoModeActiveButton);
        videoModeActiveButton = (ImageButton) this.activity.findViewById(R.id.videoModeActiveButton);
        recordStartButton = (ImageButton) this.activity.findViewById(R.id.recordStartButton);
        recordStopButton = (ImageButton) this.activity.findViewById(R.id.recordStopButton);
        photoShotButton = (ImageButton) this.activity.findViewById(R.id.photoShotButton);

        orientationLockButton = (Button) this.activity.findViewById(R.id.orientationLockButton);
        orientationUnlockButton = (Button) this.activity.findViewById(R.id.orientationUnlockButton);

        spinner_aspect = (Spinner) this.activity.findViewById(R.id.spinner_aspect);
        spinner_resolution = (Spinner) this.activity.findViewById(R.id.spinner_resolution);
        spinner_mode = (Spinner) this.activity.findViewById(R.id.spinner_mode);
        spinner_wb = (Spinner) this.activity.findViewById(R.id.spinner_wb);
        spinner_scene = (Spinner) this.activity.findViewById(R.id.spinner_scene);
        spinner_colors = (Spinner) this.activity.findViewById(R.id.spinner_colors);

        // Failures here and in the socket setup are swallowed and leave the field null, so
        // problems show up later as dropped video packets inside parse rather than as a
        // constructor failure.
        try {
            localhostAddress = InetAddress.getByName("127.0.0.1");
        }catch(Exception e){

        }

        try {
            // Port 0 asks the system for any free local port, which is enough because this socket
            // only sends.
            udpSocket = new DatagramSocket(0);
        }catch (Exception e){

        }
    }

    public void setVideoPacketEventListener(OnVideoPacketEventListener eventListener) {
        onVideoPacket = eventListener;
    }

    public void setOnLockChangeEventListener(OnLockChangeEventListener eventListener) {
        onLockChange = eventListener;
    }

    public void setVideoPort(int port){
        videoPort = port;
    }

    /**
     * After this, send fails for later video packets and parse's catch drops them.
     */
    public void close(){
        if(udpSocket != null)
            udpSocket.close();
    }

    /**
     * Expects msg to hold len valid bytes that begin with a 12-byte header. Null input, len below
     * two, len past the array end, or a first byte other than the sync value makes the call return
     * without any effect.
     */
    public void parse(byte[] msg, int len) {
        if (msg == null || len < 2 || msg.length < len) return;

        byte sync = msg[0];

        if (sync == (byte) 0x42) {

            messageTimestamp = System.currentTimeMillis();

            PacketType[] packetTypes = PacketType.values();
            // Java bytes are signed, so a type byte of 0x80 or above arrives negative; the range
            // check rejects it along with codes past the last PacketType, and TYPE_AUDIO has no
            // case so it is ignored.
            int typeIndex = msg[1];
            if (typeIndex < 0 || typeIndex >= packetTypes.length) return;

            PacketType pType = packetTypes[typeIndex];
            switch (pType) {
                case TYPE_DATA:
                    try {
                        // copyOfRange throws when len is below the header length. Any decoding
                        // error in parseTelemetry, such as reading past a short payload, also
                        // lands in this catch, so one bad packet is dropped and later ones still
                        // parse.
                        byte[] buf = Arrays.copyOfRange(msg,PACKET_HEADER_LEN,len);
                        parseTelemetry(buf, buf.length);
                    }catch (Exception e){

                    }
                    break;
                case TYPE_VIDEO:

                    // Video is discarded until setVideoPort supplies a port.
                    if(videoPort == 0) break;

                    // Forward the video payload (without header) to the local UDP port
                    try {
                        // When len is below the header length the length argument is negative,
                        // which the DatagramPacket constructor rejects; the catch then drops the
                        // packet.
                        DatagramPacket packet = new DatagramPacket(msg, PACKET_HEADER_LEN, len-PACKET_HEADER_LEN);
                        packet.setAddress(localhostAddress);
                        packet.setPort(videoPort);
                        udpSocket.send(packet);
                    }catch(Exception e){

                    }

            }
        }
    }

    /**
     * Receives only the payload after the header. A payload starting with '{' goes to the JSON
     * path; anything else is binary, with the command code in byte 0 and fields at fixed offsets
     * after it.
     */
    private void parseTelemetry(byte[] msg_byte, int len) {

        if(msg_byte.length == 0) return;

        if(msg_byte[0] == '{'){
            try {
                String msg = new String(msg_byte, "UTF-8");
                parseTelemetryJSON(msg);
            } catch(Exception e){

            }
        } else {

            // Masking with 0xFF makes every value unsigned 0-255 before fields are built by
            // shifting; for example 0xC8 becomes 200 rather than -56.
            short[] msg = new short[msg_byte.length];
            for(int i=0;i<msg_byte.length;i++){
                msg[i] = (short) (msg_byte[i] & 0xFF);
            }

            short cmd = msg[0];
            TelemetryType[] telemetryTypes = TelemetryType.values();
            // Binary payloads need at least seven bytes for the command plus three 16-bit fields.
            // Cases that read further offsets depend on the catch in parse when the payload is
            // shorter.
            if (cmd < 0 || cmd >= telemetryTypes.length || msg.length < 7) return;

            // Each pair is little-endian and the cast to short makes it signed: bytes 0x18, 0xFC
            // form 0xFC18, which is -1000.
            short param1 = (short) (msg[1] + (msg[2] << 8));
            short param2 = (short) (msg[3] + (msg[4] << 8));
            short param3 = (short) (msg[5] + (msg[6] << 8));
            // The low byte of the first field alone, used for bit tests in the device-status case.
            short param1b = msg[1];

            TelemetryType pCmd = telemetryTypes[cmd];
            switch (pCmd) {
                case TELEMETRY_POSITION:

                    // Angles arrive in hundredths of a degree, so a raw -1000 becomes -10.0 and is
                    // shown rounded to one decimal.
                    final double pan = param1 / 100.0;
                    final double tilt = param2 / 100.0;
                    final double roll = param3 / 100.0;

                    // The values are captured in final locals first, so the runnable shows this
                    // packet's numbers even though it runs later on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            field_pan.setText(MakeDoubleText(pan, 0.1));
                            field_tilt.setText(MakeDoubleText(tilt, 0.1));
                            field_roll.setText(MakeDoubleText(roll, 0.1));
                        }
                    });

                    break;

                case TELEMETRY_ORIENTATION:

                    // A byte 1 of exactly 1 means locked: the lock button hides, the unlock button
                    // shows, and the label turns yellow. Any other value reverses the buttons and
                    // greys the label.
                    final short orientation_lock = msg[1];

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (orientation_lock == 1) {
                                orientationLockButton.setVisibility(View.INVISIBLE);
                                orientationUnlockButton.setVisibility(View.VISIBLE);
                                field_orientation_locked.setTextColor(orientation_lock == 1 ? Color.YELLOW : Color.GRAY);
                            } else {
                                orientationLockButton.setVisibility(View.VISIBLE);
                                orientationUnlockButton.setVisibility(View.INVISIBLE);
                                field_orientation_locked.setTextColor(orientation_lock == 1 ? Color.YELLOW : Color.GRAY);
                            }
                        }
                    });

                    break;

                case TELEMETRY_POWER:

                    // Field 1 is the charge in percent and field 2 is in millivolts, so a raw
                    // 12600 shows as 12.6V.
                    final short battery = param1;
                    final double voltage = param2 / 1000.0;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            field_battery_level.setText(battery + "%");
                            field_voltage.setText(MakeDoubleText(voltage, 0.01) + "V");

                            // At 15 percent or below the level is drawn red, otherwise white, so
                            // the color returns to white on the first packet after recovery.
                            if (battery <= 15) {
                                field_battery_level.setTextColor(Color.RED);
                            } else {
                                field_battery_level.setTextColor(Color.WHITE);
                            }
                        }
                    });


                    break;

                case TELEMETRY_IMAGE:

                    String shot_mode_str = "";

                    // The image payload is read at fixed offsets up to index 24, so it needs at
                    // least 25 bytes; a shorter one throws here before anything is posted to the
                    // UI. In the tables below, a code not listed leaves an empty label unless a
                    // default is given.
                    final short shot_mode = msg[24];
                    switch (shot_mode) {
                        case 0:
                            shot_mode_str = "RAW";
                            break;
                        case 1:
                            shot_mode_str = "JPG";
                            break;
                        case 2:
                            shot_mode_str = "JPG+RAW";
                            break;
                    }

                    final String shot_mode_str_final = shot_mode_str;

                    // A byte 15 of 1 marks auto exposure as locked, shown later by coloring the AE
                    // label yellow.
                    final short ae = msg[15];

                    String video_mode_str = "";

                    final short video_mode = msg[1];
                    // Byte 1 codes 1 to 4 name the exposure mode; the same text fills the mode
                    // label and selects the mode spinner entry.
                    switch (video_mode) {
                        case 1:
                            video_mode_str = "auto";
                            break;
                        case 2:
                            video_mode_str = "shutter";
                            break;
                        case 3:
                            video_mode_str = "aperture";
                            break;
                        case 4:
                            video_mode_str = "manual";
                            break;
                    }

                    final String video_mode_str_final = video_mode_str;

                    final short aspect_ratio = msg[2];
                    // Zero means 4:3 and any other aspect byte maps to 16:9.
                    final String aspect_ratio_fullstr = aspect_ratio == 0 ? "4:3" : "16:9";

                    final short scene = msg[3];
                    String scene_str = "";
                    switch (scene) {
                        case 0:
                            scene_str = "standard";
                            break;
                        case 1:
                            scene_str = "scenery";
                            break;
                        case 2:
                            scene_str = "soft";
                            break;
                        case 3:
                            scene_str = "custom";
                            break;
                    }
                    String scene_fullstr_final = scene_str;

                    // Color codes are sparse, so a code outside the listed ones, such as 2, leaves
                    // the color label empty.
                    final short color_mode = msg[4];
                    String color_mode_str = "";
                    switch (color_mode) {
                        case 0:
                            color_mode_str = "none";
                            break;
                        case 1:
                            color_mode_str = "art";
                            break;
                        case 4:
                            color_mode_str = "black white";
                            break;
                        case 5:
                            color_mode_str = "vivid";
                            break;
                        case 6:
                            color_mode_str = "d-cinelike";
                            break;
                        case 7:
                            color_mode_str = "portrait";
                            break;
                        case 14:
                            color_mode_str = "beach";
                            break;
                        case 16:
                            color_mode_str = "dream";
                            break;
                        case 18:
                            color_mode_str = "classic";
                            break;
                        case 19:
                            color_mode_str = "nostalgia";
                            break;
                        case 23:
                            color_mode_str = "d-log";
                            break;
                    }
                    String color_mode_str_final = color_mode_str;

                    // EV is a signed byte in tenths
                    byte ev_mode = msg_byte[5];
                    // Reading msg_byte rather than the unsigned copy keeps the sign: 0xF9 gives -7
                    // and shows "-0.7", while 5 shows "+0.5".
                    double ev = ev_mode / 10.0;
                    String ev_mode_str = "";
                    if(ev_mode>0){
                        ev_mode_str = "+"+ev;
                    }
                    if(ev_mode<0){
                        ev_mode_str = ""+ev;
                    }
                    if(ev_mode==0){
                        ev_mode_str = "0";
                    }

                    String ev_mode_str_final = ev_mode_str;

                    final short wb_mode = msg[6];
                    // Codes outside the table, including 3, fall back to "custom" instead of an
                    // empty label.
                    String wb_mode_str = "custom";

                    switch(wb_mode) {
                        case 0: wb_mode_str = "auto"; break;
                        case 1: wb_mode_str = "sunny"; break;
                        case 2: wb_mode_str = "cloudy"; break;
                        case 4: wb_mode_str = "incandescent"; break;
                        case 5: wb_mode_str = "neon"; break;
                    }

                    String wb_mode_str_final = wb_mode_str;

                    final short video_resolution = msg[7];
                    String video_resolution_str = "";
                    String video_resolution_fullstr = "";

                    // The short text fills the image-tab label. The full WxH form is later joined
                    // with the fps text, as in "1920x1080@30", to find the resolution spinner
                    // entry.
                    switch(video_resolution){
                        case 4:
                            video_resolution_str = "720";
                            video_resolution_fullstr="1280x720";
                            break;
                        case 10:
                            video_resolution_str = "1080";
                            video_resolution_fullstr="1920x1080";
                            break;
                        case 16:
                            video_resolution_str = "2160";
                            video_resolution_fullstr="3840x2160";
                            break;
                        case 22:
                            video_resolution_str = "4K";
                            video_resolution_fullstr="4096x2160";
                            break;
                        case 24:
                            video_resolution_str = "2.7K";
                            video_resolution_fullstr="2704x1520";
                            break;
                    }

                    String video_resolution_str_final = video_resolution_str;
                    String video_resolution_fullstr_final = video_resolution_fullstr;

                    final short video_fps = msg[8];
                    String video_fps_str = "";

                    switch(video_fps){
                        case 1:video_fps_str = "24"; break;
                        case 2:video_fps_str = "25"; break;
                        case 3:video_fps_str = "30"; break;
                        case 4:video_fps_str = "48"; break;
                        case 5:video_fps_str = "50"; break;
                        case 6:video_fps_str = "60"; break;
                        case 7:video_fps_str = "120"; break;
                    }

                    String video_fps_str_final = video_fps_str;

                    final short wb_temperature = msg[9];
                    // Byte 9 counts hundreds of kelvin, so 56 shows as 5600K.
                    String wb_temperature_str_final = (wb_temperature * 100)+"K";

                    // ISO is a little-endian pair in bytes 10-11: 0x90, 0x01 gives 0x0190, which
                    // is 400.
                    final short iso = (short) (msg[10] + (msg[11] << 8));

                    // Shutter: high bit of the second byte marks a 1/x value, zero means whole seconds
                    String shutter_config_stopsign = "";
                    short shutter_config=0;
                    String shutter_config_str = "";

                    // For the configured shutter, a zero byte 13 means byte 12 counts whole
                    // seconds. If byte 13 has its high bit set, bytes 12-13 without that bit form
                    // a 1/x denominator. Byte 14 is a digit appended after a dot.
                    final short shutter_config_float=msg[14];
                    if(msg[13]==0){
                        shutter_config_stopsign = "\"";
                        shutter_config = msg[12];
                        shutter_config_str = shutter_config+(shutter_config_float>0?"."+shutter_config_float:"")+shutter_config_stopsign;
                    }
                    else if(msg[13]>=128){
                        shutter_config = (short)(msg[12]+ ((msg[13]-128)<<8));
                        shutter_config_str = "1/"+shutter_config+(shutter_config_float>0?"."+shutter_config_float:"")+shutter_config_stopsign;
                    }

                    // The actual shutter in bytes 21-23 uses the same encoding. A byte 22 of 0x81
                    // with a byte 21 of 0xF4 gives 244 + (1 << 8) = 500, shown as "1/500". A zero
                    // byte 22, with 2 in byte 21 and 5 in byte 23, shows 2.5 seconds with a
                    // trailing quote.
                    String shutter_stopsign = "";
                    String shutter_str = "";
                    short shutter=0;
                    final short shutter_float=msg[23];
                    if(msg[22]==0){
                        shutter_stopsign = "\"";
                        shutter = msg[21];
                        shutter_str = shutter+(shutter_float>0?"."+shutter_float:"")+shutter_stopsign;
                    }
                    else if(msg[22]>=128){
                        shutter = (short)(msg[21]+ ((msg[22]-128)<<8));
                        shutter_str = shutter+(shutter_float>0?"."+shutter_float:"")+shutter_stopsign;
                        shutter_str  = "1/"+shutter_str;
                    }

                    // A decoded zero, or a byte 22 from 1 to 127 that matches neither branch and
                    // leaves shutter at 0, clears the label.
                    if(shutter==0){
                        shutter_str = "";
                    }

                    final String shutter_str_final = shutter_str;

                    // Bytes 17-18 hold the f-number in hundredths. Whole numbers round to units
                    // and others to tenths, so 400 shows "4.0" and 280 shows "2.8".
                    final double aperture = (short)(msg[17]+ (msg[18]<<8))/100.0;
                    String aperture_str=aperture==Math.floor(aperture)?MakeDoubleText(aperture,1.0):MakeDoubleText(aperture,0.1);
                    aperture_str = aperture_str.replace(',','.');

                    final String aperture_str_final = aperture_str;

                    // Every label is set from values prepared above, so the UI thread shows a
                    // consistent snapshot of this one packet.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //IMAGE TAB
                            field_ev.setText(ev_mode_str_final);

                            field_video_resolution.setText(video_resolution_str_final);

                            field_video_fps.setText(video_fps_str_final);
                            field_iso.setText(iso + "");

                            field_shutter.setText(shutter_str_final);

                            field_photomode.setText(shot_mode_str_final);
                            field_ae_locked.setTextColor(ae == 1 ? Color.YELLOW : Color.GRAY);

                            field_aperture.setText(aperture_str_final);

                            field_wb.setText(wb_mode_str_final);
                            field_wb_temp.setText(wb_temperature_str_final);

                            field_color_mode.setText(color_mode_str_final);
                            field_video_mode.setText(video_mode_str_final);

                            //CONTROL TAB

                            int currentState = cameraSettingsBlock.getVisibility();

                            if(currentState == View.VISIBLE) {

                                // onLockChange gets true before and false after the spinner
                                // updates and their selection events, so keep every setSelection
                                // between the two calls.
                                // Spinners are only touched while the settings block is visible.
                                if (onLockChange != null) {
                                    onLockChange.onEvent(true);
                                }

                                ArrayAdapter<CharSequence> arrayAdapter;

                                // Each spinner is positioned by finding the decoded label text in
                                // a string array resource, so the label strings above must match
                                // that resource's entries exactly. Passing false to setSelection
                                // skips the selection animation.
                                arrayAdapter = ArrayAdapter.createFromResource(activity, R.array.mode_array, R.layout.spinner_item);
                                spinner_mode.setSelection(arrayAdapter.getPosition(video_mode_str_final), false);

                                arrayAdapter = ArrayAdapter.createFromResource(activity, R.array.resolution_array, R.layout.spinner_item);
                                spinner_resolution.setSelection(arrayAdapter.getPosition(video_resolution_fullstr_final + "@" + video_fps_str_final), false);

                                arrayAdapter = ArrayAdapter.createFromResource(activity, R.array.scene_array, R.layout.spinner_item);
                                spinner_scene.setSelection(arrayAdapter.getPosition(scene_fullstr_final), false);

                                arrayAdapter = ArrayAdapter.createFromResource(activity, R.array.aspect_array, R.layout.spinner_item);
                                spinner_aspect.setSelection(arrayAdapter.getPosition(aspect_ratio_fullstr), false);

                                arrayAdapter = ArrayAdapter.createFromResource(activity, R.array.colors_array, R.layout.spinner_item);
                                spinner_colors.setSelection(arrayAdapter.getPosition(color_mode_str_final), false);

                                arrayAdapter = ArrayAdapter.createFromResource(activity, R.array.wb_array, R.layout.spinner_item);
                                spinner_wb.setSelection(arrayAdapter.getPosition(wb_mode_str_final), false);

                                // The spinners post their selection events, so the release is
                                // posted behind them.
                                spinner_wb.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (onLockChange != null) {
                                            onLockChange.onEvent(false);
                                        }
                                    }
                                });
                            }

                        }
                    });

                    break;

                case TELEMETRY_ZOOM:

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Field 1 is shown directly as a zoom percentage.
                            field_zoom.setText(param1 + "%");
                        }
                    });

                    break;

                case TELEMETRY_DEVICESTATUS1:

                    Boolean usb_connected = (((param1b >> 0) & 1) == 1);
                    Boolean rec_started = (((param1b >> 1) & 1) == 1);
                    Boolean wifi_enabled = (((param1b >> 2) & 1) == 1);
                    Boolean wifi_transmitter_mode = (((param1b >> 3) & 1) == 1);
                    Boolean wifi_bpm_ok = (((param1b >> 4) & 1) == 1);
                    Boolean is_recording_mp4 = (((param1b >> 5) & 1) == 1);

                    break;

                case TELEMETRY_RECSTATUS:

                    // Byte 1 picks the button layout: 1 shows the video-mode widgets and 0 the
                    // photo-mode ones. Other values leave the buttons as they were but still
                    // refresh the status text, free space and shot count.
                    final short camera_mode = msg[1];
                    final short rec_state = msg[2];
                    // The counters are little-endian 32-bit values in bytes 3-6, 7-10 and 11-14.
                    // Recording time is 16 bits in bytes 15-16, and makeTime formats it as
                    // seconds.
                    final long sd_free = msg[3] + (msg[4] << 8) + (msg[5] << 16) + (msg[6] << 24);
                    final long jpeg_left = msg[7] + (msg[8] << 8) + (msg[9] << 16) + (msg[10] << 24);
                    final long rec_time_left = msg[11] + (msg[12] << 8) + (msg[13] << 16) + (msg[14] << 24);
                    final short rec_time = (short) (msg[15] + (msg[16] << 8));

                    final boolean rec_busy;
                    final boolean shot_busy;
                    String rec_state_str = "";

                    // Bit 3: photo shot in progress; bits 6-7: recording state
                    if (((rec_state >> 3) & 1) == 1) {
                        shot_busy = true;
                        rec_state_str = "SHOOT";
                    } else {
                        shot_busy = false;
                    }

                    // Any nonzero recording phase counts as busy, so the stop button also shows
                    // while recording is starting or stopping. A "SHOOT" label set above is
                    // replaced whenever a recording phase is present.
                    switch ((rec_state >> 6) & 3) {
                        case 0:
                            rec_busy = false;
                            break;
                        case 1:
                            rec_busy = true;
                            rec_state_str = "REC starting";
                            break;
                        case 2:
                            rec_busy = true;
                            rec_state_str = "REC";
                            break;
                        case 3:
                            rec_busy = true;
                            rec_state_str = "REC stopping";
                            break;
                        default:
                            rec_busy = false;
                            break;
                    }

                    final String rec_state_message_final = rec_state_str;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (camera_mode == 1) {
                                photoModeButton.setVisibility(View.VISIBLE);
                                photoModeActiveButton.setVisibility(View.GONE);
                                videoModeButton.setVisibility(View.GONE);
                                videoModeActiveButton.setVisibility(View.VISIBLE);
                                photoShotButton.setVisibility(View.GONE);

                                // While busy, elapsed and remaining time both come from the
                                // packet; when idle the elapsed label is reset to zero and only
                                // the remaining time is refreshed.
                                if (rec_busy) {
                                    recordStartButton.setVisibility(View.GONE);
                                    recordStopButton.setVisibility(View.VISIBLE);


                                    field_rec_time.setText("" + makeTime(rec_time));
                                    field_rec_time_max.setText(makeTime(rec_time_left));
                                } else {
                                    recordStartButton.setVisibility(View.VISIBLE);
                                    recordStopButton.setVisibility(View.GONE);

                                    field_rec_time.setText("00:00:00");
                                    field_rec_time_max.setText(makeTime(rec_time_left));
                                }

                                // The video layout shows the three time labels and hides the
                                // photo-only labels; the photo branch below does the reverse.
                                field_rec_time.setVisibility(View.VISIBLE);
                                field_rec_time_splitter.setVisibility(View.VISIBLE);
                                field_rec_time_max.setVisibility(View.VISIBLE);

                                field_photomode.setVisibility(View.GONE);
                                field_jpeg_left.setVisibility(View.GONE);

                            }

                            if (camera_mode == 0) {

                                photoModeButton.setVisibility(View.GONE);
                                photoModeActiveButton.setVisibility(View.VISIBLE);
                                videoModeButton.setVisibility(View.VISIBLE);
                                videoModeActiveButton.setVisibility(View.GONE);
                                recordStartButton.setVisibility(View.GONE);
                                recordStopButton.setVisibility(View.GONE);
                                // The shot button is hidden for as long as bit 3 reports a shot in
                                // progress, and it reappears on the first packet without that bit.
                                if (shot_busy) {
                                    photoShotButton.setVisibility(View.GONE);

                                } else {
                                    photoShotButton.setVisibility(View.VISIBLE);
                                }

                                field_rec_time.setVisibility(View.GONE);
                                field_rec_time_splitter.setVisibility(View.GONE);
                                field_rec_time_max.setVisibility(View.GONE);

                                field_photomode.setVisibility(View.VISIBLE);
                                field_jpeg_left.setVisibility(View.VISIBLE);
                            }

                            field_rec_state.setText(rec_state_message_final);
                            // Free space is divided by 1000 and shown to one decimal, so 64000
                            // gives "64.0 Gb".
                            field_free_space.setText(MakeDoubleText(sd_free / 1000.0, 0.1) + " Gb");
                            field_jpeg_left.setText(jpeg_left + "");
                        }
                    });

                    break;

                // These three kinds are accepted and pass the length check, but they change no
                // views.
                case TELEMETRY_CONNECTIONSTATE:
                    break;
                case TELEMETRY_WLANSTATUS:
                    break;
                case TELEMETRY_RAWPOSITION:
                    break;

            }
        }
    }

    private void parseTelemetryJSON(String text)
    {
    }

    String MakeDoubleText(double value, double prec) {
        // Rounds value / prec to the nearest integer, with halves going up as Math.round does, and
        // multiplies back to get a multiple of prec: 12.345 with 0.1 gives 123 steps and "12.3".
        // The float string always keeps a decimal, so a whole result prints as "4.0".
        int intval = Math.round((float) (value / prec));
        float fres = (float) (intval * prec);
        String res = "" + fres;
        return res;
    }

    String makeTime(long value){

        // Splits a count of seconds into hours, minutes and remaining seconds, padding each to two
        // digits: 3725 gives "01:02:05". Hours of 100 or more print unpadded, so 360000 gives
        // "100:00:00".
        int hours = (int) (value / 3600);
        int minutes = (int) (value % 3600 / 60);
        int seconds =(int) (value - (hours*3600) - (minutes*60));

        String hours_val = "";
        String minutes_val = "";
        String seconds_val = "";

        if(hours<10){
            hours_val = "0"+hours;
        }else{
            hours_val = hours+"";
        }

        if(minutes<10){
            minutes_val = "0"+minutes;
        }else{
            minutes_val = minutes+"";
        }

        if(seconds<10){
            seconds_val = "0"+seconds;
        }else{
            seconds_val = seconds+"";
        }

        return hours_val+":"+minutes_val+":"+seconds_val;
    }

}
