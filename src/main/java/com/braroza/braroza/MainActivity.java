/*
 * Loads connection settings from the "connectionSettings" preferences into text fields and radio
 * buttons, saves them back when the connect button is pressed, and runs a Network object across
 * the activity lifecycle. initNetwork builds a Network only while none exists, and destroyNetwork
 * ends it and clears the field. So onResume/onPause and the connect button pair these two calls to
 * restart with current settings. Network callbacks set the shared isFound flag and post Runnables
 * to the UI thread that toggle the progress bar, start button, address text and three content
 * blocks. The bottom navigation picks a block, and the start button ends the network before
 * opening PlayActivity.
 */
package com.braroza.braroza;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    /**
     * Null means no Network is running; initNetwork tests it so a second call does nothing, and
     * destroyNetwork sets it back to null.
     */
    private Network network;
    /**
     * Set true by the found callback and false by the lost callback; saved and restored through
     * the instance state bundle, then read in onPostCreate to pick the spinner or the start
     * button.
     */
    private boolean isFound;
    /**
     * Holds connectiontype (0, 1 or 2), host/port for type 1, and
     * serverhost/serverport/username/userpass/deviceid for type 2; the connect button writes them,
     * and onCreate and initNetwork read them.
     */
    private SharedPreferences mSettings;

    private TextView mTextMessage;
    private ProgressBar mProgressBar;
    private ImageButton mImageButton;
    private EditText editText1;
    private EditText editText2;
    private EditText editText3;
    private EditText editText4;
    private EditText editText5;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;

    /**
     * Kept so the Runnable in switchToVideoActivity can use the activity as Intent context,
     * because inside that anonymous class "this" is the Runnable.
     */
    private Activity activity;

    FrameLayout contentBlock1;
    LinearLayout contentBlock2;
    LinearLayout contentBlock3;

    /**
     * Maps the three menu ids to showBlock1, showBlock2 and showBlock3; any other id returns
     * false, so the item is not shown as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            boolean res=false;

            switch (item.getItemId()) {
                case R.id.navigation_home: {
                    Runnable myRunnableBlock = showBlock1();
                    runOnUiThread(myRunnableBlock);
                    res = true;
                    break;
                }
                case R.id.navigation_dashboard: {
                    Runnable myRunnableBlock = showBlock2();
                    runOnUiThread(myRunnableBlock);
                    res = true;
                    break;
                }
                // The first two cases wrap their locals in braces, so their myRunnableBlock does
                // not clash with this one, which is declared in the switch's own scope.
                case R.id.navigation_notifications:
                    Runnable myRunnableBlock = showBlock3();
                    runOnUiThread(myRunnableBlock);
                    res = true;
                    break;
            }
            return res;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        activity = this;

        mSettings = getSharedPreferences("connectionSettings", MODE_PRIVATE);

        contentBlock1 = (FrameLayout)findViewById(R.id.contentBlock1);
        contentBlock2 = (LinearLayout)findViewById(R.id.contentBlock2);
        contentBlock3 = (LinearLayout)findViewById(R.id.contentBlock3);
        mTextMessage = (TextView) findViewById(R.id.message);
        mProgressBar = (ProgressBar) findViewById(R.id.ctrlActivityIndicator);
        mImageButton = (ImageButton) findViewById(R.id.startButton);
        editText1 = (EditText) findViewById(R.id.editText1);
        editText2 = (EditText) findViewById(R.id.editText2);
        editText3 = (EditText) findViewById(R.id.editText3);
        editText4 = (EditText) findViewById(R.id.editText4);
        editText5 = (EditText) findViewById(R.id.editText5);
        radioButton1 = (RadioButton) findViewById(R.id.radio1);
        radioButton2 = (RadioButton) findViewById(R.id.radio2);
        radioButton3 = (RadioButton) findViewById(R.id.radio3);
        Button connectButton = (Button) findViewById(R.id.connectButton);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        mImageButton.setOnClickListener( new View.OnClickListener() {

            @Override
              public void onClick(View v) {
                    destroyNetwork();
                    switchToVideoActivity();
                }
            });

        // Port 0 and empty strings mean nothing was stored yet; connection type 0 is the default
        // mode.
        String host = mSettings.getString("host","");
        int port = mSettings.getInt("port",0);
        int connectionType = mSettings.getInt("connectiontype",0);
        String serverhost = mSettings.getString("serverhost","");
        int serverport = mSettings.getInt("serverport",0);
        String username = mSettings.getString("username","");
        String userpass = mSettings.getString("userpass","");
        String deviceid = mSettings.getString("deviceid","");

        // Port 0 shows the host alone; host "box" with port 8000 shows "box:8000", the same form
        // the connect button splits again.
        if(port==0) editText1.setText(""+host);
        else editText1.setText(host+":"+port);

        if(serverport==0) editText2.setText(""+serverhost);
        else editText2.setText(serverhost+":"+serverport);

        editText3.setText(username);
        editText4.setText(userpass);
        editText5.setText(deviceid);

        // Exactly one button is checked for stored values 0 to 2; any other value leaves all three
        // unchecked.
        radioButton1.setChecked(connectionType==0);
        radioButton2.setChecked(connectionType==1);
        radioButton3.setChecked(connectionType==2);

        connectButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Later checks win, and if no button is checked the type stays 0.
                int connectionType = 0;

                if(radioButton1.isChecked()) connectionType = 0;
                if(radioButton2.isChecked()) connectionType = 1;
                if(radioButton3.isChecked()) connectionType = 2;

                SharedPreferences.Editor editor = mSettings.edit();
                editor.putInt("connectiontype",connectionType);

                switch (connectionType){

                    case 1:
                        // Splits on ':', so "box:8000" gives host "box" and port 8000. Plain "box"
                        // has no second element, and the index error is caught, leaving the
                        // default port. A non-numeric port is caught the same way. Empty text
                        // splits to [""], so the host check below fails.
                        String[] tmp = editText1.getText().toString().split(":");
                        String host = tmp[0];
                        int port=Network.DISCOVERY_DEFAULT_PORT;
                        try{ port = Integer.valueOf(tmp[1]); } catch(Exception e){}
                        if ((host.isEmpty())||(host.equals(""))) {
                            showToast("Empty ip");
                            // Returning before apply discards every pending edit, including the
                            // connection type, and the network is not restarted.
                            return;
                        }
                        editor.putString("host",host);
                        editor.putInt("port",port);
                        break;

                    case 2:

                        // Same parsing as mode 1, but an empty host is replaced before the port is
                        // parsed.
                        String[] tmp2 = editText2.getText().toString().split(":");
                        String host2 = tmp2[0];
                        int port2=Network.DISCOVERY_DEFAULT_PORT;

                        // fall back to the default server when no host is entered
                        if ((host2.isEmpty())||(host2.equals(""))) {
                            // Takes the stored defaultserverhost, or the fixed fallback string if
                            // none is stored, and writes it into the field so the user sees it.
                            host2 = mSettings.getString("defaultserverhost", "203.0.113.10");
                            editText2.setText(host2);
                        }

                        try{ port2 = Integer.valueOf(tmp2[1]); } catch(Exception e){}

                        // Only fails if the stored default itself is empty.
                        if ((host2.isEmpty())||(host2.equals(""))) {
                            showToast("Empty ip");
                            return;
                        }

                        // The account fields are saved as typed, with no checks, empty text
                        // included.
                        String username = editText3.getText().toString();
                        String userpass = editText4.getText().toString();
                        String deviceid = editText5.getText().toString();

                        editor.putString("serverhost",host2);
                        editor.putInt("serverport",port2);
                        editor.putString("username",username);
                        editor.putString("userpass",userpass);
                        editor.putString("deviceid",deviceid);

                        break;

                    default:
                        break;
                }
                // apply updates the in-memory preferences at once, so initNetwork below reads the
                // new values even though the disk write happens later.
                editor.apply();
                // Must come before initNetwork, which does nothing while a Network still exists.
                destroyNetwork();
                Runnable myRunnable = showInfo("",0);
                runOnUiThread(myRunnable);
                initNetwork();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // isFound is only true here if onRestoreInstanceState restored it; on a fresh start it is
        // false and the spinner shows.
        if(isFound){
            Runnable myRunnable = showSearching(false);
            runOnUiThread(myRunnable);
        }else{
            Runnable myRunnable = showSearching(true);
            runOnUiThread(myRunnable);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("test","onResume");
        // Paired with destroyNetwork in onPause, so a Network exists only while the activity is in
        // the foreground.
        initNetwork();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("test","onPause");

        destroyNetwork();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("test","onDestroy");

        // Calling it again after onPause is harmless because of the null check.
        destroyNetwork();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("isfound",isFound);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Defaults to false when the key is missing.
        isFound = savedInstanceState.getBoolean("isfound");
    }

    private void initNetwork(){

        if(network==null) {

            // Clears the address text and shows the spinner before the Network is built.
            Runnable myRunnable = showInfo("",0);
            runOnUiThread(myRunnable);

            Runnable myRunnable2 = showSearching(true);
            runOnUiThread(myRunnable2);

            // Mode 0 passes a null host and port 0 to start.
            String host = null;
            int port = 0;

            int connectionType = mSettings.getInt("connectiontype",0);

            network = new Network(this);

            switch (connectionType){

                case 1:
                    host = mSettings.getString("host","");
                    port = mSettings.getInt("port",0);
                    // An empty host only produces a toast; the switch still ends and start is
                    // called below.
                    if ((host.isEmpty())||(host.equals(""))) {
                        showToast("Empty ip address");
                        break;
                    }
                    // A stored port of 0 becomes the default discovery port; the toast shows the
                    // port actually used.
                    if(port==0) port = Network.DISCOVERY_DEFAULT_PORT;
                    showToast("Connecting to "+host+":"+port);
                    break;

                case 2:
                    host = mSettings.getString("serverhost","");
                    // The default argument covers a missing key, and the next line covers a stored
                    // 0.
                    port = mSettings.getInt("serverport",Network.DISCOVERY_DEFAULT_PORT);

                    if(port==0) port = Network.DISCOVERY_DEFAULT_PORT;

                    String username = mSettings.getString("username","");
                    String userpass = mSettings.getString("userpass","");
                    String deviceid = mSettings.getString("deviceid","");

                    // The account is handed over before start is called.
                    network.setServerAccount(username, userpass, deviceid);
                    showToast("Connecting to server "+host+":"+port);
                    break;

                default:
                    showToast("Searching device...");
                    break;
            }

            // connectionType tells the Network which mode the switch above prepared host and port
            // for.
            network.start(host, port, 1000, true, connectionType);

            // Hides the spinner, shows the found host:port and switches to block 1, all through
            // runOnUiThread; showToast posts to the UI thread itself.
            network.setFoundEventListener( new Network.OnFoundEventListener() {
                    public void onEvent(String host, int port) {
                        showToast("Found device on "+host+":"+port);
                        isFound = true;

                        Runnable myRunnable = showSearching(false);
                        runOnUiThread(myRunnable);

                        Runnable myRunnable2 = showInfo(host,port);
                        runOnUiThread(myRunnable2);

                        Runnable myRunnable4 = showBlock1();
                        runOnUiThread(myRunnable4);
                    }
                }
            );

            // Reverses the found state: spinner shown again and address text cleared.
            network.setLostEventListener( new Network.OnLostEventListener() {
                    public void onEvent() {
                        showToast("Device lost");
                        isFound = false;
                        Runnable myRunnable = showSearching(true);
                        runOnUiThread(myRunnable);

                        Runnable myRunnable2 = showInfo("",0);
                        runOnUiThread(myRunnable2);
                    }
                }
            );

            network.setReceiveEventListener( new Network.OnReceiveEventListener() {
                    public void onEvent(byte[] msg, int len, String ip, int port) {
                    }
                }
            );

            // Errors are only shown as a toast; the Network is kept.
            network.setErrorEventListener( new Network.OnErrorEventListener() {
                    public void onEvent(String errMsg) {
                        showToast("Error: "+errMsg);
                    }
                }
            );

        }
    }

    private void destroyNetwork(){
        // end is called before the field is cleared, so initNetwork can then build a fresh
        // Network.
        if(network!=null) {
            network.end();
            network = null;
        }
    }

    protected void switchToVideoActivity() {
        Runnable runnable = new Runnable() {

            public void run() {
                // Runs on the UI thread; the caller has already ended the network.
                Intent intent = new Intent(activity, PlayActivity.class);
                activity.startActivity(intent);
            }
        };

        runOnUiThread(runnable);
    }

    private void showToast(String message){
        // Can be called from any thread because the toast is built inside a Runnable posted with
        // runOnUiThread.
        Runnable myRunnable = doShowToast(message);
        runOnUiThread(myRunnable);
    }

    private Runnable doShowToast(final String message){
        Runnable aRunnable = new Runnable() {
            public void run() {
                // Uses the application context, so the toast does not hold on to this activity.
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.show();
            }
        };
        return aRunnable;
    }

    private Runnable showSearching(final boolean state){
        Runnable aRunnable = new Runnable() {
            public void run() {
                // The spinner and start button are mutually exclusive: searching shows the
                // spinner, otherwise the start button.
                mProgressBar.setVisibility(state?View.VISIBLE:View.GONE);
                mImageButton.setVisibility(!state?View.VISIBLE:View.GONE);
            }
        };
        return aRunnable;
    }

    private Runnable showInfo(final String host, final int port){
        Runnable aRunnable = new Runnable() {
            public void run() {
                // Port 0 clears the text, which is how callers show "no device"; for example
                // showInfo("", 0).
                if(port!=0) mTextMessage.setText(host+":"+port);
                else mTextMessage.setText("");
            }
        };
        return aRunnable;
    }

    private Runnable showBlock1(){
        Runnable aRunnable = new Runnable() {
            public void run() {
                // Exactly one of the three blocks is visible after any of these Runnables runs.
                contentBlock1.setVisibility(View.VISIBLE);
                contentBlock2.setVisibility(View.GONE);
                contentBlock3.setVisibility(View.GONE);
            }
        };
        return aRunnable;
    }

    private Runnable showBlock2(){
        Runnable aRunnable = new Runnable() {
            public void run() {
                contentBlock1.setVisibility(View.GONE);
                contentBlock2.setVisibility(View.VISIBLE);
                contentBlock3.setVisibility(View.GONE);
            }
        };
        return aRunnable;
    }

    private Runnable showBlock3(){
        Runnable aRunnable = new Runnable() {
            public void run() {
                contentBlock1.setVisibility(View.GONE);
                contentBlock2.setVisibility(View.GONE);
                contentBlock3.setVisibility(View.VISIBLE);
            }
        };
        return aRunnable;
    }
}
