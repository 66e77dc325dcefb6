/*
 * Lists saved pictures for one device and pages them as two-column grids in a ViewPager. onCreate
 * finds the device by the "position_of_data" index through CameraManager, takes its "dev_id",
 * builds the pages with loadPages(null) and opens a date dialog handled by
 * PictureDateDialogListener. Tapping a grid item shows an enlarged preview, and tapping the
 * preview opens PhotoViewer with request 23. When PhotoViewer reports a deletion, the pages are
 * rebuilt with the current keyword if filtering is set. viewingImage records whether the preview
 * or the pager is showing, and both back paths use it.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PictureManaActivity extends Activity implements View.OnClickListener {
	private Button backButton = null;
	private Button secondButton = null;
	private Button photoButton = null;
	private TextView titleView = null;
	private CameraManager deviceManager = null;
	private Context context = null;
	private ImageView imageView = null;
	private LinearLayout enlargeLayout = null;
	/**
	 * Kept in step with pageViews: one grid adapter and one inflated page per page, and both lists
	 * are rebuilt together by loadPages.
	 */
	private List pageAdapters = new ArrayList();
	private PicturePagerAdapter adapter;
	List pageViews = new ArrayList();
	private Map deviceInfo;
	private String devId = null;
	private String[] allPaths = null;
	/**
	 * Full paths in listing order. An item's Integer tag indexes this array when it is tapped.
	 */
	private String[] filteredPaths = null;
	/**
	 * When filtering is true, onActivityResult reloads with keyword instead of null.
	 */
	boolean filtering = false;
	String keyword = null;
	Handler handler = new PictureManaHandler(this);
	/**
	 * Path of the image in the preview; it is passed to PhotoViewer as "imagePath".
	 */
	private String selectedPath = null;
	private boolean viewingImage = false;
	private int languageIndex(){
		Configuration cfg = getResources().getConfiguration();
		String language = cfg.locale.getLanguage();
		return language.endsWith("zh")?2:1;
	}
	/**
	 * filter narrows the list further by substring, and null means no extra filter.
	 */
	final void loadPages(String filter) {
		// Builds the picture directory path, the external storage path followed by "/iHome".
		StringBuilder builder = new StringBuilder(Environment.getExternalStorageDirectory().getPath());
		builder.append("/").append("iHome");
		String path = builder.toString();
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The directory is created and listed under the external storage path.
		String[] allPaths = app.file.util.FileListUtils.listFileNames(path);
		// A null listing clears both page lists, so the pager gets an adapter with no pages.
		if (allPaths != null) {
			LinkedList list = new LinkedList();
			for (int i = 0; i < allPaths.length; i++) {
					// A name is kept only if it contains devId and, when filter is set, also
					// contains filter.
					if (allPaths[i].contains(this.devId)) {
						if (filter == null) {
							list.addLast(allPaths[i]);
						} else if (allPaths[i].contains(filter)) {
							list.addLast(allPaths[i]);
						}
					}
			}
			if (this.filteredPaths != null) {
				this.filteredPaths = null;
			}
			// Entry i is the directory path, a "/", and name i, so indices line up with the names
			// passed to each grid.
			this.filteredPaths = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				StringBuilder pathBuilder = new StringBuilder(path).append("/");
				pathBuilder.append((String) list.get(i));
				this.filteredPaths[i] = pathBuilder.toString();
			}
			// Ceiling division by four; for example 9 names give (9+3)/4 = 3 pages, and no names
			// give 0.
			int pageCount = (list.size() + 4 - 1) / 4;
			// Cleared first so that pages from an earlier load do not remain.
			this.pageAdapters.clear();
			this.pageViews.clear();
			LayoutInflater lif = LayoutInflater.from(this);
			for (int i = 0; i < pageCount; i++) {
				View pageView = lif.inflate(R.layout.langsi_popup_gridview, null);
				GridView gv = (GridView) pageView.findViewById(R.id.langsi_popup_gridview);
				// Each grid receives the filtered names and their full paths, plus its page index.
				PictureGridAdapter adapter = new PictureGridAdapter(this, this.context,(String[]) list.toArray(new String[list.size()]), this.filteredPaths, i);
				gv.setAdapter(adapter);
				gv.setNumColumns(2);
				adapter.notifyDataSetChanged();
				this.pageAdapters.add(adapter);
				this.pageViews.add(pageView);
			}
		} else {
			this.pageAdapters.clear();
			this.pageViews.clear();
		}
		// A new pager adapter is set on every call so the ViewPager picks up the rebuilt page
		// list.
		this.adapter = new PicturePagerAdapter(this);
		this.viewPager.setAdapter(adapter);
		this.adapter.notifyDataSetChanged();
	}
	private void showTimeDialog(){
		// A new dialog is built on each call, and touching outside it does not close it. The
		// listener receives all three inputs, both buttons and the dialog.
		Dialog dg = new Dialog(this, R.style.dialogs);
		dg.setContentView(R.layout.selet_time);
		dg.setCanceledOnTouchOutside(false);

		EditText yearInput = (EditText) dg.findViewById(R.id.time_year);
		EditText monthInput = (EditText) dg.findViewById(R.id.time_month);
		EditText dayInput = (EditText) dg.findViewById(R.id.time_day);
		View yesButton = dg.findViewById(R.id.time_yes);
		View noButton = dg.findViewById(R.id.time_no);

		// Swaps the two button images when languageIndex returns 2.
		if (languageIndex() == 2) {
			yesButton.setBackgroundResource(R.drawable.noo);
			noButton.setBackgroundResource(R.drawable.yess);
		}
		PictureDateDialogListener listener = new PictureDateDialogListener(this, yesButton, yearInput, monthInput, dayInput,dg, noButton);
		yesButton.setOnClickListener(listener);
		noButton.setOnClickListener(listener);
		dg.show();
		Window window = dg.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.mystylesss);
	}
	ViewPager viewPager;
	@Override
	protected  void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Code 24 with request 23 comes from PhotoViewer. The preview closes either way, and pages
		// reload only when "delet" is true.
		if (requestCode == 23 && resultCode == 24){
			this.viewingImage = false;
			this.viewPager.setVisibility(View.VISIBLE);
			this.enlargeLayout.setVisibility(View.GONE);
			if (data.getBooleanExtra("delet", false)) {
				if (this.filtering) {
					loadPages(this.keyword);
				} else {
					loadPages(null);
				}
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.picture_manager);
		this.context = super.getApplicationContext();
		this.deviceManager = CameraManager.getInstance(super.getApplicationContext());
		Intent intent = super.getIntent();
		// -1 is used when the extra is missing and is passed straight to getCamera.
		int selectedIndex = intent.getIntExtra("position_of_data", -1);
		this.deviceInfo = this.deviceManager.getCamera(selectedIndex);
		// The device id acts as a substring filter on file names in loadPages.
		this.devId = (String) this.deviceInfo.get("dev_id");

		this.backButton = (Button) super.findViewById(R.id.btn1);
		this.secondButton=(Button)super.findViewById(R.id.btn2);
		this.titleView = (TextView) super.findViewById(R.id.title);
		this.titleView.setTypeface(deviceManager.getFont());
		this.titleView.setText(R.string.pr_picture);
		this.backButton.setBackgroundResource(R.drawable.button_back_selector);
		this.backButton.setOnClickListener(this);
		this.secondButton.setVisibility(View.GONE);
		this.photoButton=(Button) super.findViewById(R.id.photo);
		this.photoButton.setOnClickListener(this);
		
		this.imageView = (ImageView) super.findViewById(R.id.enlargement);
		this.enlargeLayout = (LinearLayout) super.findViewById(R.id.enlargementttt);
		this.enlargeLayout.setOnClickListener(this);

		this.viewPager = (ViewPager) super.findViewById(R.id.langsi_popup_viewpager);
		// The pager must be found before this call, because loadPages sets its adapter.
		loadPages(null);
		this.showTimeDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back while the preview is showing returns to the pager instead of leaving the
			// activity.
			if (this.viewingImage) {
				this.viewingImage = false;
				this.viewPager.setVisibility(View.VISIBLE);
				this.enlargeLayout.setVisibility(View.GONE);
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	public void onClick(View v) {
		if (v.getId() == R.id.btn1) {
			if (this.viewingImage) {
				this.viewingImage = false;
				this.viewPager.setVisibility(View.VISIBLE);
				this.enlargeLayout.setVisibility(View.GONE);
			} else {
				this.finish();
			}
		}else if(v.getId() == R.id.photo){
			this.finish();
		}else if (v.getId() == R.id.enlargementttt) {
			Intent intent = new Intent(this, PhotoViewer.class);
			intent.putExtra("imagePath", this.selectedPath);
			super.startActivityForResult(intent, 23);
		}else if (v.getId() == R.id.langsi_popup_item_layout) {
			// Item views carry their index as an Integer tag, and it selects the matching full
			// path.
			int i = (Integer) v.getTag();
			this.selectedPath = this.filteredPaths[i];
			this.viewingImage = true;
			this.viewPager.setVisibility(View.GONE);
			this.enlargeLayout.setVisibility(View.VISIBLE);
			// decodeFile gives null for an unreadable file, which leaves the preview empty.
			Bitmap bitmap = BitmapFactory.decodeFile(this.selectedPath);
			this.imageView.setImageBitmap(bitmap);
		} 
	}
}
