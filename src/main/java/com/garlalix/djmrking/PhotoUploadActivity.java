/*
 * Gets picture bytes in one of two ways and uploads them. With launch_camera set, it first gets
 * the CAMERA permission if needed. It then shows a preview whose surface callbacks open and
 * release the camera, and a capture button that takes one picture. Otherwise it starts a picker
 * for images and reads the chosen item fully into memory. Both paths end in upload. Upload runs
 * ImageUploader on a worker thread and finishes the activity on the UI thread. A refusal, a
 * missing camera or a read failure ends the activity through an error dialog or a plain finish.
 */
package com.garlalix.djmrking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Takes a picture with the camera (extra "launch_camera" true) or picks one from the gallery,
 * and uploads it with ImageUploader off the UI thread (request 52).
 */
public class PhotoUploadActivity extends Activity implements SurfaceHolder.Callback {

	public static final String TAG = PhotoUploadActivity.class.getName();
	
	private static final int PICK_IMAGE = 1;
	
	private static final int CAMERA_PERMISSION = 2;
	
	private Camera mCamera;
	
	private SurfaceHolder mSurfaceHolder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getIntent().getBooleanExtra("launch_camera", false)) {
			// Runtime permission checks exist only from API 23; below that the manifest grant is
			// enough.
			if (Build.VERSION.SDK_INT < 23
					|| checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
				showCamera();
			else
				requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION);
		} else {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_IMAGE);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == CAMERA_PERMISSION) {
			// An empty result array, as when the request is interrupted, counts as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				showCamera();
			else
				cameraNotAvailable();
		}
	}
	
	/**
	 * Shows the camera preview and its capture button, or the error when there is no camera.
	 */
	private void showCamera() {
		// This is checked before the layout is set, so a device with no camera goes straight to
		// the error dialog.
		if (Camera.getNumberOfCameras() == 0) {
			cameraNotAvailable();
			return;
		}
		setContentView(R.layout.camera_layout);
		SurfaceView surface = (SurfaceView) findViewById(R.id.surface_camera);
		mSurfaceHolder = surface.getHolder();
		// The camera is opened in surfaceCreated, not here, because the preview needs a ready
		// surface.
		mSurfaceHolder.addCallback(this);
		findViewById(R.id.capture_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCamera != null) {
					// Disabling the button stops a second tap from starting another capture. It is
					// never enabled again, since the activity finishes after the upload.
					v.setEnabled(false);
					// Only the third callback is given, which receives the JPEG-compressed image;
					// the shutter and raw callbacks are not used.
					mCamera.takePicture(null, null, new Camera.PictureCallback() {
						public void onPictureTaken(byte[] data, Camera camera) {
							upload(data);
						}
					});
				}
			}
		});
	}
	
	private void cameraNotAvailable() {
		// Not cancelable, so the dialog closes only through OK, and that always finishes the
		// activity.
		new AlertDialog.Builder(this)
				.setTitle(R.string.camera_not_available_error_tilte)
				.setMessage(R.string.camera_not_available_error_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).create().show();
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			ISitesUtils.log(TAG, "" + e);
			// Frees a camera that opened but then failed to start its preview.
			releaseCamera();
			cameraNotAvailable();
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the surface, as when the screen is left, frees the camera; a new surfaceCreated
		// opens it again.
		releaseCamera();
	}
	
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			// A released camera cannot be used again, so the field is cleared; the null also makes
			// later calls do nothing.
			mCamera = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_IMAGE)
			return;
		// A cancelled pick or a result with no URI finishes the activity with the default
		// RESULT_CANCELED.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			finish();
			return;
		}
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			upload(out.toByteArray());
		} catch (Exception e) {
			ISitesUtils.log(TAG, "" + e);
			finish();
		}
	}
	
	/**
	 * Sends the picture off the UI thread; the activity closes when the upload is done, with
	 * RESULT_OK when the server answered.
	 */
	private void upload(final byte[] jpeg) {
		new Thread(new Runnable() {
			public void run() {
				// A null answer from the uploader counts as failure and gives RESULT_CANCELED.
				final String answer = new ImageUploader().uploadImage(jpeg, false, PhotoUploadActivity.this);
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(answer != null ? RESULT_OK : RESULT_CANCELED);
						finish();
					}
				});
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the camera in case the surface callbacks did not run; nothing happens when no
		// camera is held.
		releaseCamera();
		super.onDestroy();
	}
}
