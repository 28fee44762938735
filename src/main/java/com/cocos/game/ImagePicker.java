/*
 * Lets script code pick or capture a photo and get it back as encoded bytes, and also starts a
 * SendAuth login request. open dispatches on a button code: login goes straight out, while the
 * other codes first need the CAMERA permission and then show a chooser dialog, the gallery or the
 * camera through AppActivity.requestIntent, with this object as the result handler.
 * onActivityResult decodes the returned image, compresses it into the shared outputStream and
 * signals IMAGE_PICKER_DONE or IMAGE_PICKER_CANCELED to script. Script then reads the bytes with
 * getImageData or getImageBase64. The single instance from getInstance keeps that stream and the
 * chosen format between calls.
 */
package com.cocos.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cocos.lib.JsbBridgeWrapper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import resourceid.DialogLayoutIds;
import resourceid.PickerStringIds;
import resourceid.DialogStyleIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

@SuppressLint("FloatMath")
public class ImagePicker implements AppActivity.IntentRequestHandler {
	/**
	 * Request codes passed to requestIntent and matched in onActivityResult; the login result is
	 * matched on 999 instead.
	 */
	public static final int IntentRequestPhotoLibrary = 1;
	public static final int IntentRequestCapureImage = 2;
	public static final int IntentRequestChinaTelcomPay = 3;
	/**
	 * Event names dispatched to script; neither event carries a payload, so the image is read
	 * afterwards.
	 */
	public static String IMAGE_PICKER_DONE = "IMAGE_PICKER_DONE";
	public static String IMAGE_PICKER_CANCELED = "IMAGE_PICKER_CANCELED";

	/**
	 * Holds the last encoded image; it is reset before each compress, so only the latest result is
	 * kept.
	 */
	private ByteArrayOutputStream outputStream;
	/**
	 * Initial capacity of 64 KiB, doubled each time compress throws IndexOutOfBoundsException.
	 */
	private int curBufferSize = 1024 * 64;
	/**
	 * Stays 0 until startPick sets it to 200; compared against 192 when the camera item is chosen.
	 */
	private int targetSize;
	/**
	 * PNG unless startPick is called with isJPEG true; for PNG the quality of 100 passed to
	 * compress has no effect.
	 */
	private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.PNG;

	private static ImagePicker instance;
	public static String pathtmpPic;

	public ImagePicker() {
		outputStream = new ByteArrayOutputStream(curBufferSize);
	}

	/**
	 * Returns false if the package manager lookup throws, otherwise whether any camera feature is
	 * present.
	 */
	private boolean checkCameraHardware(Context context) {
		boolean retval = true;

		do {
			try {
				PackageManager pm = context.getPackageManager();
				retval = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
			} catch (Exception e) {
				retval = false;
				break;
			}
		} while (false);

		return retval;
	}

	/**
	 * Opens the content URI read-only and decodes the whole image; returns null when opening fails
	 * or the data cannot be decoded.
	 */
	private static Bitmap getBitmapFromUri(Context context, Uri uri) {
		try {
			ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
			parcelFileDescriptor.close();
			return image;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	static public String getImageBase64() {
		return getInstance()._getImageBase64();
	}

	/**
	 * Both the camera intent and the result handler call this, so they agree on one fixed cache
	 * file that every capture targets.
	 */
	public static Uri getImageUri() {
		// 创建File对象，用于存储拍照后的图片
		File file = new File(AppActivity.activity.getExternalCacheDir().getPath(), "image_test.png");
		return FileProvider.getUriForFile(AppActivity.activity, AppActivity.activity.getPackageName() + ".ImageFileProvider", file);
	}

	/**
	 * Creates the one instance lazily on the first call.
	 */
	static public ImagePicker getInstance() {
		if (instance == null) {
			instance = new ImagePicker();
		}
		return instance;
	}

	/**
	 * When targetSize is not -1, first decodes only the bounds, then sets inSampleSize to the
	 * larger side; for example, 3000x4000 gives 4000. Sides of 1 or less leave sampling unset.
	 */
	private Bitmap loadFromFile(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		if (targetSize != -1) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			int samplingHeight = options.outHeight;
			int samplingWidth = options.outWidth;

			if (samplingHeight > 1 && samplingWidth > 1) {
				if (samplingHeight > samplingWidth) {
					options.inSampleSize = samplingHeight;
				} else {
					options.inSampleSize = samplingWidth;
				}
			}
		}

		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Codes: 999 login, 0 chooser, 1 gallery, 2 camera, anything else returns false. Login is
	 * handled before the permission check, so it needs no camera access.
	 */
	public static boolean open(int buttonType) {
		Log.v("ImagePicker",""+buttonType);
		if (buttonType == 999) {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
            req.state = "login";
		    AppActivity.activity.api.sendReq(req);
			return true;
		}

		// Only CAMERA is checked, though the dialog requests storage as well; nothing is launched
		// after the grant, so the caller has to call open again.
		if (ContextCompat.checkSelfPermission(AppActivity.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

			// The dialog is built and shown on the UI thread.
			AppActivity.activity.runOnUiThread(new Runnable() {
				public void run() {

					AlertDialog dialog = new AlertDialog.Builder(AppActivity.activity, DialogStyleIds.dialogTheme)
							.setTitle("权限申请")
							.setMessage("需要相机和存储权限来拍照和选择照片，用于创意拼渲染图片")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 处理点击“确定”按钮的逻辑
									ActivityCompat.requestPermissions(AppActivity.activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
								}
							})
							.setNegativeButton("取消", null) // 设置取消按钮
							.setCustomTitle(AppActivity.activity.getLayoutInflater().inflate(DialogLayoutIds.customTitleLayout, null)) // 替换标题视图
							.create();
					dialog.show();
					// AlertDialog buttons exist only after show(), so they are styled afterwards.
					Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					positiveButton.setTextAppearance(AppActivity.activity, DialogStyleIds.buttonTextStyle);
					negativeButton.setTextAppearance(AppActivity.activity, DialogStyleIds.buttonTextStyle);

				}
			});

			return false;
		}
		if (buttonType == 0) {
			// Chooser with both gallery and camera, size 200 and JPEG output.
			return ImagePicker.getInstance().startPick(true, true, 200, false, true);
		}else if (buttonType == 1) {
			ImagePicker.getInstance().openPhoto();
			return true;
		} else if (buttonType == 2) {
			ImagePicker.getInstance().openCamera();
			return true;
		}
		return false;
	}


	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to the provider file instead of returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
		AppActivity.activity.requestIntent(intent, IntentRequestCapureImage, this);
	}

	private void openPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		AppActivity.activity.requestIntent(intent, IntentRequestPhotoLibrary, this);
	}

	public String _getImageBase64() {
		byte[] bytes = outputStream.toByteArray();
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	public byte[] getImageData() {
		return outputStream.toByteArray();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the 999 login flow: script gets the code, or errCode and errStr joined by '|'.
		if (requestCode == 999) {
			if (resultCode == Activity.RESULT_OK) {
				String wxCode = data.getStringExtra("code");
				Log.d("WxLogin", "Login success");
				JsbBridgeWrapper.getInstance().dispatchEventToScript("WxLoginSuccess", wxCode);
			} else {
				String errCode = data.getStringExtra("errCode");
				String errStr = data.getStringExtra("errStr");
				Log.d("WxLogin", "Login failed, errCode: " + errCode + ", errStr: " + errStr);
				JsbBridgeWrapper.getInstance().dispatchEventToScript("WxLoginFailed", errCode + "|" + errStr);
			}
			return;
		}
		// Any other non-OK result, such as the user backing out, is reported as a cancel.
		if (resultCode != Activity.RESULT_OK) {
			JsbBridgeWrapper.getInstance().dispatchEventToScript(IMAGE_PICKER_CANCELED);
			return;
		}

		Bitmap bitmap = null;

		if (requestCode == IntentRequestCapureImage) {
			// Reads back the file that the camera intent wrote.
			Uri imageUri = getImageUri();

			try {
				bitmap = MediaStore.Images.Media.getBitmap(AppActivity.activity.getContentResolver(), imageUri);
				// Halves both sides; for example, 4000x3000 becomes 2000x1500, a quarter of the
				// pixels.
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (requestCode == IntentRequestPhotoLibrary) {
			// The gallery returns the chosen image URI in data.
			if (data != null && data.getData() != null) {
				try {
					Uri uri = data.getData();
					bitmap = getBitmapFromUri(AppActivity.activity, uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		// A decode failure, missing data or an unknown request code all end as a cancel.
		if (bitmap == null) {
			JsbBridgeWrapper.getInstance().dispatchEventToScript(IMAGE_PICKER_CANCELED);
			return;
		}

		// Each IndexOutOfBoundsException retries with a fresh stream twice as large, 64 KiB then
		// 128 KiB then 256 KiB; other exceptions propagate.
		do {
			try {
				outputStream.reset();
				bitmap.compress(outputFormat, 100, outputStream);
			} catch (IndexOutOfBoundsException e) {
				curBufferSize *= 2;
				Log.w("ImagePicker", "Buffer is not enough, resize to " + curBufferSize);
				outputStream = new ByteArrayOutputStream(curBufferSize);
				continue;
			}
			break;
		} while (true);

		// The bytes are now in outputStream for getImageData or getImageBase64.
		JsbBridgeWrapper.getInstance().dispatchEventToScript(IMAGE_PICKER_DONE);
	}

	/**
	 * Picks the source: when both are available it shows a three-item dialog, with the library
	 * alone it opens the gallery directly, and it returns false only when neither is available.
	 * Camera presence is checked on the device even when cameraEnabled is true.
	 */
	public boolean startPick(final boolean photoLibraryEnabled, final boolean cameraEnabled, final int size, final boolean isSquare, final boolean isJPEG) {
		targetSize = 200;
		boolean started = true;
		boolean hasCamera = cameraEnabled;

		if (cameraEnabled) {
			if (!checkCameraHardware(AppActivity.context)) {
				Log.w("ImagePicker", "No camera in this device!");
				hasCamera = false;
			}
		}

		outputFormat = isJPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;

		if (photoLibraryEnabled && hasCamera) {
			final String items[] = {
				AppActivity.context.getResources().getString(PickerStringIds.itemPhotoLibrary),
				AppActivity.context.getResources().getString(PickerStringIds.itemCamera),
				AppActivity.context.getResources().getString(PickerStringIds.itemCancel) };

			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppActivity.activity).setTitle(PickerStringIds.pickerTitle).setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					// Item indices follow the order of the items array.
					switch (item) {
					case 0: {
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

						AppActivity.activity.requestIntent(intent, IntentRequestPhotoLibrary, ImagePicker.this);
						break;
					}
					case 1: {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						// With targetSize at 200 this test holds, so the camera writes to
						// getImageUri's file, which onActivityResult reads back.
						if (targetSize > 96 * 2) {
							intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
						}

						AppActivity.activity.requestIntent(intent, IntentRequestCapureImage, ImagePicker.this);
						break;
					}
					case 2:
						JsbBridgeWrapper.getInstance().dispatchEventToScript(IMAGE_PICKER_CANCELED);
						break;
					}
				}
			});

			// Back presses and outside touches are ignored, so the dialog closes only through one
			// of its items.
			dialogBuilder.setCancelable(false);

			// The builder is made on the calling thread but shown on the UI thread.
			AppActivity.activity.runOnUiThread(new Runnable() {
				public void run() {
					dialogBuilder.show();
				}
			});
		} else if (photoLibraryEnabled) {
			openPhoto();
		} else if (!photoLibraryEnabled && !hasCamera) {
			started = false;
		}

		return started;
	}
}
