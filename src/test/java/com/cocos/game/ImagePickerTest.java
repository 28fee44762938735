/*
 * Drives ImagePicker through a freshly launched AppActivity under Robolectric with native
 * graphics, so bitmaps are really encoded and decoded. Each test optionally grants the camera
 * permission and feature, calls ImagePicker.open with a button number, takes the intent it
 * started, writes a PNG at the picker's image URI, feeds back a result, and then checks the event
 * logged for script and the size or leading bytes of the stored image.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
	private AppActivity activity;

	@Before
	public void setUp() throws Exception {
		// FileProvider caches the roots of the directories that an earlier test had.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field, so it must be made accessible before reflection can
		// read and clear it.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// The activity is launched only after the cache is cleared, so FileProvider rebuilds its
		// roots from this test's application.
		activity = AppActivityTest.launch();
	}

	private void grantCamera() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Both are needed for the chooser: with the permission alone, open(0) goes straight to the
		// photo library.
		shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
	}

	private Intent started(int requestCode) {
		// Each call takes the next queued intent, so calls must follow the order in which the
		// picker started activities; the request code check tells library from camera.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	// Writes a picture through the URI, as the camera does.
	private void writePng(Uri uri, int width, int height) throws Exception {
		// Closing the stream before any result is delivered ensures the picker reads a complete
		// file.
		try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
			// A blank bitmap of the given size is enough, because the tests compare only
			// dimensions and format; PNG is lossless, so the quality argument has no effect.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void assertSize(int width, int height, byte[] data) {
		// decodeByteArray returns null for bytes it cannot decode, so bad output fails here
		// instead of as a size mismatch.
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	@Test
	public void withoutCameraPermissionTheDialogAsksForIt() {
		// Without the permission, open is expected to return false and to post a dialog, which
		// only appears once the main looper is idled.
		assertFalse(ImagePicker.open(1));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("权限申请", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
		assertEquals(0xFF1565C0, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button is expected to ask for storage read, storage write and camera
		// together, in exactly this order.
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void chooserOffersLibraryCameraAndCancelAndSwitchesToJpeg() throws Exception {
		// Without a camera, the photo library opens at once.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(ImagePicker.open(0));
		assertEquals(Intent.ACTION_PICK, started(ImagePicker.IntentRequestPhotoLibrary).getAction());
		grantCamera();
		assertTrue(ImagePicker.open(0));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("选择图片", chooser.getTitle().toString());
		assertArrayEquals(new CharSequence[] { "从相册选择", "拍照", "取消" }, chooser.getItems());
		// Since the chooser can't be dismissed, one of its three items must answer it: 0 opens the
		// library, 1 the camera, 2 cancels.
		assertFalse(chooser.isCancelable());
		chooser.clickOnItem(0);
		Intent pick = started(ImagePicker.IntentRequestPhotoLibrary);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		chooser.clickOnItem(1);
		Intent capture = started(ImagePicker.IntentRequestCapureImage);
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		// The camera is told to write straight to the picker's own URI, which is why a camera
		// result carries no data.
		assertEquals(ImagePicker.getImageUri(), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		chooser.clickOnItem(2);
		assertEquals(ImagePicker.IMAGE_PICKER_CANCELED, AppActivityTest.lastEvent());

		// An 8x6 PNG is written where the picked URI will point.
		writePng(ImagePicker.getImageUri(), 8, 6);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ImagePicker.getImageUri()));
		byte[] data = ImagePicker.getInstance().getImageData();
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG input must come out re-encoded
		// as JPEG.
		assertEquals((byte) 0xFF, data[0]);
		assertEquals((byte) 0xD8, data[1]);
	}

	@Test
	public void galleryPickEndsInImageData() throws Exception {
		grantCamera();
		assertTrue(ImagePicker.open(1));
		Intent pick = started(ImagePicker.IntentRequestPhotoLibrary);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick intent is aimed at the shared external image collection.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The picked URI is the picker's own file, so the test writes the image there and returns
		// that URI as the choice.
		writePng(ImagePicker.getImageUri(), 40, 30);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ImagePicker.getImageUri()));
		assertEquals(ImagePicker.IMAGE_PICKER_DONE, AppActivityTest.lastEvent());
		// A 40x30 picture from the library must survive the Base64 round trip at full size.
		assertSize(40, 30, Base64.decode(ImagePicker.getImageBase64(), Base64.DEFAULT));
	}

	@Test
	public void cameraPictureIsHalved() throws Exception {
		grantCamera();
		assertTrue(ImagePicker.open(2));
		Intent capture = started(ImagePicker.IntentRequestCapureImage);
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(ImagePicker.getImageUri(), output);
		// Robolectric's MediaStore.Images.Media.getBitmap answers with a 100x100 picture.
		writePng(output, 100, 100);
		// Null data: the picture was written to the EXTRA_OUTPUT URI instead.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(ImagePicker.IMAGE_PICKER_DONE, AppActivityTest.lastEvent());
		// 100x100 in, 50x50 out: each side of a camera picture is halved.
		assertSize(50, 50, ImagePicker.getInstance().getImageData());
	}

	@Test
	public void canceledOrUnreadableResultsAndUnknownButtonsFail() {
		grantCamera();
		// 5 is not a known button, so open is expected to return false and to start nothing.
		assertFalse(ImagePicker.open(5));
		assertTrue(ImagePicker.open(1));
		shadowOf(activity).receiveResult(started(ImagePicker.IntentRequestPhotoLibrary), Activity.RESULT_CANCELED, null);
		assertEquals(ImagePicker.IMAGE_PICKER_CANCELED, AppActivityTest.lastEvent());
		// Clearing the log ensures the next lastEvent can only come from the second result, not
		// the earlier cancel.
		ShadowLog.reset();
		assertTrue(ImagePicker.open(1));
		// This file is never written, so reading it fails and the picker is expected to report
		// cancel.
		Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
		shadowOf(activity).receiveResult(started(ImagePicker.IntentRequestPhotoLibrary), Activity.RESULT_OK, new Intent().setData(missing));
		assertEquals(ImagePicker.IMAGE_PICKER_CANCELED, AppActivityTest.lastEvent());
	}
}
