/*
 * Shows one camera's recordings on the device and local video files saved for it, and downloads a
 * recording from the camera. onCreate gets the camera's dev_id, handle and channel from
 * CameraManager, fills the local list from the videos folder, and with a valid handle asks the
 * camera for today's record list from 00:00:00 to 23:59:59. The activity registers itself as the
 * data listener. IO replies on its channel go to uiHandler as messages whose what is the IO
 * control type, and failures go as message 222. AV callbacks queue frame bodies in frameQueue. A
 * type-43 packet starts a PlaybackDownloadTask thread once, and downloadedBytes against totalBytes
 * drives the progress dialog.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.st_IODataInfo;
import com.p2p.DCamAPI;
import com.p2p.IDataFromCam;

import app.file.util.FileListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Map;

public class PlaybackListActivity extends Activity implements OnClickListener,IDataFromCam{
	private TextView backButton;
	private TextView titleView;
	private View deleteAllView;
	private View deleteOneView;
	private View filterView;
	protected PlaybackListAdapter recordAdapter;
	ListView playbackList;
	TextView hintView;
	ProgressDialog downloadDialog = null;
	/**
	 * Creates the spinner dialog only once and reuses it after that; back and outside touches do
	 * not cancel it. The cast to float keeps the division from truncating to 0, so downloadedBytes
	 * 512000 of totalBytes 1024000 shows "50%".
	 */
	final void showDownloadDialog()
	{
		if(downloadDialog==null)
		{
			downloadDialog = new ProgressDialog(this);
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
			downloadDialog.setMessage("1%  Downloading .....");
			downloadDialog.setCanceledOnTouchOutside(false);
			downloadDialog.setIndeterminate(false);			
			downloadDialog.setCancelable(false);
		}
		
		// Leaves the previous message in place before any bytes arrive, and also when the count
		// has gone past the total.
		if(downloadedBytes!=0&&downloadDialog!=null&&downloadedBytes<=totalBytes)
		{
			int per = (int) ((float)downloadedBytes/totalBytes*100);
			downloadDialog.setMessage( per+"%  Downloading .....");
		}
		if(downloadDialog != null&&(!downloadDialog.isShowing()))
			downloadDialog.show();
		
	}
	/**
	 * Only a regular file is removed; a directory or a missing path is left as it is.
	 */
	final void deleteLocalFile(String path)
	{
		File file = new File(path); 
		if (file.isFile() && file.exists()) 
			file.delete();
		
	}

	private LayoutInflater inflater;
	private View timeFilterView;
	private CameraManager deviceManager;
	DCamAPI camApi;
	/**
	 * Switched by options item 0, together with the enabled state of the delete and filter views.
	 */
	private boolean controlsEnabled = true;
	/**
	 * Set from the first four body bytes of the packet that starts a download.
	 */
	int totalBytes = 0;
	int downloadedBytes = 0;
	PlaybackListAdapter2 localAdapter = null;
	private ListView localList = null;
	private st_IODataInfo frameParser = new st_IODataInfo();
	/**
	 * -1 means no connected handle, and then no remote request is sent; userDataId is the channel
	 * that IO callbacks must match.
	 */
	int handle = -1;
	int dataPosition = -1;
	String devId = null;
	protected int userDataId = -1;
	private boolean resumed;
	protected ArrayList pendingBuffers = new ArrayList();
	protected ArrayList<byte[]> pendingData = new ArrayList<byte[]>();
	
	private TextView localHintView = null;
	private LinearLayout menuLayout = null;
	Toast toast = null;
	/**
	 * Parallel lists: index i of matchedTitles and index i of matchedPaths name the same file, and
	 * loadLocalVideos rebuilds both together.
	 */
	LinkedList<String> matchedTitles = new LinkedList<String>();
	LinkedList matchedPaths = new LinkedList();
	/**
	 * Reads len bytes as a little-endian unsigned sum; the mask 0xff stops sign extension, so
	 * {0x00, 0x10, 0x00, 0x00} gives 4096. With len 4, a top byte of 0x80 or more gives a negative
	 * int.
	 */
	final int bytesToIntLE(byte bs[],int offset,int len)
	{
		int ret=0;
		for(int i=0;i<len;i++)
		ret+=(bs[offset+i]&0xff)<<(i*8);
		return ret;
	}	
	/**
	 * Builds the list from iHome/videos under external storage, creating the folder if it is
	 * missing. Both lists are cleared first, so calling this again does not add the same entries
	 * twice.
	 */
	final void loadLocalVideos()
	{
		String foldPath = Environment.getExternalStorageDirectory().getPath()+ "/"
				+ "iHome" + "/"
				+ "videos";
		File f = new File(foldPath);
		if (!f.exists()) 
			f.mkdirs();

		if(matchedTitles.size()>0)
			matchedTitles.clear();
		if(matchedPaths.size()>0)
			matchedPaths.clear();
		
		String[] titles = FileListUtils.listFileNames(foldPath);
		for(int i=0;i< titles.length;i++)
		{
			Log.i("i", "titles["+i+"] = "+titles[i] + "  "+devId);
			// Keeps only the files whose names contain this camera's id. devId is null when no
			// position was passed, and then every file is kept.
			if(devId==null||titles[i].contains(devId))
				matchedTitles.addLast(titles[i]);
		}
		// Full paths are added in the same order as the titles, which keeps the two lists aligned.
		for(Object o : matchedTitles)
			matchedPaths.addLast(foldPath+"/"+(String)o);
		
	}
	OnItemClickListener localItemClick = new PlaybackFileOpenListener(this)	;
	OnItemClickListener remoteItemClick = new PlaybackItemClickListener(this);
	PlaybackDownloadTask downloadTask = null;
	/**
	 * The back view closes the activity. The time filter view opens a date dialog, and one
	 * PlaybackQueryDialogListener handles both its OK and cancel buttons.
	 */
	@Override
	public void onClick(View view) {
		if (view == this.backButton) {
			this.finish();
		} else if (view == this.timeFilterView) {
			final Dialog selectTimeDialog = new Dialog(this, R.style.dialogs);
			selectTimeDialog.setContentView(R.layout.selet_time);
			selectTimeDialog.setCanceledOnTouchOutside(false);			
			final EditText year = (EditText) selectTimeDialog.findViewById(R.id.time_year);
			final EditText month = (EditText) selectTimeDialog.findViewById(R.id.time_month);
			final EditText day = (EditText) selectTimeDialog.findViewById(R.id.time_day);
			final View okButton = selectTimeDialog.findViewById(R.id.time_yes);
			final View cancel = selectTimeDialog.findViewById(R.id.time_no);

			// For a Chinese locale the two buttons take each other's background drawables.
			if(getLanguageIndex()==2)
			{
				okButton.setBackgroundResource(R.drawable.noo);
				cancel.setBackgroundResource(R.drawable.yess);
			}
				
			OnClickListener selectTimeOnCLick = new PlaybackQueryDialogListener(this, okButton, year, month, day, selectTimeDialog, cancel);
			okButton.setOnClickListener(selectTimeOnCLick);
			cancel.setOnClickListener(selectTimeOnCLick);
			selectTimeDialog.show();
			
			// Gravity and animation are set on the dialog window after show().
			Window window	= selectTimeDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setWindowAnimations(R.style.mystylesss);
		}
	}
	
	/**
	 * The listener is registered before any request is sent so that replies reach this activity.
	 * If there is no handle, the remote list is hidden behind a red disconnected hint, but the
	 * local list is still filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playback_list);

		inflater = LayoutInflater.from(this);
		this.deviceManager = CameraManager.getInstance(getApplicationContext());
				
		camApi  =deviceManager.getApi();
		camApi.regIDataListener(this);
		
		deviceManager.isLiveActivityOnTop();
		
		backButton = (TextView) findViewById(R.id.btn1);
		titleView = (TextView) findViewById(R.id.title);
		findViewById(R.id.btn2).setVisibility(View.INVISIBLE);
		backButton.setBackgroundResource(R.drawable.button_back_selector);
		titleView.setTypeface(deviceManager.getFont());
		titleView.setText("---");
		backButton.setOnClickListener(this);
		deleteAllView = findViewById(R.id.del_all);
		deleteOneView = findViewById(R.id.del_one);
		filterView = findViewById(R.id.filter);
		filterView.setOnClickListener(this);
		timeFilterView = findViewById(R.id.filterrr);
		timeFilterView.setOnClickListener(this);
		
		playbackList = (ListView) findViewById(R.id.playbacks);
		hintView = (TextView) findViewById(R.id.hint);	
		localList = (ListView)findViewById(R.id.local_list);
	
		// Without the extra, devId stays null and handle stays -1, so every local file is listed
		// and no remote query is made.
		int intExtra = getIntent().getIntExtra("position_of_data",-1);
		if(intExtra!=-1)
		{
			this.dataPosition = intExtra;			
			Map camera = deviceManager.getCamera(this.dataPosition);
			devId = (String) camera.get("dev_id");
			
			String camName = (String) camera.get("cam_name");
			String title_playback_list = String.format(this.getString(R.string.playback_list), camName);
			titleView.setText(title_playback_list.toUpperCase());
			// A negative handle means the camera is not connected.
			int ret = deviceManager.getHandle(devId);		
			if(ret>=0)
			{
				this.handle = ret;
				camApi.TALVENO_LibSethandle(handle);
				userDataId = deviceManager.getChannel(devId);
			}
			else
			{
				hintView.setTextColor(Color.RED);
				hintView.setText(R.string.disconnected_hint);
				hintView.setVisibility(View.VISIBLE);				
				playbackList.setVisibility(View.GONE);
			}
		}
		loadLocalVideos();
		
		localAdapter = new PlaybackListAdapter2(this);
		localList.setAdapter(localAdapter);
		localList.setOnItemClickListener(localItemClick);
		localList.setOnItemLongClickListener(new PlaybackItemLongClickListener(this));
		menuLayout = (LinearLayout) findViewById(R.id.menus);
		localHintView = (TextView) findViewById(R.id.localtx);
		
		menuLayout.setVisibility(View.GONE);
		
		if (handle>=0) {					
			// Request layout: bytes 0-1 hold the start year little-endian, then month, day,
			// weekday, hour, minute and second. Bytes 8-15 hold the same fields for the end time.
			byte[] buf = new byte[24];
			Arrays.fill(buf, (byte)0);

			Calendar calendar = Calendar.getInstance();
			int startYear = calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so +1 makes January 1; DAY_OF_WEEK-1 makes Sunday 0
			// and Saturday 6.
			int startMonth = calendar.get(Calendar.MONTH)+1;
			int startDay = calendar.get(Calendar.DAY_OF_MONTH);
			int startWeek = calendar.get(Calendar.DAY_OF_WEEK)-1;
			int endYear = calendar.get(Calendar.YEAR);
			int endMonth = calendar.get(Calendar.MONTH)+1;
			int endDay = calendar.get(Calendar.DAY_OF_MONTH);
			int endWeek = calendar.get(Calendar.DAY_OF_WEEK)-1;
			{
				buf[0] = (byte)startYear;
				buf[1] = (byte)(startYear>>>8);
				buf[2] = (byte)startMonth;
				buf[3] = (byte)startDay;
				buf[4] = (byte)startWeek;
				buf[5] = (byte)0;
				buf[6] = buf[7]=0;

				int[] startTime = new int[7];
				startTime[0] = startYear;
				// startTime is the year followed by bytes 2-7. Every one of these values is 59 or
				// less, so the signed bytes read back unchanged.
				for(int i=0;i<6;i++)
					startTime[i+1]=buf[i+2];
			
				buf[8] = (byte)endYear;
				buf[9] = (byte)(endYear>>>8);
				buf[10] = (byte)endMonth;
				buf[11] = (byte)endDay;
				buf[12] = (byte)endWeek;
				// The end time is 23:59:59, so the query covers the whole of the current day.
				buf[13] =(byte) 23;
				buf[14] = 59;
				buf[15] = 59;		
				int[] endTime  = new int[7];
				endTime[0] = endYear;
				for(int i=0;i<6;i++)
					endTime[i+1]=buf[i+10];
								
				// The handle is set in the library again just before the list request.
				camApi.TALVENO_LibSethandle(handle);
				camApi.TALVENO_LiBRecordFilesList(handle, startTime, endTime);
			}			
		}
		playbackList.setOnItemClickListener(remoteItemClick);
		
	}

	/**
	 * Returns true without adding any items, so only items added elsewhere reach
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	/**
	 * Makes sure a download starts only once. onDestroy clears it, and so does any IO callback
	 * with a non-positive length.
	 */
	boolean downloading = false;

	@Override
	protected void onDestroy() {
		downloading = false;
		camApi.unregIDataListener(this);
		super.onDestroy();
	}
	
	int count = 0;
	boolean downloading2 = false;
	boolean mp4Records = false;
	
	/**
	 * Runs PlaybackCountdownTask on a new background thread.
	 */
	final void startDownload(){
		
		new Thread(new PlaybackCountdownTask(this)).start();
		
	}
	
	
	/**
	 * Item 0 switches the delete-all, delete-one and filter views together and shows a toast
	 * naming the new state. Every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean selected = true;
		switch (itemId) {
		case 0:
			if (controlsEnabled) {
				deleteAllView.setEnabled(false);
				deleteOneView.setEnabled(false);
				filterView.setEnabled(false);
				controlsEnabled = false;	
				Toast.makeText(this, "Disable", Toast.LENGTH_SHORT).show();
			} else {
				deleteAllView.setEnabled(true);
				deleteOneView.setEnabled(true);
				filterView.setEnabled(true);
				controlsEnabled = true;
				Toast.makeText(this, "Enable", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}
	/**
	 * Returns 2 for Chinese locales, 1 otherwise.
	 */
	private int getLanguageIndex()
	{
		String language = PlaybackListActivity.this.getResources().getConfiguration().locale.getLanguage();
		int ret = 1;
		if(language.endsWith("zh"))
			ret = 2;
		
		return ret;
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;		
	}
	
	/**
	 * Filled on the camera callback thread; the download task is handed this activity.
	 */
	LinkedList<byte[]> frameQueue = new LinkedList<byte[]>();

	String fileName = null;
	
	/**
	 * Reports a non-positive dataLen as message 222 carrying the length and userData, then returns
	 * -1. A packet shorter than the 16-byte header returns 1. Otherwise the header goes to
	 * frameParser, and the body after it is copied out and queued if it is video.
	 */
	@Override
	public int OnCallbackAVData(int type, byte[] data, int dataLen,
			int userData) {
		if(dataLen<=0)
		{			
			Message msg = uiHandler.obtainMessage(222);
			msg.arg1 = dataLen;
			msg.arg2 = userData;
			msg.sendToTarget();
			return -1;
		}
		if(dataLen<16) return 1;
		frameParser.setData(data, 0);
		
		byte[] tmp=null;
		int bodyLen = dataLen-16;
		if(bodyLen>0)
		{
			tmp = new byte[bodyLen];
			System.arraycopy(data, 16, tmp, 0, bodyLen);
			if(type==DCamAPI.DATATYPE_VIDEO)
				frameQueue.addLast(tmp);
		}
		
		// The body must be longer than 9 bytes before byte 9 can be read.
		if(frameParser.getIOCtrlType()==43&&tmp!=null&&tmp.length>9&&tmp[9]!=1){
			// start the download once; the first four bytes hold the total size
			if(downloading==false)
			{

				downloading = true;
				// Drops frames queued before the starting packet, so the queue begins with that
				// packet once it is added below.
				if(frameQueue!=null&&(!frameQueue.isEmpty()))
					frameQueue.clear();
				
				totalBytes = bytesToIntLE(tmp, 0, 4);
				
				// fileName is passed as it stands at this moment; it is null unless something else
				// has set it.
				downloadTask = new PlaybackDownloadTask(this, fileName);
				
				new Thread(downloadTask).start();
			}
			frameQueue.addLast(tmp);
		}
		
		return 0;
	}
	
	/**
	 * A non-positive length clears downloading and posts message 222. A packet on this camera's
	 * channel has its body after the 16-byte header posted with the IO control type as what.
	 * Packets from other channels, and failures, return -1.
	 */
	@Override
	public int OnCallbackIOData(byte[] data, int length, int userData) {
		if(length<=0)
		{
			downloading = false;
			Message msg = uiHandler.obtainMessage(222);
			msg.arg1 = length;
			msg.arg2 = userData;
			msg.sendToTarget();
			
		}
		else
		if(userData==this.userDataId)
		{
			if(length<16)return 1;
			frameParser.setData(data, 0);
			byte[] tmp=null;
			int bodyLen = length-16;
			if(bodyLen>0)
			{
				tmp = new byte[bodyLen];
				System.arraycopy(data, 16, tmp, 0, bodyLen);
			}
		
			Message message = uiHandler.obtainMessage(frameParser.getIOCtrlType());
			message.obj = tmp;
			message.sendToTarget();
			return 0;
		}
		
		return -1;
	}
	
	Handler uiHandler = new PlaybackListHandler(this)	;
	
	
	
	/**
	 * Only a negative length is reported here, so a zero length returns 0 without posting
	 * anything.
	 */
	@Override
	public int OnCallbackVData(byte format, byte[] data, int length, int userData) {
		if (length < 0) {
			Message msg = uiHandler.obtainMessage(222);
			msg.arg1 = length;
			msg.arg2 = userData;
			msg.sendToTarget();
			return -1;
		}
		return 0;
	}
	
	
}
