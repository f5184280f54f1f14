/*
 * Runs without a layout: onCreate reads the extras, decodes the file, works out the largest
 * centred region with the requested ratio, overwrites the file with it and finishes at once.
 */
package com.dorvarex.defaults.cropimagelib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dorvarex.defaults.logging.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image at the "image-path" extra to the "aspectX":"aspectY" ratio, centred, writes it
 * back to that path as PNG and returns the path as "image-path" with RESULT_OK. An image that
 * cannot be read or written gives RESULT_CANCELED.
 */
public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("image-path");
		// Both sides default to 1, which gives a square crop when the caller passes no ratio.
		int aspectX = getIntent().getIntExtra("aspectX", 1);
		int aspectY = getIntent().getIntExtra("aspectY", 1);

		// A missing path and a file that cannot be decoded both end in the cancelled result below.
		Bitmap bmp = path == null ? null : BitmapFactory.decodeFile(path);
		if (bmp == null) {
			Logger.error("Could not read image to crop: " + path);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// keep the full height when the image is wider than the ratio, else the full width
		if ((long) width * aspectY > (long) height * aspectX) {
			// For a 400x300 image at 1:1, 400 > 300, so width becomes 300 and the crop starts at x
			// 50, y 0. The long products above keep large images from overflowing int.
			width = height * aspectX / aspectY;
		} else {
			height = width * aspectY / aspectX;
		}
		Bitmap cropped = Bitmap.createBitmap(bmp,
				(bmp.getWidth() - width) / 2, (bmp.getHeight() - height) / 2, width, height);
		try {
			FileOutputStream fos = new FileOutputStream(path);
			// PNG is lossless, so the quality argument has no effect.
			cropped.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		} catch (IOException e) {
			Logger.error("Could not save cropped image: " + e.getMessage());
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent result = new Intent();
		result.putExtra("image-path", path);
		setResult(RESULT_OK, result);
		finish();
	}
}
