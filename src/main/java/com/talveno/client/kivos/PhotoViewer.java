/*
 * Shows one image file with pinch-zoom and drag, a top bar that a tap shows or hides, and a delete
 * confirmation dialog. onCreate decodes the file named by the "imagePath" extra, centres it with
 * translateToCenter and hands the shared matrix to the ImageView. Each touch event rebuilds matrix
 * from savedMatrix, the snapshot taken when a finger went down, and then constrainMatrix limits
 * the scale and re-centres the image before it is drawn. The back button, the back key and a
 * successful delete all return result code 24, and only a successful delete puts "delet" as true.
 */
package com.talveno.client.kivos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class PhotoViewer extends Activity implements View.OnClickListener, View.OnTouchListener {
	
	private Button backButton=null ;
	private Button deleteButton=null ;
	private TextView titleView=null ;
	private View topBar=null ;
	Bitmap bitmap ;
	ImageView imageView ;
	DisplayMetrics displayMetrics ; 
	/**
	 * Lowest scale a pinch may reach. constrainMatrix replaces anything below it with a plain
	 * scale of this value, which also drops any translation before re-centring.
	 */
	float minScale=1f ;
	Matrix matrix=new Matrix() ;
	Matrix savedMatrix=new Matrix() ;
	int touchMode=0 ;// 0 :none , 1 : drag , 2: scale 
	PointF lastPoint=new PointF() ;
	PointF midPoint=new PointF() ;
	/**
	 * Finger gap in pixels at the second finger's down event, used as the divisor of the pinch
	 * ratio.
	 */
	float startDistance=1f ;
	private String imagePath=null;
	private CameraManager typefaceManager=null;
	int pendingState=0 ;
	private boolean controlsVisible=false ;
	private View yesButton=null;
	private View noButton=null;
	private Dialog deleteDialog = null;
	private TextView dialogTitle = null;
	/**
	 * Where the first finger went down and came up; ACTION_UP compares the two to tell a tap from
	 * a drag.
	 */
	float downX=0 , downY=0 , upX=0 , upY=0 ;
	/**
	 * Buttons are told apart by identity. yesButton and noButton are null until showDeleteDialog
	 * first runs, so they cannot match earlier.
	 */
	public  void onClick(View v) {
		if(v == this.backButton){
			Intent i = new Intent();
			// No "delet" extra is set here; PictureManaActivity reads it with a false default, so
			// it does not reload.
			super.setResult(24, i);
			finish();
		}else if(this.deleteButton == v){
			this.showDeleteDialog(this.getResources().getString(R.string.delete));
		}else if(v == this.imageView){
			if(this.controlsVisible == false){
				this.controlsVisible = true ;
				this.topBar.setVisibility(View.VISIBLE);
			}else{
				this.controlsVisible = false ;
				this.topBar.setVisibility(View.INVISIBLE);
			}
		}else if(this.yesButton==v){
			// The dialog is dismissed on both outcomes. On success this runs after finish, which
			// only schedules the close.
			boolean ret = deleteImageFile(this.imagePath);
			if(ret){
				Toast.makeText(getApplicationContext(), R.string.delete_success, Toast.LENGTH_SHORT).show();
				Intent i = new Intent();
				i.putExtra("delet", ret);
				super.setResult(24, i);
				finish();
			}else{
				Toast.makeText(getApplicationContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
			}
			if (deleteDialog != null) {
				deleteDialog.dismiss();
			}
		}else if(this.noButton==v){
			if (deleteDialog != null) {
				deleteDialog.dismiss();
			}
		}
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.zoon);
		this.typefaceManager = CameraManager.getInstance(this
				.getApplicationContext());
		Intent i = super.getIntent();
		this.imagePath = i.getStringExtra("imagePath");
		this.topBar = super.findViewById(R.id.top_bar);
		this.topBar.setVisibility(View.INVISIBLE);
		
		this.backButton = (Button) super.findViewById(R.id.btn1);
		this.deleteButton=(Button) super.findViewById(R.id.btn2);
		this.titleView = (TextView) super.findViewById(R.id.title);
		
		this.backButton.setBackgroundResource(R.drawable.button_back_selector);
		this.deleteButton.setBackgroundResource(R.drawable.delete_normal);
		this.backButton.setOnClickListener(this);
		this.deleteButton.setOnClickListener(this);
		
		this.titleView.setTypeface(this.typefaceManager.getFont());
		this.titleView.setText(R.string.Image_manipulation);

		// decodeFile returns null for a missing or unreadable file; translateToCenter then has
		// nothing to place.
		this.bitmap = BitmapFactory.decodeFile(this.imagePath);
		this.imageView = (ImageView) super.findViewById(R.id.myImage);
		this.imageView.setImageBitmap(this.bitmap);
		this.imageView.setOnTouchListener(this);
		// The metrics must be filled before centerImage, because translateToCenter reads
		// widthPixels and heightPixels.
		this.displayMetrics = new DisplayMetrics();
		super.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		centerImage();
		// centerImage only changes the matrix field; the view shows it only once it is set here.
		this.imageView.setImageMatrix(matrix);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sends "delet" as false with the same result code 24. The key is still passed to super
		// afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent i = new Intent();
			i.putExtra("delet", false);
			super.setResult(24, i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Distance between the first two pointers; for example (0,0) and (30,40) give 50. It is called
	 * only when at least two pointers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Stores the average of the first two pointers; for example (100,200) and (300,400) give
	 * (200,300), the pivot for the pinch scale.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * Returns 2 when the locale language code ends with "zh", otherwise 1. Only the dialog button
	 * images depend on it.
	 */
	private int languageIndex(){
		Configuration cfg = getResources().getConfiguration();
		String language = cfg.locale.getLanguage();
		return language.endsWith("zh")?2:1;
	}
	
	void showDeleteDialog(String title) {
		// The dialog is built once and reused. Its title is set only on first creation, so later
		// calls ignore title.
		if (deleteDialog == null) {
			deleteDialog = new Dialog(this, R.style.dialogs);
			deleteDialog.setContentView(R.layout.format_sdcard);
			deleteDialog.setCanceledOnTouchOutside(true);

			yesButton = deleteDialog.findViewById(R.id.format_yes);
			noButton = deleteDialog.findViewById(R.id.format_no);
			dialogTitle = (TextView) deleteDialog.findViewById(R.id.format_title);
			dialogTitle.setText(title);

			// For index 2 the two buttons get each other's images; their click roles do not
			// change.
			if (languageIndex() == 2) {
				noButton.setBackgroundResource(R.drawable.yess);
				yesButton.setBackgroundResource(R.drawable.noo);
			}

			yesButton.setOnClickListener(this);
			noButton.setOnClickListener(this);
			deleteDialog.show();

			Window window = deleteDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setWindowAnimations(R.style.mystylesss);
		}
		if (!deleteDialog.isShowing()) {
			deleteDialog.show();
		}
	}
	private void centerImage() {
		translateToCenter(true, true);
	}
	
	/**
	 * Maps the bitmap bounds through a copy of matrix to find the rectangle drawn on screen, then
	 * posts a shift onto matrix. An axis smaller than the screen is centred, and a larger one has
	 * any gap at its edge pulled shut. For example, with a screen width of 1080 and a drawn width
	 * of 600 at left 100, dx = (1080-600)/2 - 100 = 140, which puts left at 240. Returns without
	 * change when the bitmap is null.
	 */
	protected void translateToCenter(boolean horizontal, boolean vertical) {
		float dx = 0;
		float dy = 0;
		if (this.bitmap == null) {
			return;
		}
		Matrix tmpMatrix = new Matrix();
		tmpMatrix.set(matrix);
		RectF rectF = new RectF(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
		tmpMatrix.mapRect(rectF);
		float height = rectF.height();
		float width = rectF.width();
		if (vertical) {
			int screenHeight = this.displayMetrics.heightPixels;
			if (height < screenHeight) {
				dy = (screenHeight - height) / 2 - rectF.top;
			} else if (rectF.top > 0) {
				dy = -rectF.top;
			} else if (rectF.bottom < screenHeight) {
				dy = this.imageView.getHeight() - rectF.bottom;
			}
		}
		if (horizontal) {
			int screenWidth = this.displayMetrics.widthPixels;
			if (width < screenWidth) {
				dx = (screenWidth - width) / 2 - rectF.left;
			} else if (rectF.left > 0) {
				dx = -rectF.left;
			} else if (rectF.right < screenWidth) {
				dx = screenWidth - rectF.right;
			}
		}
		this.matrix.postTranslate(dx, dy);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Only in pinch mode is the scale limited. Below minScale the matrix becomes a plain minScale
	 * scale, and above 10 it reverts to savedMatrix, the state when the pinch began. Re-centring
	 * then runs in every mode. For example, a ratio of 0.5 from scale 1 gives 0.5, which is reset
	 * to 1 and then centred.
	 */
	private void constrainMatrix() {
		float[] values = new float[9];
		matrix.getValues(values);
		if(touchMode == 2){
			if (values[Matrix.MSCALE_X] < this.minScale) {
				matrix.setScale(this.minScale, this.minScale);
			}
			if (values[Matrix.MSCALE_X]>10.0f) {
				matrix.set(savedMatrix);
			}
		}
			centerImage();
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match for any
		// extra finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				// The snapshot is the base that every later move rebuilds from, so deltas do not
				// accumulate.
				savedMatrix.set(matrix);
				downX=event.getX();
				downY=event.getY();
				lastPoint.set(event.getX(), event.getY());
				this.touchMode = 1 ;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				// startDistance is updated even when the fingers are 10 px or less apart, but
				// pinch mode starts only above that gap.
				this.startDistance = spacing(event);
				if (spacing(event) > 10f) {
					savedMatrix.set(matrix);
					midPoint(midPoint, event);
					this.touchMode = 2;
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// Lifting any extra finger ends both modes; the remaining finger does not drag
				// until a new down event.
				this.touchMode = 0;
				break;
			}
			case MotionEvent.ACTION_UP:{
				upX=event.getX() ;
				upY=event.getY() ;
				float offsetX=Math.abs(upX-downX) ;
				float offsetY=Math.abs(upY-downY) ;
				// A tap means less than 5 px of movement on both axes; it toggles the top bar.
				if(offsetX<5f&&offsetY<5f){
					this.controlsVisible=this.controlsVisible==false?true:false;
					if(this.controlsVisible){
						this.topBar.setVisibility(View.VISIBLE);
					}else{
						this.topBar.setVisibility(View.INVISIBLE);
					}
				}
				this.touchMode = 0;
				break;
			}
				
			case MotionEvent.ACTION_MOVE: {
				if (touchMode == 1) {
					matrix.set(savedMatrix);
					// The shift is the total since the down event. For example, a down at
					// (100,100) and a move to (130,90) shift the snapshot by (30,-10).
					matrix.postTranslate(event.getX() - lastPoint.x,
							event.getY() - lastPoint.y);
				} else if (this.touchMode == 2) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// The ratio is taken against the starting gap. For example, 200 px growing
						// to 300 px gives 1.5, applied about midPoint.
						float tScale = newDist / startDistance;
						matrix.postScale(tScale, tScale, midPoint.x, midPoint.y);
					}
				}
				break;
			}
		}
		// The matrix is drawn after constrainMatrix adjusts it, so the corrected matrix shows at
		// once.
		constrainMatrix();
		this.imageView.setImageMatrix(matrix);
		return true;
	}
	
	public void SureOnClick(View v){
	}
	/**
	 * Returns false when the path is not an existing regular file; otherwise returns the result of
	 * File.delete.
	 */
	private boolean deleteImageFile(String filename){
		File f = new File(filename);
		if(f.isFile() && f.exists())
			return f.delete();
		return false;
	}
}
