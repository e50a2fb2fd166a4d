/*
 * Covers photo submission from the More tab. A submitnews link that the app takes over opens a
 * choice dialog, and its item 0 or 1 starts PhotoUploadActivity for a result with request code 52.
 * The camera path fakes one camera and the surface's creation, captures a picture and expects an
 * upload that carries the device id. The gallery path answers the pick with registered bytes and
 * expects them uploaded unchanged, then shows that a camera launch with no camera ends in an error
 * dialog.
 */
package com.garlalix.djmrking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import standin.PortalHost;

public class PhotoUploadActivityTest extends BrowserHarness {

	/** More → the submitnews link → the photo choice. */
	IntentForResult choose(int item) {
		home();
		tap(R.id.settingstab);
		page(P + "more.aspx");
		assertTrue(link("http://appurls/submitnews"));
		shadowOf(dialog()).clickOnItem(item);
		IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(52, request.requestCode);
		return request;
	}

	@Test
	public void submitNewsTakesPictureAndUploads() throws Exception {
		// With the camera info cleared and then added, exactly one camera, id 0, is present for
		// the activity to open.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		IntentForResult request = choose(0);
		PhotoUploadActivity upload = Robolectric.buildActivity(PhotoUploadActivity.class, request.intent).setup().get();
		// Robolectric does not create the surface by itself, so each callback the activity
		// registered on the holder is called here as if it had been.
		SurfaceView surface = upload.findViewById(R.id.surface_camera);
		SurfaceHolder holder = surface.getHolder();
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(holder);
		upload.findViewById(R.id.capture_image).performClick();
		awaitFinish(upload);
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		PortalHost.Upload stored = server.portal.uploads.get(0);
		assertEquals(DEVICE_ID, stored.fields.get("devid"));
	}

	@Test
	public void galleryPickUploadsTheImageAndNoCameraShowsError() throws Exception {
		IntentForResult request = choose(1);
		PhotoUploadActivity upload = Robolectric.buildActivity(PhotoUploadActivity.class, request.intent).setup().get();
		IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The test only checks that these exact bytes reach the portal host through the content
		// resolver stream registered below.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFB, (byte) 0xEF, (byte) 0xFF, 0x3E, 0x3F, (byte) 0xD9 };
		Uri uri = Uri.parse("content://media/external/images/media/12");
		shadowOf(upload.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg));
		shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		awaitFinish(upload);
		assertArrayEquals(jpeg, server.portal.uploads.get(0).image);

		// No camera info is left, so the launch_camera path must end in the not-available dialog.
		ShadowCamera.clearCameraInfo();
		Intent camera = new Intent(browser, PhotoUploadActivity.class).putExtra("launch_camera", true);
		Robolectric.buildActivity(PhotoUploadActivity.class, camera).setup();
		assertEquals(browser.getText(R.string.camera_not_available_error_tilte), shadowOf(dialog()).getTitle());
	}
}
