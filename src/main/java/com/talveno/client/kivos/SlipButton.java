/*
 * Draws an on/off slide switch from three bitmaps and turns touches into a checked state. onTouch
 * updates the shared fields dragging, currentX and checked and calls invalidate. onDraw reads
 * those fields to pick the track bitmap and place the thumb. A registered SlipStateListener hears
 * only changes settled on release or cancel, and setCheck moves the state without telling it.
 */
package com.talveno.client.kivos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlipButton extends View implements View.OnTouchListener {
	private Bitmap thumbBitmap;
	private Bitmap backgroundBitmap;
	private Bitmap progressBitmap;
	private boolean checked = false;
	private boolean dragging = false;
	private float downX;
	private float currentX;
	private boolean hasListener = false;
	private SlipStateListener checkListener;
	private Rect thumbLeftRect;
	private Rect thumbRightRect;

	public SlipButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBitmaps();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmaps();
	}

	public SlipButton(Context context) {
		super(context);
		initBitmaps();
	}

	private void initBitmaps() {
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_2_bg);
		progressBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_2_progress);
		thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_2_thumb_a);
		thumbLeftRect = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
		thumbRightRect = new Rect(progressBitmap.getWidth() - thumbBitmap.getWidth(), 0, progressBitmap.getWidth(), thumbBitmap.getHeight());
		// The view handles its own touches through onTouch below.
		setOnTouchListener(this);
	}

	public void setCheckListener(SlipStateListener slipStateListener) {
		hasListener = true;
		this.checkListener = slipStateListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float x = 0.0F;
		// Track choice uses the integer half width: with a 100-pixel background, currentX 49 draws
		// the progress bitmap and 50 or more draws the background bitmap.
		if (currentX < backgroundBitmap.getWidth() / 2) {
			canvas.drawBitmap(progressBitmap, matrix, paint);
		} else {
			x = backgroundBitmap.getWidth() - thumbBitmap.getWidth() / 2;
			canvas.drawBitmap(backgroundBitmap, matrix, paint);
		}
		if (dragging) {
			// While dragging, the thumb is centred on the finger and clamped to the track. With
			// background 100 and thumb 40, currentX 90 gives 70, clamped to 60, and currentX 10
			// gives -10, clamped to 0.
			x = currentX >= backgroundBitmap.getWidth() ? backgroundBitmap.getWidth() - thumbBitmap.getWidth() / 2 : currentX < 0.0F ? 0.0F : currentX
					- thumbBitmap.getWidth() / 2;
			if (x < 0.0F) {
				x = 0.0F;
			} else if (x > backgroundBitmap.getWidth() - thumbBitmap.getWidth()) {
				x = backgroundBitmap.getWidth() - thumbBitmap.getWidth();
			}
			canvas.drawBitmap(thumbBitmap, x, 0.0F, paint);
		} else if (checked) {
			x = backgroundBitmap.getWidth() - thumbBitmap.getWidth();
			canvas.drawBitmap(thumbBitmap, x, 0.0F, paint);
		} else {
			canvas.drawBitmap(thumbBitmap, 0.0F, 0.0F, paint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press to the right of or below the background bitmap returns false, so the rest of
			// that gesture does not reach this listener.
			if (event.getX() > backgroundBitmap.getWidth() || event.getY() > backgroundBitmap.getHeight()) {
				return false;
			}
			dragging = true;
			currentX = downX = event.getX();
			break;
		case MotionEvent.ACTION_UP: {
			dragging = false;
			boolean wasChecked = checked;
			// A release at or past half the width checks the switch and parks currentX near the
			// right end. Otherwise the switch is unchecked and currentX shifts left by half a
			// thumb, which keeps the progress track drawn.
			if (event.getX() >= backgroundBitmap.getWidth() / 2) {
				currentX = backgroundBitmap.getWidth() - thumbBitmap.getWidth() / 2;
				checked = true;
			} else {
				currentX -= thumbBitmap.getWidth() / 2;
				checked = false;
			}
			// The listener is called only when the state actually flipped, after checked already
			// holds the new value.
			if (hasListener && wasChecked != checked) {
				this.checkListener.onSlipStateChanged(this, checked);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			break;
		case MotionEvent.ACTION_CANCEL: {
			// On cancel, decide from the last known thumb position
			dragging = false;
			boolean wasChecked = checked;
			if (currentX >= backgroundBitmap.getWidth() / 2) {
				currentX = backgroundBitmap.getWidth() - thumbBitmap.getWidth() / 2;
				checked = true;
			} else {
				currentX -= thumbBitmap.getWidth() / 2;
				checked = false;
			}
			if (hasListener && wasChecked != checked) {
				this.checkListener.onSlipStateChanged(this, checked);
			}
			break;
		}
		}
		invalidate();
		return true;
	}

	/**
	 * Does not call the listener; currentX is set to exactly half the width or zero so onDraw
	 * picks the matching track.
	 */
	public void setCheck(boolean _checked) {
		checked = _checked;
		if (checked) {
			currentX = backgroundBitmap.getWidth() / 2;
		} else {
			currentX = 0.0F;
		}
		invalidate();
	}
}
