// Stand-in for com.zxing.activity.CaptureActivity, the QR scanner screen of an outside library
// (not available here). The phone camera is a device, so an image file stands for what it sees:
// its path comes in the launching intent's data (or its "path" extra). zxing core reads the QR
// code in it, and the text goes back to the caller in the result extra "result".
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		String path = data != null ? data.getPath() : getIntent().getStringExtra("path");
		Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			Result result = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(RESULT_OK, intent);
		} catch (ReaderException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
