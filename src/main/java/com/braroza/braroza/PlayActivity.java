/*
 * Runs a full-screen landscape control screen that shows a video stream and turns button presses,
 * spinner choices and touch gestures into commands for a remote device. Text commands are JSON
 * strings passed to Network.sendStringCommand, while touch gestures go out through
 * sendBinaryCommand as a CommandType ordinal plus yaw and pitch integers. The Network and
 * DataParser pair is built in onResume and torn down in onPause. Received bytes flow through
 * parseStream into the DataParser, which hands video packets to the current VideoReceiver and
 * reports a lock flag that mutes the spinners. The VideoReceiver follows the SurfaceView
 * lifecycle, and it meets the network side only through the shared videoPort, videoState and
 * lockChanges fields.
 */
package com.braroza.braroza;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Acts as its own SurfaceHolder.Callback, so the video receiver is replaced on each surface change
 * and stopped when the surface is destroyed.
 */
public class PlayActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Video output surface; its holder callback is registered in onPostCreate, so no receiver
     * exists before then.
     */
    private SurfaceView mSurface;
    /**
     * Non-null only between initNetwork and destroyNetwork; parseStream and the receiver's ready
     * listener both check it for null.
     */
    private DataParser dataParser;
    Button pitchLockButton;
    Button pitchUnlockButton;
    ImageButton photoModeButton;
    ImageButton videoModeButton;
    ImageButton photoModeActiveButton;
    ImageButton videoModeActiveButton;
    FrameLayout pointSettingsBlock;
    ImageButton recordStartButton;
    ImageButton recordStopButton;
    ImageButton photoShotButton;
    Button positionNormalButton;
    Button positionSelfieButton;
    Button orientationLockButton;
    Button orientationUnlockButton;
    ImageButton zoomInButton;
    ImageButton zoomOutButton;
    ImageButton gimbalSettingsButton;
    ImageButton cameraSettingsButton;
    ImageButton gestureSettingsButton;
    Spinner spinner_colors;
    Spinner spinner_scene;
    Spinner spinner_wb;
    Spinner spinner_mode;
    Spinner spinner_resolution;
    Spinner spinner_aspect;
    RadioGroup radioGroup;
    /**
     * Display size in pixels, read once in onPostCreate and used to scale touch positions; zero
     * until then.
     */
    private double displayHeight;
    private double displayWidth;
    /**
     * Touch-down position used as the origin for RELATIVE drags; reset to 0 on release.
     */
    private double startX;
    private double startY;
    private boolean isFound;
    private Activity activity;
    private SharedPreferences mSettings;
    /**
     * Last port reported by the video receiver; each new DataParser gets it, so the parser learns
     * the port whether the receiver or the network comes up first.
     */
    private int videoPort;
    /**
     * Replaced on every surface change and nulled when the surface is destroyed; the parser's
     * packet callback copies it to a local before use.
     */
    private VideoReceiver videoReceiver;
    /**
     * Last connection state shown on screen; the panels are only updated when a reported state
     * differs from it.
     */
    boolean videoState=false;
    /**
     * Set by the DataParser lock event; while true, spinner selections send nothing and do not
     * re-apply the window flags.
     */
    boolean lockChanges=false;
    /**
     * Accumulated yaw and pitch for POINTTOCENTER mode; each tap adds its offset from screen
     * center to these and sends the sum.
     */
    private double current_raw_yaw;
    private double current_raw_pitch;
    /**
     * Created by initNetwork and nulled by destroyNetwork, so each resume builds a fresh
     * connection.
     */
    private Network network;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity=this;
        // Connection type, host, port and account are read from these preferences in initNetwork.
        mSettings = getSharedPreferences("connectionSettings", Context.MODE_PRIVATE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_play);
        // Landscape is requested here, before onPostCreate reads the display size that the touch
        // mapping scales by.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        photoModeButton = (ImageButton) findViewById(R.id.photoModeButton);
        videoModeButton = (ImageButton) findViewById(R.id.videoModeButton);
        photoModeActiveButton = (ImageButton) findViewById(R.id.photoModeActiveButton);
        videoModeActiveButton = (ImageButton) findViewById(R.id.videoModeActiveButton);
        recordStartButton = (ImageButton) findViewById(R.id.recordStartButton);
        recordStopButton = (ImageButton) findViewById(R.id.recordStopButton);
        photoShotButton = (ImageButton) findViewById(R.id.photoShotButton);
        zoomInButton = (ImageButton) findViewById(R.id.zoomInButton);
        zoomOutButton = (ImageButton) findViewById(R.id.zoomOutButton);
        gimbalSettingsButton = (ImageButton) findViewById(R.id.gimbalSettingsButton);
        cameraSettingsButton = (ImageButton) findViewById(R.id.cameraSettingsButton);
        gestureSettingsButton = (ImageButton) findViewById(R.id.gestureSettingsButton);
        positionNormalButton = (Button) findViewById(R.id.positionNormalButton);
        positionSelfieButton = (Button) findViewById(R.id.positionSelfieButton);
        orientationLockButton = (Button) findViewById(R.id.orientationLockButton);
        orientationUnlockButton = (Button) findViewById(R.id.orientationUnlockButton);
        pitchLockButton = (Button) findViewById(R.id.pitchLockButton);
        pitchUnlockButton = (Button) findViewById(R.id.pitchUnlockButton);
        radioGroup = (RadioGroup) findViewById(R.id.pointModeGroup);
        pointSettingsBlock = (FrameLayout) findViewById(R.id.pointSettingsBlock);

        // Mode, record and shot buttons each send one fixed JSON command; network is created in
        // onResume, which Android runs before the screen takes input.
        photoModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"camera\",\"param\":\"mode\",\"value1\":\"photo\"}";
                network.sendStringCommand(cmd);
            }
        });

        videoModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"camera\",\"param\":\"mode\",\"value1\":\"video\"}";
                network.sendStringCommand(cmd);
            }
        });

        recordStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"record\",\"param\":\"start\"}";
                network.sendStringCommand(cmd);
            }
        });

        recordStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"record\",\"param\":\"stop\"}";
                network.sendStringCommand(cmd);
            }
        });

        photoShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"shot\",\"param\":\"jpg+raw\"}";
                network.sendStringCommand(cmd);
            }
        });

        // Press-and-hold zoom: ACTION_DOWN sends value1 1 and ACTION_UP or ACTION_CANCEL sends
        // value1 0, so zooming lasts as long as the finger stays down; returning true keeps the
        // release events coming to this listener.
        zoomInButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                String cmd = "";
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        cmd="{\"cmd\":\"zoom\",\"param\":\"-2\",\"value1\":\"1\"}";
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        cmd="{\"cmd\":\"zoom\",\"param\":\"-2\",\"value1\":\"0\"}";
                        break;
                }
                network.sendStringCommand(cmd);
                network.sendStringCommand(cmd);
                network.sendStringCommand(cmd);
                return true;
            }
        });

        // Same press-and-hold pattern as the zoom-in button, except that the press sends value1
        // -1.
        zoomOutButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                String cmd = "";
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        cmd="{\"cmd\":\"zoom\",\"param\":\"-2\",\"value1\":\"-1\"}";
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        cmd="{\"cmd\":\"zoom\",\"param\":\"-2\",\"value1\":\"0\"}";
                        break;
                }
                network.sendStringCommand(cmd);
                network.sendStringCommand(cmd);
                network.sendStringCommand(cmd);
                return true;
            }
        });

        // Each settings button flips its panel between GONE and VISIBLE; a panel found in any
        // state other than GONE, INVISIBLE included, is set to GONE.
        gimbalSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runOnUiThread(new Runnable(){
                    public void run() {
                        FrameLayout gimbalSettingsBlock = (FrameLayout) findViewById(R.id.gimbalSettingsBlock);
                        int currentState = gimbalSettingsBlock.getVisibility();
                        gimbalSettingsBlock.setVisibility(currentState==View.GONE ? View.VISIBLE : View.GONE);
                        // Full-screen flags are set again after every panel toggle.
                        restoreWindowMode();
                    }
                });
            }
        });
        cameraSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runOnUiThread(new Runnable(){
                    public void run() {
                        FrameLayout cameraSettingsBlock = (FrameLayout) findViewById(R.id.cameraSettingsBlock);
                        int currentState = cameraSettingsBlock.getVisibility();
                        cameraSettingsBlock.setVisibility(currentState==View.GONE ? View.VISIBLE : View.GONE);
                        restoreWindowMode();
                    }
                });
            }
        });
        gestureSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runOnUiThread(new Runnable(){
                    public void run() {
                        // This panel is held in a field because the radio group listener also
                        // hides it after a choice.
                        int currentState = pointSettingsBlock.getVisibility();
                        pointSettingsBlock.setVisibility(currentState==View.GONE ? View.VISIBLE : View.GONE);
                        restoreWindowMode();
                    }
                });
            }
        });
        // Position, orientation and pitch buttons each send a fixed command pair, such as lock or
        // unlock, with no local state kept.
        positionNormalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"position\",\"param\":\"normal\"}";
                network.sendStringCommand(cmd);
            }
        });
        positionSelfieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"position\",\"param\":\"selfie\"}";
                network.sendStringCommand(cmd);
            }
        });
        orientationLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"orientation\",\"param\":\"lock\"}";
                network.sendStringCommand(cmd);
            }
        });
        orientationUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"orientation\",\"param\":\"unlock\"}";
                network.sendStringCommand(cmd);
            }
        });
        pitchLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"pitch\",\"param\":\"lock\"}";
                network.sendStringCommand(cmd);
            }
        });
        pitchUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cmd="{\"cmd\":\"pitch\",\"param\":\"unlock\"}";
                network.sendStringCommand(cmd);
            }
        });

        // Each spinner follows one pattern: it is filled from a string-array resource, and on
        // selection the item text is sent as the param of a JSON command, unless lockChanges is
        // set.
        spinner_colors = (Spinner) findViewById(R.id.spinner_colors);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.colors_array, R.layout.spinner_item);
        spinner_colors.setAdapter(adapter);
        spinner_colors.setSelection(Integer.MIN_VALUE, false);
        spinner_colors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (!lockChanges)
                {
                    String item = (String)adapterView.getItemAtPosition(i);
                    // Item text is concatenated without escaping, so the array entries must
                    // contain no quotes or backslashes for the command to stay valid JSON.
                    String cmd="{\"cmd\":\"color\",\"param\":\""+item+"\"}";
                    network.sendStringCommand(cmd);
                    restoreWindowMode();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                restoreWindowMode();
            }
        });
        // Scene choice is sent as the scene command, with the same lockChanges guard.
        spinner_scene = (Spinner) findViewById(R.id.spinner_scene);
        adapter = ArrayAdapter.createFromResource(this, R.array.scene_array, R.layout.spinner_item);
        spinner_scene.setAdapter(adapter);
        spinner_scene.setSelection(Integer.MIN_VALUE, false);
        spinner_scene.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (!lockChanges)
                {
                    String item = (String)adapterView.getItemAtPosition(i);
                    String cmd="{\"cmd\":\"scene\",\"param\":\""+item+"\"}";
                    network.sendStringCommand(cmd);
                    restoreWindowMode();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                restoreWindowMode();
            }
        });
        // White-balance choice is sent as the wb command.
        spinner_wb = (Spinner) findViewById(R.id.spinner_wb);
        adapter = ArrayAdapter.createFromResource(this, R.array.wb_array, R.layout.spinner_item);
        spinner_wb.setAdapter(adapter);
        spinner_wb.setSelection(Integer.MIN_VALUE, false);
        spinner_wb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (!lockChanges)
                {
                    String item = (String) adapterView.getItemAtPosition(i);
                    String cmd = "{\"cmd\":\"wb\",\"param\":\"" + item + "\"}";
                    network.sendStringCommand(cmd);
                    restoreWindowMode();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                restoreWindowMode();
            }
        });
        // Mode choice is sent as video_mode.
        spinner_mode = (Spinner) findViewById(R.id.spinner_mode);
        adapter = ArrayAdapter.createFromResource(this, R.array.mode_array, R.layout.spinner_item);
        spinner_mode.setAdapter(adapter);
        spinner_mode.setSelection(Integer.MIN_VALUE, false);
        spinner_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (!lockChanges)
                {
                    String item = (String)adapterView.getItemAtPosition(i);
                    String cmd = "{\"cmd\":\"video_mode\",\"param\":\"" + item + "\"}";
                    network.sendStringCommand(cmd);
                    restoreWindowMode();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                restoreWindowMode();
            }
        });
        // Resolution choice is sent as video_resolution.
        spinner_resolution = (Spinner) findViewById(R.id.spinner_resolution);
        adapter = ArrayAdapter.createFromResource(this, R.array.resolution_array, R.layout.spinner_item);
        spinner_resolution.setAdapter(adapter);
        spinner_resolution.setSelection(Integer.MIN_VALUE, false);
        spinner_resolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (!lockChanges)
                {
                    String item = (String)adapterView.getItemAtPosition(i);
                    String cmd = "{\"cmd\":\"video_resolution\",\"param\":\"" + item + "\"}";
                    network.sendStringCommand(cmd);
                    restoreWindowMode();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                restoreWindowMode();
            }
        });
        // Aspect choice is sent as video_aspect.
        spinner_aspect = (Spinner) findViewById(R.id.spinner_aspect);
        adapter = ArrayAdapter.createFromResource(this, R.array.aspect_array, R.layout.spinner_item);
        spinner_aspect.setAdapter(adapter);
        spinner_aspect.setSelection(Integer.MIN_VALUE, false);
        spinner_aspect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (!lockChanges)
                {
                    String item = (String)adapterView.getItemAtPosition(i);
                    String cmd = "{\"cmd\":\"video_aspect\",\"param\":\"" + item + "\"}";
                    network.sendStringCommand(cmd);
                    restoreWindowMode();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                restoreWindowMode();
            }
        });
        // Maps each radio button to the MoveType that onTouchEvent switches on, then hides the
        // panel; an id outside the four leaves mouseMove unchanged but still hides the panel.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.pointMode1:
                        mouseMove = MoveType.NONE;
                        break;
                    case R.id.pointMode2:
                        mouseMove = MoveType.RELATIVE;
                        break;
                    case R.id.pointMode3:
                        mouseMove = MoveType.ABSOLUTE;
                        break;
                    case R.id.pointMode4:
                        mouseMove = MoveType.POINTTOCENTER;
                        break;
                }
                pointSettingsBlock.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Width and height of the whole display in pixels; ABSOLUTE mode scales touches by them
        // and POINTTOCENTER measures from their midpoint.
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        displayWidth = displaymetrics.widthPixels;
        displayHeight = displaymetrics.heightPixels;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }
        // Hides the system bars as soon as the layout is in place.
        restoreWindowMode();
        mSurface = (SurfaceView)findViewById(R.id.videoSurface);
        mSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // From here on, surface changes start a VideoReceiver through surfaceChanged.
        mSurface.getHolder().addCallback(this);
        // Starts in the no-signal view, with the panels hidden until a receiver reports a
        // connected state.
        Runnable myRunnable = showVideoState(false);
        runOnUiThread(myRunnable);
    }

    /**
     * Touch handling mode, RELATIVE until the radio group picks another one.
     */
    private MoveType mouseMove = MoveType.RELATIVE;

    @Override
    public void onResume() {
        super.onResume();
        // The network exists only between onResume and onPause, so it runs only while the screen
        // is in the foreground.
        initNetwork();
        restoreWindowMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        destroyNetwork();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Usually already released in onPause; the null checks in destroyNetwork make this second
        // call do nothing.
        destroyNetwork();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each surface change stops the previous receiver and starts one that draws onto this
        // holder's surface.
        if (null != videoReceiver) {
            videoReceiver.interrupt();
        }
        // The receiver draws into this holder's surface, and its port is reported back through the
        // ready listener set below.
        videoReceiver = new VideoReceiver(holder.getSurface(), 0, this);
        videoReceiver.setStateChangedEventListener(new VideoReceiver.OnStateChangedEventListener()
        {
            @Override
            public void onEvent(boolean state)
            {
                // The check against videoState means repeated reports of the same state cause no
                // UI work, and the view change is posted to the UI thread.
                if (videoState != state)
                {
                    videoState = state;
                    Runnable myRunnable = showVideoState(state);
                    runOnUiThread(myRunnable);
                }
            }
        });
        videoReceiver.setReadyEventListener(new VideoReceiver.OnReadyEventListener()
        {
            @Override
            public void onEvent(int port)
            {
                // Stored so that a DataParser created later by initNetwork also gets the port, and
                // passed on at once if a parser already exists.
                videoPort = port;
                if(null != dataParser)
                {
                    dataParser.setVideoPort(videoPort);
                }
            }
        });
        videoReceiver.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nulling the field makes the parser's packet callback drop packets until a new surface
        // brings a new receiver.
        if (null != videoReceiver) {
            videoReceiver.interrupt();
            videoReceiver = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // x is widened to double and y stays float; both are view coordinates in pixels.
        double x = event.getX();
        float y = event.getY();
        try {
            // Masking removes the pointer index that multi-touch events carry, so only the action
            // type is compared.
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    // The start point is recorded in every mode, but only RELATIVE drags read it.
                    startX=x;
                    startY=y;
                    switch (mouseMove){
                        case ABSOLUTE:
                        {
                            // Maps the full width to yaw -3200..3200 and the full height to pitch
                            // -1300..320; for example, a touch at the horizontal center gives yaw
                            // 0, and one at the vertical center gives pitch 810-1300 = -490.
                            double yaw = x/displayWidth*6400-3200;
                            double pitch = y/displayHeight*1620-1300;
                            network.sendBinaryCommand((byte)CommandType.COMMAND_MOVEABS.ordinal(), (int)yaw, (int)pitch, 0);
                            break;
                        }
                        case RELATIVE:
                        {
                            // A zero relative move is sent on touch-down, before any drag offset.
                            network.sendBinaryCommand((byte)CommandType.COMMAND_MOVEREL.ordinal(), 0, 0, 0);
                            break;
                        }
                        case POINTTOCENTER: {
                            // Adds the tap's offset from screen center to the stored raw angles;
                            // for example, with a width of 1920, a tap at x 1060 gives dx 100, so
                            // yaw 100 is sent and stored, and a second identical tap sends 200.
                            double dx = x - displayWidth/2;
                            double dy = y - displayHeight/2;
                            dx += current_raw_yaw;
                            dy += current_raw_pitch;
                            network.sendBinaryCommand((byte) CommandType.COMMAND_MOVEABS.ordinal(), (int) dx, (int) dy, 0);
                            current_raw_yaw = dx;
                            current_raw_pitch = dy;
                            break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    // Release clears the origin, and in RELATIVE mode it sends a zero move, the
                    // same as at touch-down.
                    startX=0;
                    startY=0;
                    switch (mouseMove){
                        case RELATIVE:
                        {
                            network.sendBinaryCommand((byte)CommandType.COMMAND_MOVEREL.ordinal(), 0, 0, 0);
                            break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    switch (mouseMove){
                        case ABSOLUTE:
                        {
                            double yaw = x/displayWidth*6400-3200;
                            double pitch = y/displayHeight*1620-1300;
                            network.sendBinaryCommand((byte)CommandType.COMMAND_MOVEABS.ordinal(), (int)yaw, (int)pitch, 0);
                            break;
                        }
                        case RELATIVE:
                        {
                            // The offset is measured from the touch-down point, not from the
                            // previous move event, so each event carries the whole drag so far.
                            double dx = x-startX;
                            double dy = y-startY;
                            // The cast binds before the multiply, so the offset is truncated and
                            // then scaled by 4 in integer math; for example, dx 10.7 gives 40, and
                            // dy 5 gives -20 because y is negated, so dragging down sends a
                            // negative pitch.
                            network.sendBinaryCommand((byte)CommandType.COMMAND_MOVEREL.ordinal(), (int)dx*4000/1000, (int)-dy*4000/1000, 0);
                            break;
                        }
                    }
                    break;
            }
        }
        catch (Exception e)
        {
        }
        // Every touch is reported as consumed, in all modes including NONE.
        return true;
    }

    /**
     * Builds the panel update without running it, so callers can post it to the UI thread: true
     * hides the no-signal text and shows all four panels, and false does the reverse.
     */
    private Runnable showVideoState(final boolean state)
    {
        Runnable aRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                TextView textView = (TextView) findViewById(R.id.noSignalText);
                FrameLayout bottomPanel = (FrameLayout) findViewById(R.id.bottomPanel);
                FrameLayout topPanel = (FrameLayout) findViewById(R.id.topPanel);
                FrameLayout leftPanel = (FrameLayout) findViewById(R.id.leftPanel);
                FrameLayout rightPanel = (FrameLayout) findViewById(R.id.rightPanel);
                if (state)
                {
                    textView.setVisibility(View.GONE);
                    topPanel.setVisibility(View.VISIBLE);
                    bottomPanel.setVisibility(View.VISIBLE);
                    leftPanel.setVisibility(View.VISIBLE);
                    rightPanel.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView.setVisibility(View.VISIBLE);
                    topPanel.setVisibility(View.GONE);
                    bottomPanel.setVisibility(View.GONE);
                    leftPanel.setVisibility(View.GONE);
                    rightPanel.setVisibility(View.GONE);
                }
            }
        };
        return aRunnable;
    }

    private void initNetwork()
    {
        // A second call while a Network exists does nothing, so repeated resumes without a pause
        // keep one connection.
        if (null == network)
        {
            // The parser routes video packets to whichever receiver is current, and it routes lock
            // events to lockChanges.
            dataParser = new DataParser(this);
            dataParser.setVideoPacketEventListener(new DataParser.OnVideoPacketEventListener()
            {
                @Override
                public void onEvent(byte[] msg, int len)
                {
                    // No receiver exists before the first surface change or after the surface is gone.
                    VideoReceiver receiver = videoReceiver;
                    if (null != receiver)
                    {
                        receiver.parseDatagram(msg, len);
                    }
                }
            });
            dataParser.setOnLockChangeEventListener(new DataParser.OnLockChangeEventListener()
            {
                @Override
                public void onEvent(boolean state)
                {
                    lockChanges = state;
                }
            });
            // Gives the new parser the port if the receiver already reported one; the ready
            // listener covers the other order.
            dataParser.setVideoPort(videoPort);
            // Type 1 and type 2 fall back to the discovery default port when none is stored, while
            // type 0 falls back to port 0.
            int connectionType = mSettings.getInt("connectiontype", 0);
            String host;
            int port;
            network = new Network(this);
            switch (connectionType)
            {
                // default shares case 0, so any unknown stored type reads host and port exactly as
                // type 0 does.
                default:
                case 0:
                {
                    host = mSettings.getString("host", "");
                    port = mSettings.getInt("port", 0);
                    break;
                }
                case 1:
                {
                    host = mSettings.getString("host", "");
                    port = mSettings.getInt("port", Network.DISCOVERY_DEFAULT_PORT);
                    break;
                }
                case 2:
                {
                    // Type 2 reads the server keys instead, replaces a stored port of 0 with the
                    // default, and sets the account before start is called.
                    host = mSettings.getString("serverhost", "");
                    port = mSettings.getInt("serverport", Network.DISCOVERY_DEFAULT_PORT);
                    if (port==0) port=Network.DISCOVERY_DEFAULT_PORT;
                    String username = mSettings.getString("username", "");
                    String userpass = mSettings.getString("userpass", "");
                    String deviceid = mSettings.getString("deviceid", "");
                    network.setServerAccount(username, userpass, deviceid);
                    break;
                }
            }
            network.start(host, port, 1000, false, connectionType);
            network.setFoundEventListener(new Network.OnFoundEventListener()
            {
                @Override
                public void onEvent(String host, int port)
                {
                    // isFound follows the found and lost events.
                    isFound = true;
                }
            });
            network.setLostEventListener(new Network.OnLostEventListener()
            {
                @Override
                public void onEvent()
                {
                    isFound = false;
                }
            });

            network.setReceiveEventListener(new Network.OnReceiveEventListener()
            {
                @Override
                public void onEvent(byte [] msg, int len, String host, int port)
                {
                    // All received bytes go through parseStream, which drops them once dataParser
                    // has been released.
                    parseStream(msg, len);
                }
            });
            network.setErrorEventListener(new Network.OnErrorEventListener()
            {
                @Override
                public void onEvent(String message)
                {
                    Toast.makeText(activity, "Error:" +message,Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The parser is closed before the network is ended, and both are nulled so initNetwork
     * rebuilds them and a repeat call here is ignored.
     */
    private void destroyNetwork() {
        if (null != dataParser) {
            dataParser.close();
            dataParser = null;
        }
        if (null != network) {
            network.end();
            network = null;
        }
    }

    private void parseStream(byte[] msg, int len)
    {
        if (null != dataParser)
        {
            dataParser.parse(msg, len);
        }
    }

    /**
     * NONE sends nothing for touches on the screen, but still records the touch-down point.
     */
    public enum MoveType
    {
        NONE,
        ABSOLUTE,
        RELATIVE,
        POINTTOCENTER
    }

    /**
     * Only the ordinals are sent, cast to a byte, so COMMAND_MOVEABS is 0, COMMAND_MOVEREL is 1
     * and COMMAND_ZOOM is 2; reordering these constants changes the values on the wire.
     */
    public enum CommandType
    {
        COMMAND_MOVEABS,
        COMMAND_MOVEREL,
        COMMAND_ZOOM
    }

    /**
     * Sets the layout-stable, fullscreen, hide-navigation, immersive and low-profile flags
     * together; called from onPostCreate, onResume, panel toggles and spinner events, so the
     * full-screen layout is set again after each.
     */
    private void restoreWindowMode()
    {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
