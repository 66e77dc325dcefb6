/*
 * Shows one image file at full width for panning and pinch zoom, with a top bar to go back or
 * delete the file. onCreate scales the bitmap to a width-by-4:3 box and centers it through the
 * image matrix. onTouch then edits that matrix for drags and two-finger zooms, and toggles the top
 * bar on a tap. Every exit returns result code 24, and the delete path puts the real outcome in
 * the delet extra.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ZoonActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	private ImageView imageView;

	/** save the image path */
	private String imagePath = null;

	/** matrix **/
	Matrix matrix = new Matrix();
	/**
	 * savedMatrix holds the matrix at the start of a gesture. Each move rebuilds matrix from it,
	 * so offsets and scales are measured from the gesture's start rather than added up.
	 */
	Matrix savedMatrix = new Matrix();

	PointF startPoint = new PointF();
	PointF midPoint = new PointF();

	/** top bar **/
	private Button backButton = null;
	private Button deleteButton = null;
	private TextView titleView = null;
	private View topBar = null;
	private boolean topBarVisible = false;
	private CameraManager fontHelper = null;

	/** touch action mode: 0 none, 1 drag, 2 zoom **/
	int mode = 0;



	int screenWidth = 0;
	int imageHeight = 0;

	/**
	 * Down and up positions of the first finger, compared on release to tell a tap from a drag.
	 */
	float downX = 0;
	float downY = 0;
	float upX = 0;
	float upY = 0;
	/**
	 * The finger distance when the second finger landed. The zoom scale is the current distance
	 * divided by this.
	 */
	float oldDist;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.zoon);

		/** all top bar handler **/
		topBar = super.findViewById(R.id.top_bar);
		topBar.setVisibility(View.VISIBLE);
		fontHelper = CameraManager.getInstance(super
				.getApplicationContext());
		backButton = (Button) super.findViewById(R.id.btn1);
		deleteButton = (Button) super.findViewById(R.id.btn2);
		titleView = (TextView) super.findViewById(R.id.title);
		backButton
				.setBackgroundResource(R.drawable.button_back_selector);
		deleteButton.setBackgroundResource(R.drawable.delete_normal);
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		titleView.setTypeface(fontHelper.getFont());
		titleView.setText("Image Manipulation");

		/** get the intent **/
		imagePath = super.getIntent().getStringExtra("imagePath");

		/** image size **/
		Display display = getWindowManager().getDefaultDisplay();
		int screenwidth = display.getWidth();// screen width
		int screenheight = display.getHeight() - 200;// screen height minus 200
		// decodeFile returns null when the path is missing or unreadable; there is then nothing to
		// place.
		Bitmap bmp = BitmapFactory.decodeFile(imagePath);
		if (bmp == null) {
			return;
		}
		screenWidth = screenwidth;
		// The height is three quarters of the width, so on a 1080 px wide screen the image becomes
		// about 1080 by 810, whatever the bitmap's own aspect ratio.
		imageHeight = screenwidth * 3 / 4;
		float scalewidth = ((float) screenWidth / bmp.getWidth());
		float scaleheight = ((float) imageHeight / bmp.getHeight());
		Matrix m = new Matrix();
		m.postScale(scalewidth, scaleheight);
		Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), m, true);
		int middle_w = scaled.getWidth() / 2;
		int middle_h = scaled.getHeight() / 2;
		/** set image to screen **/
		imageView = (ImageView) super.findViewById(R.id.myImage);
		imageView.setImageBitmap(scaled);
		imageView.setOnTouchListener(this);
		/** set the image location (center) **/
		matrix.set(imageView.getMatrix());
		// Centering example: a 1080 by 1920 display gives a screenheight of 1720. With half sizes
		// 540 and 405, the shift is 0 across and 860 - 405 = 455 down.
		matrix.postTranslate((screenwidth / 2) - middle_w,
				(screenheight / 2) - middle_h);
		imageView.setImageMatrix(matrix);
	}

	/** delete the file **/
	private boolean deleteImageFile(String path) {
		boolean result = false;
		File file = new File(path);
		// Only an existing regular file is deleted. For a directory or a missing path it returns
		// false without a toast.
		if (file.isFile() && file.exists()) {
			result = file.delete();
			if (result) {
				Toast.makeText(this, "delet picture success....",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "delet picture failed....",
						Toast.LENGTH_LONG).show();
			}
		}
		return result;
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("delet", false);
			// The back key reports delet as false with code 24, then still passes the key on to
			// the default handling.
			super.setResult(24, data);
			super.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			Intent data = new Intent();
			super.setResult(24, data);
			super.finish();
		} else if (v == imageView) {
			if (topBarVisible == false) {
				topBarVisible = true;
				topBar.setVisibility(View.VISIBLE);
			} else {
				topBarVisible = false;
				topBar.setVisibility(View.INVISIBLE);
			}
		} else if (v == deleteButton) {
			boolean isSuccess = deleteImageFile(imagePath);
			Intent data = new Intent();
			data.putExtra("delet", isSuccess);
			super.setResult(24, data);
			super.finish();
		}
	}

	/** here is image handler **/
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		/** when catch down action **/
		case MotionEvent.ACTION_DOWN:
			matrix.set(view.getImageMatrix());
			savedMatrix.set(matrix);
			downX = event.getX();
			downY = event.getY();
			startPoint.set(downX, downY);
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			/** when second point down action **/
			oldDist = spacing(event);
			// A zoom starts only when the fingers are more than 10 px apart, which keeps the later
			// division away from a near-zero distance.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(midPoint, event);
				mode = 2;
			}
			break;
		/** when up action **/
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			upY = event.getY();
			float offsetX = Math.abs(upX - downX);
			float offsetY = Math.abs(upY - downY);
			// A release within 5 px of the press on both axes counts as a tap and toggles the top
			// bar.
			if (offsetX < 5 && offsetY < 5) {
				if (topBarVisible == false) {
					topBarVisible = true;
					topBar.setVisibility(View.VISIBLE);
				} else {
					topBarVisible = false;
					topBar.setVisibility(View.INVISIBLE);
				}
			}
		// ACTION_UP falls through to here, so every release, tap or not, resets the mode to none.
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			break;
		/** when move action **/
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - startPoint.x, event.getY()
						- startPoint.y);
			} else if (mode == 2) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		}
		view.setImageMatrix(matrix);
		return true;
	}

	/** count the length between two points **/
	private float spacing(MotionEvent event) {
		// The event needs at least two pointers. Mode 2 is set only after a second finger lands
		// and is cleared on any pointer up.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** count the middle point of two point **/
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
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
