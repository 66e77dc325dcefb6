/*
 * Shows the settings menu for one camera, picked by the list index in the "position_of_data"
 * extra, and opens each feature screen with that same index. onCreate looks the camera up through
 * CameraManager, binds its handle and asks the device about its lock password. Device replies
 * reach OnCallbackIOData, which strips a 16-byte header and posts the payload to messageHandler,
 * keyed by command type. A toggle marks this camera as the only favorite in the store. SD card
 * formatting needs two confirmations in a dialog, then starts a one-second ProgressTimerTask
 * timer.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceSettingsActivity extends Activity implements View.OnClickListener, IDataFromCam, SlipStateListener {

    private View alarmView = null;
    private View sdCardFormatView = null;
    private View moveDetectionView = null;

    private View unlockPwdView = null;
    private View changePwdView = null;

    private TextView backButton;
    private TextView titleView;
    private View changeInfoView;
    private View changeParaView;
    private View changeNetworkView;

    private View aboutView;

    private View remotePlaybackView;

    private CameraManager deviceManager;
    private DCamAPI camApi;
    private String deviceId;
    /**
     * Stays -1 unless CameraManager reports a handle of 0 or more in onCreate. Every
     * device-dependent entry in onClick checks for a negative value and shows the disconnected
     * toast instead.
     */
    protected int deviceHandle = -1;
    /**
     * Set from CameraManager.getChannel in onCreate. OnCallbackIOData forwards only packets whose
     * nChannel equals it.
     */
    protected int channelId = -1;

    /**
     * lastFavorite is the state already written to the store and pendingFavorite the state the
     * toggle shows. Store writes happen only when the two differ.
     */
    private boolean lastFavorite = false;
    private boolean pendingFavorite = false;

    protected SlipButton slipButton;
    boolean hasLock = false;

    /**
     * Read from the camera record in onCreate. onResume hides the alarm entry when it equals 100.
     */
    private int productType = -1;

    /**
     * Returns 2 when the locale's language code ends in "zh" and 1 otherwise. Only 2 changes
     * anything: it swaps in the alternative yes/no button backgrounds.
     */
    private int getLanguageIndex(){
        String language = getResources().getConfiguration().locale.getLanguage();

        if (language.endsWith("zh"))
            return 2;
        else
            return 1;

    }

    /**
     * Creates the timer only once: while pollTimer is non-null a call does nothing, so repeated
     * formats cannot stack schedules. The task first runs one second after scheduling and then
     * every second, on the timer's own thread rather than the UI thread.
     */
    private void startPolling() {
        if(pollTimer==null){
            pollTimer = new Timer();
            if(pollTask==null){
                pollTask = new ProgressTimerTask(this);
            }
            pollTimer.schedule(pollTask, 1000, 1000);
        }
    }


    /**
     * Returns -1 when the packet is shorter than the header or comes from another channel, and 0
     * otherwise. For example, len 24 on the matching channel copies bytes 16 to 23 into an 8-byte
     * array and posts it with msg.what set to the header's command type. A 16-byte packet returns
     * 0 but posts nothing.
     */
    @Override
    public int OnCallbackIOData(byte[] array, int len, int nChannel) {

        int ret = -1;

        // each packet starts with a 16-byte header
        if (len >= 16) {

            if(channelId==nChannel){

                // The shared parser reads the header from offset 0, and only its command type is
                // used. It is reused for every packet.
                ioParser.setData(array, 0);

                int commandType = ioParser.getIOCtrlType();
                int payloadLength = len - 16;

                if (payloadLength > 0) {

                    // The payload goes into a new array, so the queued message does not depend on
                    // the caller's buffer after this method returns.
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
     * Video and audio frames are ignored on this screen, and both callbacks return 0.
     */
    @Override
    public int OnCallbackVData(byte frameType, byte[] data, int length, int channel) {
        return 0;
    }

    @Override
    public int OnCallbackAVData(int frameType, byte[] data, int length, int channel) {
        return 0;
    }

    private st_IODataInfo ioParser = new st_IODataInfo();

    /**
     * Receives every forwarded IO payload, with the command type in msg.what and the bytes in
     * msg.obj.
     */
    Handler messageHandler = new SettingsHandler(this);


    private boolean formatting = false;
    SeekBar formatProgress = null;

    /**
     * Set by the first tap on format_yes. It is cleared by format_no, by the second tap and by
     * each newly built dialog, so a format needs two consecutive taps on format_yes.
     */
    private boolean formatDeleteFlag = false;
    private View format_yes = null;
    private View format_no = null;
    View formatedYesButton = null;
    TextView formatTitleView = null;
    private Dialog dialog = null;


    Timer pollTimer = null;
    TimerTask pollTask = null;
    /**
     * Reset to 0 each time a format starts, just before polling begins.
     */
    int pollCount = 0;

    /**
     * Builds a new format dialog each time it is called, and each time resets the title and the
     * second warning, and rebinds the three buttons to this activity's onClick.
     */
    void showFormatDialog(){

        dialog = new Dialog(this, R.style.dialogs);
        dialog.setContentView(R.layout.format_sdcard);
        dialog.setCanceledOnTouchOutside(false);
        formatDeleteFlag = false;

        format_yes = dialog.findViewById(R.id.format_yes);
        format_no = dialog.findViewById(R.id.format_no);
        formatedYesButton = dialog.findViewById(R.id.formated_yes);
        formatTitleView = (TextView) dialog.findViewById(R.id.format_title);
        formatTitleView.setText(R.string.formattt);
        formatProgress = (SeekBar) dialog.findViewById(R.id.seekbar_def);

        if(getLanguageIndex()==2)
        {
            format_no.setBackgroundResource(R.drawable.button_nozh_seletot);
            format_yes.setBackgroundResource(R.drawable.button_yeszh_seletot);
            formatedYesButton.setBackgroundResource(R.drawable.button_yeszh_seletot);
        }

        format_yes.setOnClickListener(this);
        format_no.setOnClickListener(this);
        formatedYesButton.setOnClickListener(this);

        dialog.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.mystylesss);

    }



    /**
     * Because the two fields differ, flipping lastFavorite makes it equal to pendingFavorite. The
     * store is written in two steps: every camera's favorite is set to 0, then this camera's is
     * set to 1 only when the toggle is on. At most one camera ends up marked, and switching off
     * leaves none.
     */
    @Override
    public void onSlipStateChanged(SlipButton slipButton, boolean checkState) {

        pendingFavorite = checkState;
        org.libsdl.util.c.b("onCreate", pendingFavorite+"::::"+lastFavorite);

        if (pendingFavorite != lastFavorite) {

            lastFavorite = ! lastFavorite;

            ContentValues values = new ContentValues();
            values.put("favorite", 0);
            int count = deviceManager.updateAllCameras(values);
            System.out.println("i="+count);

            ContentValues favoriteValues = new ContentValues();
            if (pendingFavorite) {
                favoriteValues.put("favorite", 1);
                deviceManager.updateCamera(favoriteValues, deviceId);
            }

        }



    }

    /**
     * Every entry passes the same list index on as "position_of_data", so the opened screen loads
     * the same camera. Remote playback, device info, parameters and the lock screen open without a
     * connection. The other device entries need deviceHandle 0 or more and otherwise show a
     * centred disconnected toast.
     */
    @Override
    public void onClick(View view) {

        if(remotePlaybackView == view)
        {
            Intent intent = new Intent(this, PictureManaActivity.class);

            intent.putExtra("position_of_data",position);
            startActivity(intent);

        }else if(changeInfoView == view){

            Intent intent = new Intent(this, ChangeDeviceInfoActivity.class);

            intent.putExtra("position_of_data",position);
            startActivity(intent);

        } else if(changeParaView == view){

            Intent intent = new Intent(this, ChangeDeviceParaActivity.class);

            intent.putExtra("position_of_data",position);
            startActivity(intent);

        } else if(changeNetworkView == view){

            if(deviceHandle<0){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.disconnected_hint, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                Intent intent = new Intent(this, ChangeDeviceNetworkActivity.class);
                intent.putExtra("position_of_data", position);
                startActivity(intent);
            }

        }else if(aboutView == view){
            if(deviceHandle<0){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.disconnected_hint, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                Intent intent = new Intent(this, AboutDeviceActivity.class);
                intent.putExtra("position_of_data", position);
                startActivity(intent);
            }

        }else if(moveDetectionView == view){

            if(deviceHandle<0){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.disconnected_hint, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                Intent intent = new Intent(this, MoveDetectionActivity.class);
                intent.putExtra("position_of_data", position);
                startActivity(intent);
            }

        }else if(sdCardFormatView == view){

            if(deviceHandle<0){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.disconnected_hint, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                // While a format is in progress, the existing dialog with its progress bar is kept
                // and only reshown. Otherwise a fresh dialog is built.
                if(!formatting)
                {
                    showFormatDialog();
                }

                // showFormatDialog already shows a new dialog, so this call matters only for the
                // kept dialog once it is no longer showing.
                if (dialog!=null && !dialog.isShowing())
                {
                    dialog.show();
                }

            }

        }else if(alarmView == view){

            if(deviceHandle<0){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.disconnected_hint, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                Intent intent = new Intent(this, AlarmActivity.class);
                intent.putExtra("position_of_data", position);
                startActivity(intent);
            }

        }else if(backButton == view){
            finish();
        }else if(view==format_yes){
            // The second consecutive tap starts the format. All three buttons are hidden so none
            // can be tapped while the device formats, and the progress bar takes their place.
            if(formatDeleteFlag){
                formatTitleView.setText(R.string.formating);
                format_no.setVisibility(View.GONE);
                format_yes.setVisibility(View.GONE);
                formatedYesButton.setVisibility(View.GONE);
                formatProgress.setVisibility(View.VISIBLE);

                camApi.TALVENO_LiBFormartSDCart(deviceHandle);

                // formatting stays true until formatedYesButton is tapped. Until then, reopening the SD
                // card item shows the same dialog rather than a new one.
                formatting = true;
                formatDeleteFlag = false;
                pollCount = 0;
                startPolling();
            }
            else{
                // The first tap only arms the flag and swaps the title to the second warning.
                // Nothing is sent to the device yet.
                formatDeleteFlag = true;
                formatTitleView.setText(R.string.readyy);

            }

        }else if(view==format_no){
            // Cancelling disarms the flag, so a later attempt needs two taps again. formatting is
            // left alone because this button is hidden once a format has started.
            formatDeleteFlag = false;
            dialog.dismiss();

        }else if(view==formatedYesButton){
            // Clearing formatting here means the next tap on the SD card entry builds a new
            // dialog.
            formatting = false;
            dialog.dismiss();

        }else if(view==unlockPwdView){

            // hasLock picks the screen: true opens ChangeLockActivity, false opens
            // CreateLockActivity.
            if(hasLock){
                Intent intent = new Intent(this, ChangeLockActivity.class);
                intent.putExtra("position_of_data",position);
                startActivity(intent);
            }
            else{
                Intent intent = new Intent(this, CreateLockActivity.class);
                intent.putExtra("position_of_data",position);
                startActivity(intent);
            }
        }else if(view==changePwdView){
            if(deviceHandle<0){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.disconnected_hint, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                Intent intent = new Intent(this, CreatChangePasActivity.class);
                intent.putExtra("position_of_data",position);
                startActivity(intent);
            }
        }
    }

    private int position = -1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.device_settings);
        deviceManager = CameraManager.getInstance(getApplicationContext());
        camApi = deviceManager.getApi();
        // Registration happens before TALVENO_LiBInquireLockPSW is sent below, so its reply can
        // reach OnCallbackIOData. It is undone in onDestroy.
        camApi.regIDataListener(this);

        backButton  = (TextView) findViewById(R.id.btn1);
        titleView = (TextView) findViewById(R.id.title);

        findViewById(R.id.btn2).setVisibility(View.INVISIBLE);

        backButton.setBackgroundResource(R.drawable.button_back_selector);
        titleView.setTypeface(deviceManager.getFont());
        titleView.setText("---");
        backButton.setOnClickListener(this);

        slipButton = (SlipButton) findViewById(R.id.slipbutton);
        slipButton.setCheckListener(this);

        changeInfoView = findViewById(R.id.change_info);
        changeInfoView.setOnClickListener(this);

        changeParaView=findViewById(R.id.change_para);
        changeParaView.setOnClickListener(this);

        changeNetworkView = findViewById(R.id.change_network);
        changeNetworkView.setOnClickListener(this);

        aboutView = findViewById(R.id.about);
        aboutView.setOnClickListener(this);

        remotePlaybackView = findViewById(R.id.remote_playback);
        remotePlaybackView.setOnClickListener(this);

        alarmView = findViewById(R.id.alarm);
        alarmView.setOnClickListener(this);

        moveDetectionView = findViewById(R.id.move_detection);
        moveDetectionView.setOnClickListener(this);

        sdCardFormatView = findViewById(R.id.sd_card_format);
        sdCardFormatView.setOnClickListener(this);

        changePwdView = findViewById(R.id.change_pwd);
        unlockPwdView = findViewById(R.id.unlock_pwd);
        unlockPwdView.setOnClickListener(this);
        changePwdView.setOnClickListener(this);

        // A missing extra gives -1, which skips every lookup: deviceId stays null, deviceHandle
        // stays -1 and the title stays "---".
        position = getIntent().getIntExtra("position_of_data",-1);

        if(position != -1){
            Map dataMap = new HashMap();
            dataMap = deviceManager.getCamera(position);
            if (dataMap != null) {
                deviceId = (String) dataMap.get("dev_id");
                channelId = deviceManager.getChannel(deviceId);
                String camName = (String) dataMap.get("cam_name");
                productType = (Integer) dataMap.get("product_type");
                titleView.setText(getString(R.string.edit) + " " + camName);
            }

            int handle = deviceManager.getHandle(deviceId);
            // A negative handle means no connection. deviceHandle then stays -1 and no command is
            // sent.
            if(handle>=0){
                deviceHandle = handle;
                camApi.TALVENO_LibSethandle(deviceHandle);
                camApi.TALVENO_LiBInquireLockPSW(deviceHandle);
            }

            Integer favorite = null;
            if(dataMap!=null){
                favorite = (Integer) dataMap.get("favorite");
            }

            // Both favorite fields start equal to the stored value, so nothing is written until
            // the toggle changes. A missing value leaves the toggle and both fields at their
            // defaults.
            if (favorite != null) {
                if(favorite == 1) {
                    slipButton.setCheck(true);
                    lastFavorite = true;
                    pendingFavorite = lastFavorite;
                }
                else{
                    slipButton.setCheck(false);
                    lastFavorite = false;
                    pendingFavorite = lastFavorite;
                }
            }
        }
    }



    /**
     * Unregisters from the camera API so later packets are no longer delivered here. It also
     * cancels the polling timer if a format started it.
     */
    @Override
    protected void onDestroy() {
        camApi.unregIDataListener(this);
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Repeats the two-step favorite write of onSlipStateChanged whenever the fields differ.
     * lastFavorite is not updated here.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (pendingFavorite != lastFavorite) {

            ContentValues values = new ContentValues();
            values.put("favorite", 0);
            deviceManager.updateAllCameras(values);

            ContentValues favoriteValues = new ContentValues();
            if (pendingFavorite) {
                favoriteValues.put("favorite", 1);
                deviceManager.updateCamera(favoriteValues, deviceId);
            }

        }



    }

    /**
     * productType is set only in onCreate, which runs before the first onResume, so the alarm
     * entry is already hidden when the screen first appears.
     */
    @Override
    protected void onResume() {
        super.onResume();

        org.libsdl.util.c.b("","onResumeonResumeonResume:"+productType);

        if(productType==100){
            alarmView.setVisibility(View.GONE);
        }

    }


}
