/*
 * Shows an about screen with this app's label and version name, both read from the package manager
 * for the app's own package name; the back button closes the screen.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

public class AboutAppActivity extends Activity implements OnClickListener {

	private TextView backButton = null;
	private TextView titleView = null;
	private CameraManager cameraManager;
	
	@Override
	public void onClick(View v) {
		if (backButton == v) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_app);
		
		// The manager is used here only to supply the title font.
		this.cameraManager = CameraManager.getInstance(getApplicationContext());
		
		// The right-hand title-bar button has no role on this screen, so it is hidden.
		findViewById(R.id.btn2).setVisibility(View.INVISIBLE);
		backButton = (TextView) findViewById(R.id.btn1);
		titleView = (TextView) findViewById(R.id.title);

		backButton.setBackgroundResource(R.drawable.button_back_selector);
		titleView.setTypeface(cameraManager.getFont());
		titleView.setText(R.string.about_app);

		backButton.setOnClickListener(this);

		// 获取包信息
		TextView app_name = (TextView) findViewById(R.id.app_name);
		TextView app_ver = (TextView) findViewById(R.id.app_ver);
		PackageInfo packageInfo = null;
		ApplicationInfo applicationInfo = null;
		PackageManager packageManager = getPackageManager();
		// A lookup failure is swallowed, which leaves packageInfo or applicationInfo null.
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
		} catch (Exception e) {
		}

		// When a lookup failed, the TextView is not set and keeps its text from the layout.
		if(packageInfo != null){
			// 版本名字
			app_ver.setText(packageInfo.versionName);
			
		}
		if(applicationInfo != null){
			// 设置应用程序 名字
			app_name.setText(packageManager.getApplicationLabel(applicationInfo));
		}
		
	}
}
