/*
 * Image helpers for picking, cropping and downscaling pictures. decodeScaledBitmap reads a content
 * Uri twice, first for bounds and then for pixels, at a power-of-two sample size. saveTempBitmap
 * writes a PNG into app-private storage, and createCropIntent passes that file's path to
 * CropImage.
 */
package com.dorvarex.defaults;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.dorvarex.defaults.cropimagelib.CropImage;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class ImageUtils {

    public static File saveTempBitmap(Bitmap bitmap, Context ctx) throws IOException {
        // The name is the current time in milliseconds, so two saves in the same millisecond write
        // to the same file.
        final String filename = String.valueOf(Calendar.getInstance().getTimeInMillis());
        FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        fos.close();
        File dir = ctx.getFilesDir();
        // Finds the file just written by matching the end of its path; anything other than exactly
        // one match throws.
        File[] result = dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.toString().endsWith(filename);
            }
        });
        if (result.length == 1) {
            return result[0];
        } else {
            throw new RuntimeException("temp file not found on local file system...");
        }
    }

    public static Intent createCropIntent(Context ctx, File file, int width, int height) {
        Intent cropper = new Intent(ctx, CropImage.class);
        cropper.putExtra("image-path", file.getPath());
        cropper.putExtra("scale", true);
        cropper.putExtra("aspectX", width);
        cropper.putExtra("aspectY", height);

        return cropper;
    }

    public static Intent createPickImageIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Rounds the scale factor down to a power of two for use as inSampleSize (at least 1).
     */
    private static int computeSampleSize(double scale) {
        // Example: scale 3.7 floors to 3 and highestOneBit gives 2; a scale below 1 floors to 0,
        // which is mapped to 1.
        int initialScale = (int) Math.floor(scale);
        int roundedScale = Integer.highestOneBit(initialScale);
        return roundedScale == 0 ? 1 : roundedScale;
    }

    public static Intent createCameraIntent() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

	public static Bitmap decodeScaledBitmap(Uri image, Context ctx, int TARGET_SIZE) throws IOException {
		BitmapFactory.Options options;
		double scale;

		InputStream in = ctx.getContentResolver().openInputStream(image);
		options = new BitmapFactory.Options();
		// This pass decodes only the dimensions, not the pixels, so large images cost no memory
		// here.
		options.inJustDecodeBounds = true;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565; // 2 bytes per pixel
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		// The decoder reports -1 when the stream could not be read as an image.
		if (options.outWidth == -1 || options.outHeight == -1) {
			// no dimensions found
			return null;
		} else {
			int longestSide = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;			
			// Example with TARGET_SIZE 350: 1400x900 gives scale 4.0 and sample 4, so 350x225;
			// 1000 wide gives 2.857, sample 2, so 500 wide, which can be up to twice the target.
			scale = longestSide > TARGET_SIZE ? (double) longestSide / (double) TARGET_SIZE : 1.0;
		}

		options = new BitmapFactory.Options();
		options.inDither = true;
		options.inSampleSize = computeSampleSize(scale);
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		in = ctx.getContentResolver().openInputStream(image);
		Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
		in.close();

		return bmp;
	}
}
