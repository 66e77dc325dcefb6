/*
 * Lets the user read and change one camera's motion-detection options. It uses the same
 * header-stripping IO callback as the settings screen. onCreate resolves the camera from the
 * "position_of_data" list index, binds its handle and requests the current status. Replies reach
 * OnCallbackIOData and are posted to a MoveDetectionHandler with the command type as msg.what.
 * Each radio group gets its own listener, and save sends the three fields as they stand.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import java.util.Map;

/**
 * Motion detection settings for one camera. It asks the device for its current status on create,
 * and sends motionDetectMode, photoCount and delayMode when save is tapped.
 */
public class MoveDetectionActivity extends Activity implements View.OnClickListener, IDataFromCam {

    private CameraManager deviceManager;
    private DCamAPI camApi;
    protected int deviceHandle=-1;
    protected int channelId = -1;
    private int position  = -1;

    private String deviceId = null;

    private st_IODataInfo ioParser = new st_IODataInfo();

    private Button backButton = null;
    private Button saveButton = null;
    private TextView titleView = null;
    private RadioGroup photoGroup = null;
    private RadioGroup delayGroup = null;
    /**
     * The photo buttons are found through the ids females, males and shemales, and the delay
     * buttons through femaless, maless and shemaless.
     */
    RadioButton onePhotoRadio = null;
    RadioButton threePhotosRadio = null;
    RadioButton fivePhotosRadio = null;

    RadioButton delay10Radio = null;
    RadioButton delay15Radio = null;
    RadioButton delay20Radio = null;

    /**
     * Save sends these values unchanged. If nothing updates them first, the device receives 0, 1
     * and 0.
     */
    int motionDetectMode = 0;
    int photoCount = 1;
    int delayMode = 0;

    /**
     * Returns -1 for a packet shorter than the header or from another channel, and 0 otherwise.
     * Bytes from offset 16 are copied and posted as msg.obj; for example, len 20 posts a 4-byte
     * payload and len 16 posts nothing.
     */
    @Override
    public int OnCallbackIOData(byte[] array, int len, int nChannel) {
        int ret = -1;
        // each packet starts with a 16-byte header
        if (len >= 16) {
            if(channelId==nChannel){
                ioParser.setData(array, 0);
                int commandType = ioParser.getIOCtrlType();
                int payloadLength = len - 16;
                if (payloadLength > 0) {
                    byte[] buf = new byte[payloadLength];
                    System.arraycopy(array, 16, buf, 0, payloadLength);
                    Message msg = messageHandler.obtainMessage(commandType);
                    msg.obj = buf;
                    msg.sendToTarget();
                }
                ret = 0;
            }
        }
        return ret;
    }
    /**
     * Video and audio frames are ignored here, and both callbacks return 0.
     */
    @Override
    public int OnCallbackVData(byte frameType, byte[] data, int length, int channel) {
        return 0;
    }
    @Override
    public int OnCallbackAVData(int frameType, byte[] data, int length, int channel) {
        return 0;
    }

    Handler messageHandler = new MoveDetectionHandler(this);

    private void initViews(){

        backButton = (Button)findViewById(R.id.btn1);
        saveButton = (Button)findViewById(R.id.btn2);

        titleView = (TextView)findViewById(R.id.title);
        titleView.setTypeface(deviceManager.getFont());
        titleView.setText(R.string.Move_Detection);
        backButton.setBackgroundResource(R.drawable.button_back_selector);
        saveButton.setBackgroundResource(R.drawable.button_save_selector);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        photoGroup = (RadioGroup) findViewById(R.id.photo_group);
        delayGroup = (RadioGroup) findViewById(R.id.video_group);

        onePhotoRadio = (RadioButton)findViewById(R.id.females);
        threePhotosRadio = (RadioButton)findViewById(R.id.males);
        fivePhotosRadio = (RadioButton)findViewById(R.id.shemales);
        // Each label gets three leading spaces before its string resource text.
        onePhotoRadio.setText("   "+getResources().getString(R.string.photos1));
        threePhotosRadio.setText("   "+getResources().getString(R.string.photos2));
        fivePhotosRadio.setText("   "+getResources().getString(R.string.photos3));

        delay10Radio = (RadioButton)findViewById(R.id.femaless);
        delay15Radio = (RadioButton)findViewById(R.id.maless);
        delay20Radio = (RadioButton)findViewById(R.id.shemaless);
        delay10Radio.setText("   "+getResources().getString(R.string.delay_time1));
        delay15Radio.setText("   "+getResources().getString(R.string.delay_time2));
        delay20Radio.setText("   "+getResources().getString(R.string.delay_time3));

        // The photo group gets a MoveDetectionGenderListener and the delay group a
        // MoveDetectionLevelListener.
        photoGroup.setOnCheckedChangeListener(new MoveDetectionGenderListener(this));
        delayGroup.setOnCheckedChangeListener(new MoveDetectionLevelListener(this));

    }

    /**
     * Save sends only when a handle exists. The mm_setting toast appears as soon as the call
     * returns, not when the device replies.
     */
    @Override
    public void onClick(View view) {
        if(view == backButton){
            finish();
        }
        else if(view == saveButton){
            if(deviceHandle>=0) {
                camApi.TALVENO_LiBSetDevMDStatus(deviceHandle, motionDetectMode, photoCount, delayMode);
                Toast.makeText(getApplicationContext(), R.string.mm_setting, Toast.LENGTH_SHORT).show();
            }
            else{
                Toast toast = Toast.makeText(this, R.string.disconnected_hint, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move_detectionhj);

        deviceManager = CameraManager.getInstance(getApplicationContext());
        camApi = deviceManager.getApi();
        // Registration happens before TALVENO_LiBGetDevMDStatus is sent below, so the status reply
        // can reach OnCallbackIOData. It is undone in onDestroy.
        camApi.regIDataListener(this);

        initViews();

        position = getIntent().getIntExtra("position_of_data", -1);
        // Without the extra, no camera is looked up and deviceHandle stays -1.
        if(position!=-1){

            Map dataMap =  deviceManager.getCamera(position);
            deviceId = (String) dataMap.get("dev_id");
            channelId = deviceManager.getChannel(deviceId);

            int handle = deviceManager.getHandle(deviceId);
            if(handle>=0){
                deviceHandle = handle;
                camApi.TALVENO_LibSethandle(deviceHandle);
            }

        }

        // Asks the device for its current motion-detection status; the reply arrives through
        // OnCallbackIOData.
        camApi.TALVENO_LiBGetDevMDStatus(deviceHandle);


    }

    /**
     * Unregistering stops further packets from being delivered to this finished screen.
     */
    @Override
    protected void onDestroy() {
        camApi.unregIDataListener(this);
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
