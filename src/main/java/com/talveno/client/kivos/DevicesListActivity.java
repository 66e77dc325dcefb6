/*
 * Shows the cameras kept by CameraManager and opens the settings screen for a tapped row, passing
 * the row index as "position_of_data". New lists arrive through onDevicesRefreshed, which stores
 * them in pendingDevices and posts message 1 to uiHandler; refreshList copies pendingDevices into
 * deviceList and updates the adapter. Loading is triggered by RefreshTask, once from a timer three
 * seconds after onCreate and again on a new thread at every onResume, together with
 * CameraManager.refreshDevices. The first refreshList call opens the live view when a favorite
 * camera exists. Wi-Fi monitoring runs between onResume and onPause, and Back asks for
 * confirmation before finishing.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talveno.client.wifi.WifiCallback;
import com.talveno.client.wifi.WifiConnectionManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class DevicesListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, DeviceListCallback, WifiCallback {
    CameraManager deviceManager;

    ListView deviceListView;
    private TextView editButton;
    private TextView addButton;

    private View loadingView;
    private WifiConnectionManager wifiManager;

    volatile boolean running = false;
    boolean resumed = false;
    DeviceListAdapter deviceAdapter;
    List deviceList;
    /**
     * Toggled by the edit button. Leaving edit mode clears the per-row click marks.
     */
    boolean editMode;

    private TextView titleView;
    private View exitYesView = null;
    private View exitNoView = null;
    private Dialog exitDialog = null;
    private TextView exitTitleView = null;

    /**
     * Starts a new thread on every call, so each onResume runs its own RefreshTask. Nothing here
     * waits for or stops earlier threads.
     */
    private void startDeviceLoader(){
        Thread thread = new Thread(new RefreshTask(this));
        thread.start();
    }

    /**
     * Returns 2 for a language code ending in "zh" and 1 otherwise. The value 2 selects the
     * alternative yes/no backgrounds in the exit dialog.
     */
    private int getLanguageIndex(){
        String language = getResources().getConfiguration().locale.getLanguage();

        if (language.endsWith("zh"))
            return 2;
        else
            return 1;

    }

    /**
     * Hand-off slot between onDevicesRefreshed and refreshList. It holds the latest changed list
     * until refreshList copies it into deviceList.
     */
    List pendingDevices = null;

    private boolean loadFlag = false;

    Handler uiHandler = new DevicesHandler(this);

    /**
     * An unchanged list is dropped without touching the UI. A changed one is stored before message
     * 1 is sent, so pendingDevices is already set when the message is queued.
     */
    @Override
    public void onDevicesRefreshed(boolean changed, List devices) {

        if(changed){
            pendingDevices = devices;
            uiHandler.sendEmptyMessage(1);
        }

    }

    /**
     * The first call creates the adapter and hides the loading view. Later calls only notify the
     * existing adapter, hiding the list around the notification. The favorite check runs only
     * while firstResume is true and then clears it, so later refreshes never reopen the live view.
     */
    final void refreshList() {
        deviceList = pendingDevices;
        if(deviceAdapter==null){
            deviceAdapter  = new DeviceListAdapter(this);
            deviceListView.setAdapter(deviceAdapter);
            loadingView.setVisibility(View.GONE);
        }
        else{
            deviceListView.setVisibility(View.GONE);
            deviceAdapter.notifyDataSetChanged();
            deviceListView.setVisibility(View.VISIBLE);
        }
        if(firstResume) {
            openLiveIfFavorite();
            firstResume = false;
        }
    }

    /**
     * Opens the live view with isFavorite set to true only when the store reports a favorite
     * camera.
     */
    private void openLiveIfFavorite(){
        if(deviceManager.hasFavoriteCamera()){
            openLiveView(true);
        }
    }

    /**
     * Before the first list arrives there is no adapter, so the call does nothing.
     */
    private void notifyAdapter(){
        if(deviceAdapter==null){
            return;
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the per-item "have_clicked_once" mark when edit mode ends. It locks on deviceList
     * while iterating, so other code changing the list should hold the same lock. Before the first
     * list arrives there are no marks to clear.
     */
    private void clearClickedMarks(){
        if(deviceList==null){
            return;
        }
        synchronized (deviceList){
            for(Iterator iterator = deviceList.iterator();iterator.hasNext();){
                Map currentMap = (Map) iterator.next();
                currentMap.remove("have_clicked_once");
            }
        }
        if(deviceAdapter!=null){
            deviceAdapter.notifyDataSetChanged();
        }
    }

    View.OnClickListener clickListener = new DeviceListClickListener(this);

    @Override
    public void onWifiStatusChanged(int state, int type) {

    }

    /**
     * The dialog is built once and then reused. It borrows the format_sdcard layout, with
     * format_yes meaning exit and format_no meaning stay, and unlike the format dialog it closes
     * on an outside touch. The first call shows it inside the build block, so the isShowing check
     * below skips a second show.
     */
    void showExitDialog(String msg){
        if(exitDialog==null){
            exitDialog = new Dialog(this, R.style.dialogs);
            exitDialog.setContentView(R.layout.format_sdcard);
            exitDialog.setCanceledOnTouchOutside(true);
            exitYesView = exitDialog.findViewById(R.id.format_yes);
            exitNoView = exitDialog.findViewById(R.id.format_no);
            exitTitleView = (TextView) exitDialog.findViewById(R.id.format_title);
            exitTitleView.setText(R.string.sure_exit);

            if(getLanguageIndex()==2)
            {
                exitNoView.setBackgroundResource(R.drawable.button_nozh_seletot);
                exitYesView.setBackgroundResource(R.drawable.button_yeszh_seletot);
            }

            exitYesView.setOnClickListener(this);
            exitNoView.setOnClickListener(this);

            exitDialog.show();
            Window window = exitDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.mystylesss);

        }

        if(!exitDialog.isShowing()){
            exitDialog.show();
        }
    }

    /**
     * Passes fromFavorite to DeviceLiveActivity as the "isFavorite" extra; openLiveIfFavorite
     * passes true.
     */
    protected void openLiveView(boolean fromFavorite) {
        Intent intent = new Intent(this, DeviceLiveActivity.class);
        intent.putExtra("isFavorite", fromFavorite);
        startActivity(intent);

    }

    /**
     * Posts message 2 to uiHandler instead of changing views from this callback.
     */
    @Override
    public void onConnectFinished() {
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the one onClick uses when it opens AddDeviceActivity.
        if (1 == requestCode) {
            if (resultCode == 112) {
                data.getBooleanExtra("change", false);
            }

        }
    }

    /**
     * Turning edit mode on only redraws the rows. Turning it off clears the have_clicked_once
     * marks, which also redraws. The exit "yes" button cancels the dialog before finishing the
     * activity.
     */
    @Override
    public void onClick(View view) {
        if (editButton == view) {
            editMode = editMode ? false : true;
            if(editMode){
                notifyAdapter();
            }
            else{
                clearClickedMarks();
            }
        } else if (addButton == view) {
            startActivityForResult(new Intent(this, AddDeviceActivity.class), 1);
        }else if (view == exitYesView) {
            exitDialog.cancel();
            finish();
        }else if (view == exitNoView) {
            exitDialog.cancel();
        }


    }

    /**
     * Stays true until refreshList has handled one list. onResume passes it to refreshDevices, so
     * every resume before then asks with true.
     */
    private boolean firstResume = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);



        loadingView = findViewById(R.id.loadings);

        org.libsdl.util.c.b("", "ddddddddddddddddddddddddddddddddddddd");
        Log.e("", "dddddddddddddddddddddddddddddddddddddddd");

        com.baidu.autoupdatesdk.c.a(this);
        // Schedules a single RefreshTask run after 3000 ms on a new Timer. onResume starts another
        // run on its own thread, so two loads can run close together at startup.
        new Timer().schedule(new RefreshTask(this), 3000);

        org.libsdl.util.c.b("","ddddddddddddddddddddddddddddddddddddd");

        deviceManager =  CameraManager.getInstance(getApplicationContext());
        // Registration happens here so onDevicesRefreshed is in place before onResume calls
        // refreshDevices.
        deviceManager.setRefreshListener(this);


        editButton = (TextView) findViewById(R.id.btn1);
        titleView = (TextView) findViewById(R.id.title);
        addButton = (TextView) findViewById(R.id.btn2);

        editButton.setBackgroundResource(R.drawable.button_edit_selector);
        editButton.setOnClickListener(this);

        addButton.setBackgroundResource(R.drawable.button_add_selector);
        addButton.setOnClickListener(this);

        titleView.setTypeface(deviceManager.getFont());
        titleView.setText(R.string.doorcam);

        deviceListView = (ListView) findViewById(R.id.listview);
        deviceListView.setOnItemClickListener(this);

        wifiManager  = WifiConnectionManager.getInstance(this.getApplicationContext());
        // The Wi-Fi callback is removed in onDestroy. Monitoring itself is started in onResume and
        // stopped in onPause.
        wifiManager.addCallback(this);

        org.libsdl.util.c.b("","ddddddddddddddddddddddddddddddddddddd");


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 10, Menu.NONE, R.string.reconnect_all);
        menu.add(Menu.NONE, 12, Menu.NONE, R.string.about_app);

        return true;
    }

    @Override
    protected void onDestroy() {
        wifiManager.removeCallback(this);
        super.onDestroy();
    }

    /**
     * Back is consumed by returning true, so the activity finishes only through the exit dialog's
     * yes button. Other keys keep the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            showExitDialog("");
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Item 10 reconnects every camera, then redraws the rows so each one shows its new state.
        if (10 == item.getItemId()) {
            deviceManager.reconnectAll(true);
            if(deviceAdapter!=null){
                deviceAdapter.notifyDataSetChanged();
            }
        }
        else if (11 == item.getItemId()) {
            if (deviceManager.getTurnFlags()) {

                deviceManager.saveTurnFlags(false);
                item.setTitle(R.string.turn_off);
            } else {
                deviceManager.saveTurnFlags(true);
                item.setTitle(R.string.turn_on);
            }
        }
        else if (12== item.getItemId()) {
            startActivity(new Intent(this, AboutAppActivity.class));
        }

        else {
            switch (item.getItemId()) {
                case 0:
                    startActivity(new Intent(this, AddDeviceActivity.class));
                    break;
                case 1:
                    startActivity(new Intent(this, DeviceSettingsActivity.class));
                    break;
                case 2:
                    startActivity(new Intent(this, ChangeDeviceInfoActivity.class));
                    break;
                case 3:
                    startActivity(new Intent(this, ChangeDeviceNetworkActivity.class));
                    break;
                case 4:
                    startActivity(new Intent(this, AboutDeviceActivity.class));
                    break;
                case 5:
                    startActivity(new Intent(this, ChangeDeviceParaActivity.class));
                    break;
                case 6:
                    startActivity(new Intent(this, DeviceLiveActivity.class));
                    break;
                case 7:
                    if (addButton.isEnabled()) {
                        editButton.setEnabled(false);
                        addButton.setEnabled(false);
                        Toast.makeText(this, "Disable", Toast.LENGTH_SHORT).show();
                    } else {
                        editButton.setEnabled(true);
                        addButton.setEnabled(true);
                        Toast.makeText(this, "Enable", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 8:
                    startActivity(new Intent(this, PlaybackLiveActivity.class));
                    break;
                case 9:
                    startActivity(new Intent(this, PlaybackListActivity.class));
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        wifiManager.stopMonitor(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        startDeviceLoader();

        org.libsdl.util.c.b("","ddddddddddddddddddddddddddddddddddddd");
        deviceManager.refreshDevices(firstResume);

        wifiManager.startMonitor(this);
    }


    /**
     * DeviceSettingsActivity uses the row position as the index for CameraManager.getCamera, so
     * the row order must match the order that getCamera uses.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        Intent intent = new Intent(this, DeviceSettingsActivity.class);
        intent.putExtra("position_of_data",position);
        startActivity(intent);


    }
}
