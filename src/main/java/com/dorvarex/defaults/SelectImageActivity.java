/*
 * Lets the user pick an image from the camera or the gallery, crop it square and store it as a
 * 150x150 PNG in app-private storage under the FILENAME extra. Each result returns the IN_OUT_CODE
 * extra. Camera pictures are saved to a temp file and sent to cropping at once. Gallery pictures
 * are first downscaled in ResizeImageTask behind a progress dialog. The task survives rotation
 * inside ActivityTaskHolder: onRetainNonConfigurationInstance detaches it and onCreate reattaches
 * it to the new activity.
 */
package com.dorvarex.defaults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dorvarex.defaults.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import lorriza.apps.attendance.R;

public class SelectImageActivity extends Activity {
	/**
	 * Outlives the activity across configuration changes, so a running resize task is not lost.
	 */
	private ActivityTaskHolder holder;
	private String fileName;
	/**
	 * Copied into every result Intent so the caller can tell which request finished.
	 */
	private int inOutCode;

	public static final class ActivityTaskHolder {
		public ResizeImageTask task;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		fileName = getIntent().getExtras().getString("FILENAME");
		inOutCode = getIntent().getExtras().getInt("IN_OUT_CODE");
		holder = new ActivityTaskHolder();
		// A retained holder means the screen was recreated mid-flow, so the chooser is not shown
		// again.
		Object lastConfig = getLastNonConfigurationInstance();
		if (lastConfig instanceof ActivityTaskHolder) {
			holder = (ActivityTaskHolder) lastConfig;
			ResizeImageTask task = holder.task;
			if (task != null) {
				task.setActivity(this);
			}
		} else {
			// image source chooser dialog
			showDialog(108);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog d;
		switch (id) {
		// 107 is the spinner shown during resizing; its message is set in onPrepareDialog from the
		// progress_message argument.
		case 107: // progress dialog
			ProgressDialog pdlg = new ProgressDialog(this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setCancelable(false);
			d = pdlg;
			break;
		case 108: // image source chooser dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(SelectImageActivity.this);

			final CharSequence[] items = {
					getString(R.string.title_camera),
					getString(R.string.title_gallery)};

			builder.setTitle(getString(R.string.title_select_image_source));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					// Request code 104 is the camera and 105 the gallery; both are handled in
					// onActivityResult.
					case 0:
						// take a picture
						startActivityForResult(ImageUtils.createCameraIntent(),
								104);
						break;
					case 1:
						// get a picture from the gallery
						startActivityForResult(
								ImageUtils.createPickImageIntent(),
								105);
						break;
					}
				}
			});
			d = builder.create();
			break;
		default:
			d = super.onCreateDialog(id, args);
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle arg) {
		switch (id) {
		case 107:
			ProgressDialog pdlg = (ProgressDialog) dialog;
			pdlg.setMessage(arg.getString("progress_message"));
			break;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		ActivityTaskHolder holder = this.holder;
		ResizeImageTask task = holder.task;
		if (task != null) {
			task.setActivity(null);
		}
		return holder;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent res;
		switch (requestCode) {
		case 105: // gallery
			if (resultCode == RESULT_OK) {
				// Gallery images go through the background task, because full-size decoding can be
				// slow.
				Uri uri = data.getData();
				// start a background task to decode, resize and save image,
				// allows the device to rotate
				holder.task = new ResizeImageTask(this);
				holder.task.execute(uri);

			} else {
				Intent r = new Intent();
				r.putExtra("IN_OUT_CODE", inOutCode);
				setResult(Activity.RESULT_CANCELED, r);
				finish();
			}
			break;
		case 104: // camera
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// The camera returns its Bitmap in the data extra, which is saved as a temp file
				// for the cropper.
				Bitmap bmp = (Bitmap) extras.get("data");
				try {
					File tempFile = ImageUtils.saveTempBitmap(bmp, this);
					// Aspect 1 by 1 asks the cropper for a square, which keeps the later 150x150
					// scale from distorting.
					startActivityForResult(
							ImageUtils.createCropIntent(this, tempFile, 1, 1),
							106);
				} catch (IOException e) {
					Intent r = new Intent();
					r.putExtra("IN_OUT_CODE", inOutCode);
					setResult(Activity.RESULT_CANCELED, r);
					finish();
				}
			} else {
				Intent r = new Intent();
				r.putExtra("IN_OUT_CODE", inOutCode);
				setResult(Activity.RESULT_CANCELED, r);
				finish();
			}
			break;
		case 106: // cropped image to save
			res = new Intent();
			res.putExtra("IN_OUT_CODE", inOutCode);
			if (resultCode == RESULT_OK) {
				// The cropper reports the path of the cropped image in image-path.
				String the_file_uri = data.getStringExtra("image-path");

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				Bitmap bmp = BitmapFactory.decodeFile(the_file_uri, options);
				bmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
				try {
					// Mode 0 is private mode, so the PNG overwrites any file of the same name in
					// this app's storage.
					FileOutputStream fos = openFileOutput(fileName, 0);
					bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();
					setResult(Activity.RESULT_OK, res);
					finish();
				} catch (Exception e) {
					Logger.error("Error: " + resultCode);
					setResult(Activity.RESULT_CANCELED, res);
					finish();
				}
			} else {
				Logger.warning("Resultcode NOK: " + resultCode);
				setResult(Activity.RESULT_CANCELED, res);
				finish();
			}
			break;
		}
	}

	public static final class ResizeImageTask extends
			AsyncTask<Uri, Void, File> {
		/**
		 * Null between onRetainNonConfigurationInstance and the next onCreate.
		 */
		private Activity act;
		// The background work uses the application, as act is null while the screen is recreated.
		private final Context ctx;

		public ResizeImageTask(Activity act) {
			this.act = act;
			this.ctx = act.getApplicationContext();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Bundle bundle = new Bundle();
			bundle.putString("progress_message",
					act.getString(R.string.msg_resizing));
			// Passing the message in the Bundle lets onPrepareDialog set it each time the dialog
			// is shown.
			act.showDialog(107, bundle);
		}

		@Override
		protected File doInBackground(Uri... params) {
			try {
				Bitmap bmp = ImageUtils.decodeScaledBitmap(params[0], ctx,
						350);
				if (bmp == null) {
					return null;
				}
				File tmp = ImageUtils.saveTempBitmap(bmp, ctx);
				return tmp;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A null result makes onPostExecute cancel the screen, and no crop is started.
			return null;
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			// This runs on the UI thread after reattachment, so act is the current activity here.
			act.dismissDialog(107);
			if (result != null) {
				act.startActivityForResult(ImageUtils.createCropIntent(act,
						result, 1, 1), 106);
			} else {
				Logger.error("no tmp file");
				Intent r = new Intent();
				// The cast relies on the task only ever being created by SelectImageActivity.
				r.putExtra("IN_OUT_CODE", ((SelectImageActivity) act).inOutCode);
				act.setResult(Activity.RESULT_CANCELED, r);
				act.finish();
			}
		}

		public void setActivity(Activity act) {
			this.act = act;
		}
	}
}
