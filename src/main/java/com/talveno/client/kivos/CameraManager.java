/*
 * Process-wide singleton that owns the camera SDK session, the local TableCameras data and the
 * connection state of each device, and reacts to the IO packets the SDK pushes back. The
 * constructor gets system services, starts the codec and SDK (registering itself as the data
 * listener), opens the database and starts background threads. loadCameras fills cameraList from
 * the database, and reconnectAll, markConnecting and the lookup methods read that list. Connection
 * state lives in three synchronized collections keyed by device id, filled together by
 * registerDevice and emptied together by removeDevice; onDisconnected maps an SDK channel back to
 * its device id. Incoming IO push events lead to an alarm sound, a vibration or handler message
 * 88.
 */
package com.talveno.client.kivos;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.p2p.st_IODataInfo;
import com.decoder.util.SpeexCodec;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;
import com.talveno.client.db.CameraDatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CameraManager implements IDataFromCam
{

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CameraManager instance = null;

    /**
     * Source of synthetic ids for getDeviceId; it is incremented before it is read, so the first
     * id issued is 10001.
     */
    private static int nextId = 10000;

    private KeyguardManager screenKeyguard;

    DCamAPI camApi;
    List<Map<String, String>> cameraList;
    /**
     * Set to true by the write methods insertCamera, updateCamera, updateAllCameras and
     * deleteCamera.
     */
    boolean dirty = false;
    DeviceListCallback deviceListener;
    private boolean hasFavorite = false;

    /**
     * The row map of the last camera loaded with favorite == 1; getFavoriteIndex locates it in
     * cameraList.
     */
    private Map favoriteCamera = null;
    private KeyguardManager keyguardManager = null;
    private AudioManager audioManager = null;
    Vibrator vibrator;
    int repeatCount = 0;
    public boolean loopAlarm = true;
    /**
     * When false, OnCallbackIOData drops every type 17 push event and returns 1.
     */
    boolean eventsEnabled;
    /**
     * When true, motion events (eventType 1) send no handler message.
     */
    boolean motionDisabled;
    private boolean suspended;
    Context context;
    /**
     * Device ids currently registered as connected; kept in step with deviceHandles and
     * deviceChannels.
     */
    private Set connectedDevices = Collections.synchronizedSet(new HashSet());
    /**
     * Device ids managed only through addPending, isPending and removePending.
     */
    private Set pendingDevices  = Collections.synchronizedSet(new HashSet());
    /**
     * Device id to SDK handle; the handle is what TALVENO_LibDisconnect receives.
     */
    private Map deviceHandles = Collections.synchronizedMap(new HashMap());
    /**
     * Device id to channel number; SDK callbacks report the channel as their devid argument, and
     * onDisconnected searches these values.
     */
    Map<String, Integer> deviceChannels = Collections.synchronizedMap(new HashMap());
    private CameraDatabaseHelper database;
    /**
     * Whole-hour offset, computed once at construction.
     */
    int timeZoneOffset = 0;
    SharedPreferences prefs = null;
    private ActivityManager activityManager = null;
    private String packageName = "com.talveno.client.kivos";
    private Typeface impactFont;
    BootCompletedReceiver bootReceiver = null;
    private CallStateListener phoneStateListener = null;
    private TelephonyManager telephony = null;
    /**
     * Device id to a localized status string (connected, connecting, disconnected) taken from
     * resources.
     */
    private Map statusByDevice;
    AlarmManager alarmManager = null;
    public DoorBellSocketClient pushClient = null;
    private int connectCount = 0;
    boolean running;
    private MediaPlayer doorKnockPlayer;
    /**
     * One parser reused for every IO packet, so its header fields reflect the most recent setData
     * call.
     */
    protected st_IODataInfo packetParser;
    Handler handler;

    /**
     * Set by playAlarm; while it is true, playAlarm only logs and returns.
     */
    boolean playing = false;
    MediaPlayer alarmPlayer;

    /**
     * Initialization order: services first, then the SDK via initSdk, then the database, the
     * receiver and the watchdog thread.
     */
    private CameraManager(Context context)
    {
        database = null;
        eventsEnabled = true;
        motionDisabled = false;
        suspended = false;
        running = true;
        packetParser = new st_IODataInfo();
        handler = new DoorBellHandler(this);
        statusByDevice = Collections.synchronizedMap(new HashMap());
        this.context = context;
        org.libsdl.util.c.b("", "ggggggggggggggggggggggggggggggggggg");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        prefs = this.context.getSharedPreferences("MConfig", Context.MODE_PRIVATE);
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        keyguardManager = (KeyguardManager)this.context.getSystemService(Context.KEYGUARD_SERVICE);
        activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
        phoneStateListener = new CallStateListener(this);
        telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registers CallStateListener, built with this manager, for call-state changes.
        telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        timeZoneOffset = getTimeZoneOffset();
        doorKnockPlayer = MediaPlayer.create(this.context, R.raw.door_knock);
        initSdk();
        database = new CameraDatabaseHelper(this.context);
        impactFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/impact.ttf");
        bootReceiver = new BootCompletedReceiver();
        // ACTION_TIME_TICK is broadcast once a minute, and only to receivers registered at run
        // time like this one.
        this.context.registerReceiver(bootReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        org.libsdl.util.c.b("", "hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
        startWorker();
        org.libsdl.util.c.b("", "hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");

    }

    /**
     * Only the context passed on the first call is kept; contexts from later calls are ignored.
     */
    public static CameraManager getInstance(Context context)
    {
        if(instance == null)
        {
            synchronized(CameraManager.class)
            {
                if(instance == null)
                    instance = new CameraManager(context);
            }
        }
        return instance;
    }



    /**
     * If an alarm is already playing, nothing is played. Otherwise the previous player is
     * released, a new one is created from the raw resource alarmId and started. When loop is true,
     * SoundRepeatListener gets the completion event, along with the mediaplayer argument, the
     * context and alarmId; otherwise SoundEndListener gets it. The mediaplayer parameter is only
     * passed on to SoundRepeatListener.
     */
    final void playAlarm(MediaPlayer mediaplayer, final Context context, final int alarmId, final boolean loop)
    {
        if(playing)
            Log.e((new StringBuilder("")).append('e').toString(), "...................");
        else
        {
            if(alarmPlayer != null)
            {
                alarmPlayer.release();
                alarmPlayer = null;
            }
            alarmPlayer = MediaPlayer.create(context, alarmId);
            alarmPlayer.start();
            playing = true;
            if(loop)
            {
                alarmPlayer.setOnCompletionListener(new SoundRepeatListener(this, mediaplayer, context, alarmId));

                return;
            } else
            {
                alarmPlayer.setOnCompletionListener(new SoundEndListener(this));
                return;
            }
        }
    }

    /**
     * The SDK takes year, month, day, hour, minute and second, then the weekday (datetime[3])
     * last.
     */
    void syncTime(int channel)
    {
        int datetime[] = currentDateTime();
        camApi.TALVENO_LiBSetTimeFromPhone(channel, datetime[0], datetime[1], datetime[2], datetime[4], datetime[5], datetime[6], datetime[3]);
    }

    final boolean isSilent()
    {
        // Counts as silent when the music stream is muted or the ringer is in silent or vibrate
        // mode.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 || audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    private void startWorker()
    {
        (new Thread(new ConnectionWatchdog(this))).start();
    }

    /**
     * Returns 2 when the language code ends in "zh", and 1 for every other language.
     */
    final int getLanguageCode()
    {
        Locale locale = context.getResources().getConfiguration().locale;
        if(locale.getLanguage().endsWith("zh"))
            return 2;
        return 1;
    }

    final String getMacAddress()
    {
        WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifimanager.getConnectionInfo();
        return wifiinfo.getMacAddress();
    }

    // Hour offset parsed from the short display name, e.g. "GMT+08:00"
    final int getTimeZoneOffset()
    {
        int offset = 0;
        String displayName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        if(displayName.contains("+"))
        {
            String parts[] = displayName.split("\\+");
            if(parts.length >= 2)
                offset = (parts[1].charAt(0) - 48) * 10 + (parts[1].charAt(1) - 48);
        } else if(displayName.contains("-"))
        {
            // "GMT-05:00" gives -5. A name with no sign, such as "GMT", leaves the offset at 0.
            String parts[] = displayName.split("-");
            if(parts.length >= 2)
                offset = -((parts[1].charAt(0) - 48) * 10 + (parts[1].charAt(1) - 48));
        }
        return offset;
    }

    /**
     * True only if a running process has exactly packageName as its name and foreground
     * importance; a null process list gives false.
     */
    final boolean isAppInForeground()
    {
        List list = activityManager.getRunningAppProcesses();
        if(list != null)
        {
            java.util.Iterator iterator = list.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                android.app.ActivityManager.RunningAppProcessInfo runningappprocessinfo = (android.app.ActivityManager.RunningAppProcessInfo)iterator.next();
                if(runningappprocessinfo.processName.equals(packageName) && runningappprocessinfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true;
            } while(true);
        }
        return false;
    }

    /**
     * Starts the Speex decoder and encoder at 8000 Hz and initializes the SDK. Registering this
     * object routes SDK data to the OnCallback* methods. Finally it starts the PeriodicRefreshLoop
     * thread. This is called from the constructor before the database helper exists.
     */
    private void initSdk()
    {
        SpeexCodec.my_speex_dec_init(SpeexCodec.mode, 8000);
        SpeexCodec.my_speex_enc_init(SpeexCodec.mode, 8000);
        camApi = new DCamAPI();
        camApi.TALVENO_Lib_Init(1, null);
        camApi.regIDataListener(this);
        (new Thread(new PeriodicRefreshLoop(this))).start();
    }

    /**
     * Undoes initSdk in reverse: it clears running, disconnects every handle, unregisters the
     * listener and destroys both codecs.
     */
    private void release()
    {
        running = false;
        disconnectAll();
        camApi.unregIDataListener(this);
        SpeexCodec.my_speex_enc_destroy();
        SpeexCodec.my_speex_dec_destroy();
    }

    /**
     * Every camera whose status is not exactly the localized "connected" string becomes
     * "connecting", including cameras with no status yet; then the listener is told. It does
     * nothing when no cameras are loaded.
     */
    private void markConnecting()
    {
        if(cameraList == null)
            return;
        String connected = context.getString(R.string.connected);
        String connecting = context.getString(R.string.connecting);
        for(Iterator iterator = cameraList.iterator(); iterator.hasNext();)
        {
            Map map = (Map)iterator.next();
            String devId = (String)map.get("dev_id");
            String status = (String)statusByDevice.get(devId);
            if(status != null && status.equals(connected))
                continue;
            statusByDevice.put(devId, connecting);
        }

        if(deviceListener != null)
            deviceListener.onConnectFinished();
    }

    private int[] currentDateTime()
    {
        Calendar calendar = Calendar.getInstance();
        int datetime[] = new int[7];
        datetime[0] = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, so January is stored as 1.
        datetime[1] = 1 + calendar.get(Calendar.MONTH);
        datetime[2] = calendar.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from Sunday = 1, so Sunday becomes 0 and Wednesday (4) becomes 3.
        datetime[3] = -1 + calendar.get(Calendar.DAY_OF_WEEK);
        datetime[4] = calendar.get(Calendar.HOUR_OF_DAY);
        datetime[5] = calendar.get(Calendar.MINUTE);
        datetime[6] = calendar.get(Calendar.SECOND);
        return datetime;
    }

    /**
     * Builds a new synchronized list with one map per TableCameras row and assigns it to
     * cameraList only at the end, so readers keep the old list until loading finishes. The
     * favorite flags are reset first and set again from the rows.
     */
    final void loadCameras()
    {
        hasFavorite = false;
        favoriteCamera = null;
        SQLiteQueryBuilder sqlitequerybuilder = new SQLiteQueryBuilder();
        sqlitequerybuilder.setTables("TableCameras");
        Cursor cursor = sqlitequerybuilder.query(database.getReadableDatabase(), null, null, null, null, null, null);
        List list = Collections.synchronizedList(new ArrayList());
        int idIndex = cursor.getColumnIndex("_id");
        int nameIndex = cursor.getColumnIndex("cam_name");
        int devIdIndex = cursor.getColumnIndex("dev_id");
        int devPwdIndex = cursor.getColumnIndex("dev_pwd");
        int apSsidIndex = cursor.getColumnIndex("dev_ap_ssid");
        int apPwdIndex = cursor.getColumnIndex("dev_ap_pwd");
        int wifiSsidIndex = cursor.getColumnIndex("wifi_ssid");
        int wifiPwdIndex = cursor.getColumnIndex("wifi_pwd");
        int devTypeIndex = cursor.getColumnIndex("dev_type");
        int productTypeIndex = cursor.getColumnIndex("product_type");
        int favoriteIndex = cursor.getColumnIndex("favorite");
        int snapshotIndex = cursor.getColumnIndex("snapshot1");
        org.libsdl.util.c.b("", (new StringBuilder("product_typeIndex::")).append(productTypeIndex).toString());
        if(cursor.moveToFirst())
        {
            do
            {
                Map map = new HashMap();
                int id = cursor.getInt(idIndex);
                String camName = cursor.getString(nameIndex);
                String devId = cursor.getString(devIdIndex);
                String devPwd = cursor.getString(devPwdIndex);
                String apSsid = cursor.getString(apSsidIndex);
                String apPwd = cursor.getString(apPwdIndex);
                String wifiSsid = cursor.getString(wifiSsidIndex);
                String wifiPwd = cursor.getString(wifiPwdIndex);
                int devType = cursor.getInt(devTypeIndex);
                int productType = cursor.getInt(productTypeIndex);
                org.libsdl.util.c.b("", (new StringBuilder("product_typeIndex::")).append(productTypeIndex).append("product_type:").append(productType).toString());
                int favorite = cursor.getInt(favoriteIndex);
                if(favorite == 1)
                {
                    hasFavorite = true;
                    // The map is registered before it is filled; it is the same object, so the
                    // puts below show through favoriteCamera. If several rows have favorite == 1,
                    // the last one wins.
                    favoriteCamera = map;
                }
                byte snapshot[] = cursor.getBlob(snapshotIndex);
                map.put("_id", Integer.valueOf(id));
                map.put("cam_name", camName);
                map.put("dev_id", devId);
                map.put("dev_pwd", devPwd);
                // The AP columns are stored under shorter keys: dev_ap_ssid becomes "ap_ssid" and
                // dev_ap_pwd becomes "ap_pwd".
                map.put("ap_ssid", apSsid);
                map.put("ap_pwd", apPwd);
                map.put("wifi_ssid", wifiSsid);
                map.put("wifi_pwd", wifiPwd);
                map.put("dev_type", Integer.valueOf(devType));
                map.put("product_type", Integer.valueOf(productType));
                map.put("favorite", Integer.valueOf(favorite));
                map.put("snapshot1", snapshot);
                list.add(map);
            } while(cursor.moveToNext());
        }
        cursor.close();
        cameraList = list;
    }

    /**
     * Audio/video data is not used here; only a size of zero or less matters, and it is treated as
     * a disconnect of channel devid.
     */
    @Override
    public int OnCallbackAVData(
            int nCodecID, byte[] data, int size, int devid)
    {
        if(size<= 0)
        {
            onDisconnected(devid);
            return -1;
        }

        return 0;
    }

    /**
     * Parses the 16-byte header, copies the rest as the payload and dispatches on the IO control
     * type. It returns -1 after a disconnect (size of zero or less), 1 for a short or ignored
     * packet, and 0 otherwise.
     */
    @Override
    public int OnCallbackIOData(byte[] buf, int size, int devid)
    {
        if(size<=  0)
        {
            onDisconnected(devid);
            return -1;
        }
        // Fewer than 16 bytes cannot hold the full header.
        if(size < 16)
            return 1;
        packetParser.setData(buf, 0);
        // The payload follows a 16-byte header
        byte payload[] = null;
        // For example, a 103-byte packet leaves an 87-byte payload, the least that type 25
        // accepts.
        int payloadLen = size - 16;
        if(payloadLen > 0)
        {
            payload = new byte[payloadLen];
            System.arraycopy(buf, 16, payload, 0, payloadLen);
        }
        // Type 25 carries the device type at payload byte 85 and the product type at byte 86, read
        // as unsigned. A DeviceTypeUpdater thread receives both.
        if(packetParser.getIOCtrlType() == 25)
        {
            if(payload == null || payload.length < 87)
                return 1;
            final int device_type = payload[85] & 0xff;
            final int product_type = payload[86] & 0xff;
            // Product types other than 1, 2 and 3 change nothing here; type 100 is only logged.
            if(product_type != 1 &&
                    product_type != 2 &&
                    product_type != 3){
                if(product_type == 100){
                    org.libsdl.util.c.b("e", "...........product_type.........="+product_type);

                }
            }
            (new Thread(new DeviceTypeUpdater(this, devid, device_type, product_type))).start();
        } else
        if(packetParser.getIOCtrlType() == 17){

            // A push event needs at least 3 bytes: a short event type at offset 0 and an unsigned
            // value at byte 2.
            if(payload == null || payload.length < 3)
                return 1;
            if(!eventsEnabled)
                return 1;
            short eventType = ByteUtils.readShort(payload, 0);
            int eventValue = payload[2] & 255;
            Log.e(new StringBuilder().append('e').toString(), (new StringBuilder()).append(payloadLen).append("  DCAM_IOCTRL_TYPE_PUSH_EVENT. eventType=").append(eventType).append("  value = ").append(eventValue).toString());

            // Event type 3 sends message 88 at once, but only when the value is 1, with arg1 =
            // channel and arg2 = 3.
            if(eventType == 3){
                if(eventValue == 1)
                {
                    if(screenKeyguard == null)
                        screenKeyguard = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                    final Message msg = handler.obtainMessage(88);
                    msg.arg1 = devid;
                    msg.arg2 = 3;
                    handler.sendMessage(msg);
                }
            }
            else if(eventType == 2){
                // When silent it vibrates instead of ringing; playAlarm does nothing while an
                // alarm is already playing.
                if(isSilent())
                    vibrator.vibrate(new long[] {
                            100L, 10L, 100L, 2000L
                    }, -1);
                else
                    playAlarm(alarmPlayer, context, R.raw.baojing, true);
                // Sent after 2 seconds whether the phone rang or vibrated, with arg2 = 1.
                final Message msg = handler.obtainMessage(88);
                msg.arg1 = devid;
                msg.arg2 = 1;
                handler.sendMessageDelayed(msg, 2000L);
            }else if(eventType == 1) {
                // Motion events send message 88 after 2 seconds with arg2 = 1, unless
                // motionDisabled is set.
                if(!motionDisabled)
                {
                    Log.e(new StringBuilder().append('e').toString(), (new StringBuilder("MD eventType = ")).append(eventType).append(".........").append(devid).toString());
                    final Message msg = handler.obtainMessage(88);
                    msg.arg1 = devid;
                    msg.arg2 = eventType;
                    handler.sendMessageDelayed(msg, 2000L);
                }
            }
        } else if(packetParser.getIOCtrlType() != 80){
            packetParser.getIOCtrlType();
        }

        return 0;
    }

    /**
     * As with OnCallbackAVData, only a size of zero or less has an effect: a disconnect of channel
     * devid.
     */
    @Override
    public int OnCallbackVData(
            byte format, byte[] buf, int size, int devid)
    {
        if(size<= 0)
        {
            onDisconnected(devid);
            return -1;
        }

        return 0;
    }

    /**
     * Updates the rows whose dev_id matches and returns the row count. cameraList is not touched,
     * so loadCameras must run before the change shows there.
     */
    public int updateCamera(ContentValues contentvalues, String devId)
    {
        SQLiteDatabase sqlitedatabase = database.getWritableDatabase();
        int rows = sqlitedatabase.update("TableCameras", contentvalues, "dev_id = ?", new String[] {
                devId
        });
        if(rows > 0)
            dirty = true;
        return rows;
    }

    /**
     * Returns the database _id of the matching camera in cameraList. For an unknown devId it
     * issues a new id from nextId under this object's lock; the id is not remembered, so repeated
     * calls give 10001, then 10002, and so on.
     */
    public int getDeviceId(String devId)
    {
        if(cameraList != null)
        {
            for(int i = 0; i < cameraList.size(); i++)
            {
                Map map = (Map)cameraList.get(i);
                if(devId.equals(map.get("dev_id")))
                    return ((Integer)map.get("_id")).intValue();
            }

        }
        int id;
        synchronized(this)
        {
            nextId++;
            id = nextId;
        }
        return id;
    }

    public long insertCamera(ContentValues contentvalues)
    {
        SQLiteDatabase sqlitedatabase = database.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, so dirty is set only after a real insert.
        long rowId = sqlitedatabase.insert("TableCameras", null, contentvalues);
        if(rowId >= 0L)
            dirty = true;
        return rowId;
    }

    /**
     * Indexes cameraList directly; an index outside the list throws, and it returns null only if
     * nothing is loaded.
     */
    public Map getCamera(int i)
    {
        if(cameraList == null)
            return null;
        else
            return (Map)cameraList.get(i);
    }

    public void setRefreshListener(DeviceListCallback refreshlistener)
    {
        deviceListener = refreshlistener;
    }

    /**
     * Synchronized on this, like removeDevice, so the three collections change as one step.
     */
    public synchronized void registerDevice(String devId, int handle, int channel)
    {
        connectedDevices.add(devId);
        deviceHandles.put(devId, handle);
        deviceChannels.put(devId, channel);
    }

    public void setStatus(String devId, String status)
    {
        statusByDevice.put(devId, status);
    }

    public void setLoopAlarm(boolean flag)
    {
        loopAlarm = flag;
    }

    public boolean getTurnFlags()
    {
        return prefs.getBoolean("turn_flags", false);
    }

    /**
     * Finds the first device whose channel equals the argument, unregisters it, marks it
     * disconnected and notifies the listener. It returns that channel, or -1 if none matches. For
     * example, with {"A":3}, onDisconnected(3) removes A and returns 3, while onDisconnected(5)
     * changes nothing and returns -1.
     */
    public synchronized int onDisconnected(int channel)
    {
        int result = -1;
        String devId = null;
        for(Iterator iterator = deviceChannels.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            if(((Integer)entry.getValue()).intValue() != channel)
                continue;
            devId = (String)entry.getKey();
            result = ((Integer)entry.getValue()).intValue();
            break;
        }

        if(devId != null)
        {
            removeDevice(devId);
            setStatus(devId, context.getString(R.string.disconnected));
            if(deviceListener != null)
                deviceListener.onConnectFinished();
        }
        return result;
    }

    /**
     * Applies the values to every row in TableCameras.
     */
    public int updateAllCameras(ContentValues contentvalues)
    {
        SQLiteDatabase sqlitedatabase = database.getWritableDatabase();
        int rows = sqlitedatabase.update("TableCameras", contentvalues, null, null);
        if(rows > 0)
            dirty = true;
        return rows;
    }

    public String getStatus(String devId)
    {
        return (String)statusByDevice.get(devId);
    }

    /**
     * Each call starts its own DeviceConnectTask thread; this method does not check connected or
     * pending state.
     */
    public void connectDevice(String devId, String devPwd)
    {
        (new Thread(new DeviceConnectTask(this, devId, devPwd))).start();
    }

    public void setEventsEnabled(boolean flag)
    {
        eventsEnabled = flag;
    }

    public boolean isLiveActivityOnTop(){
        boolean res=false;
        // Only the front task is checked.
        List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);
        for(int i = 0; i < info.size(); i++){
            // Compares the fully qualified class name of the top activity of the front task.
            if(info.get(i).topActivity.getClassName().equals("com.talveno.client.kivos.DeviceLiveActivity"))
                res = true;
        }
        return res;
    }

    public Typeface getFont()
    {
        return impactFont;
    }

    /**
     * Acts only for a device with a known handle. Bookkeeping is removed only if the SDK returns a
     * result of zero or more; on failure the device stays registered.
     */
    public void disconnectDevice(String devId)
    {
        int devHandle = getHandle(devId);
        if(devHandle >= 0)
        {
            int result = camApi.TALVENO_LibDisconnect(1, devHandle);
            if(result >= 0)
                removeDevice(devId);
        }
    }

    /**
     * commit() writes synchronously; getTurnFlags reads the value back, with false as the default.
     */
    public void saveTurnFlags(boolean flags)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("turn_flags", flags);
        editor.commit();
    }

    /**
     * Returns the number of deleted rows; dirty is set even when that number is 0.
     */
    public int deleteCamera(String deviceId)
    {
        SQLiteDatabase db = database.getWritableDatabase();
        int res = db.delete("TableCameras", "dev_id = ?", new String[] {
                deviceId
        });
        if(res>=0)
        {
            dirty = true;
        }

        return res;
    }

    public void disconnectAll()
    {
        Map.Entry entry;
        // Iterate over a copy, since removeDevice() changes deviceHandles
        for(Iterator iterator = new HashMap(deviceHandles).entrySet().iterator(); iterator.hasNext();)
        {
            entry = (Map.Entry)iterator.next();
            int devHandle = ((Integer)entry.getValue()).intValue();
            // As in disconnectDevice, an entry whose disconnect fails stays in all three
            // collections.
            if(devHandle >= 0)
            {
                int result = camApi.TALVENO_LibDisconnect(1, devHandle);
                if(result >= 0)
                    removeDevice((String)entry.getKey());
            }
        }

    }

    /**
     * Marks the cameras as connecting, then starts one connect thread per loaded camera.
     */
    public void reconnectAll(boolean flag)
    {
        markConnecting();
        if(cameraList == null)
            return;
        String devId;
        String devPwd;
        // connectDevice sits in the for-update clause, so it runs after each body pass with that
        // row's id and password.
        for(Iterator iterator = cameraList.iterator(); iterator.hasNext(); connectDevice(devId, devPwd))
        {
            Map map = (Map)iterator.next();
            devId = (String)map.get("dev_id");
            devPwd = (String)map.get("dev_pwd");
        }

    }

    public DCamAPI getApi()
    {
        return camApi;
    }

    public void refreshDevices(boolean forceRefresh)
    {
        (new Thread(new DeviceRefreshTask(this, forceRefresh))).start();
    }

    public boolean isConnected(String devId)
    {
        synchronized(connectedDevices)
        {
            return connectedDevices.contains(devId);
        }
    }

    /**
     * Removes the device from all three connection collections; an id that is not present is a
     * no-op.
     */
    public synchronized void removeDevice(String devId)
    {
        connectedDevices.remove(devId);
        deviceHandles.remove(devId);
        deviceChannels.remove(devId);
    }

    public boolean hasFavoriteCamera()
    {
        return hasFavorite;
    }

    @Override
    protected void finalize()
            throws Throwable
    {
        // Tears down the SDK session and codecs when the singleton is collected.
        release();
        super.finalize();
    }

    /**
     * Returns -1 for a device that is not registered; callers treat a negative handle as offline.
     */
    public int getHandle(String devId)
    {
        synchronized(deviceHandles)
        {
            Integer integer = (Integer)deviceHandles.get(devId);
            if(integer != null)
            {
                return integer.intValue();
            }
        }
        return -1;
    }

    public Map getFavoriteCamera()
    {
        return favoriteCamera;
    }

    /**
     * Returns -1 when there is no favorite or when it is not in the current list.
     */
    public int getFavoriteIndex()
    {
        return cameraList.indexOf(favoriteCamera);
    }

    /**
     * Returns -1 for a device that is not registered.
     */
    public int getChannel(String devId)
    {
        synchronized(deviceChannels)
        {
            Integer integer = deviceChannels.get(devId);
            if(integer != null)
            {
                return integer.intValue();
            }
        }
        return -1;
    }

    /**
     * Reads dev_id from the database directly, not from cameraList, so rows written since the last
     * loadCameras are included.
     */
    public ArrayList listDeviceIds()
    {
        ArrayList arraylist;
        SQLiteQueryBuilder sqlitequerybuilder;
        Cursor cursor;
        int devIdIndex;
        arraylist = new ArrayList();
        sqlitequerybuilder = new SQLiteQueryBuilder();
        sqlitequerybuilder.setTables("TableCameras");
        cursor = sqlitequerybuilder.query(database.getReadableDatabase(), null, null, null, null, null, null);
        devIdIndex = cursor.getColumnIndex("dev_id");
        if(cursor.moveToFirst())
            do
            {
                arraylist.add(cursor.getString(devIdIndex));
            } while(cursor.moveToNext());
        cursor.close();
        return arraylist;
    }

    /**
     * Pending ids are kept apart from the connection collections; these three methods are the only
     * access.
     */
    public void addPending(String devId)
    {
        synchronized(pendingDevices)
        {
            pendingDevices.add(devId);
        }
    }

    public boolean isPending(String devId)
    {
        boolean isFind = false;
        synchronized (pendingDevices){
            isFind = pendingDevices.contains(devId);
        }
        return isFind;
    }

    public void removePending(String devId)
    {
        synchronized(pendingDevices)
        {
            pendingDevices.remove(devId);
        }
    }

}
