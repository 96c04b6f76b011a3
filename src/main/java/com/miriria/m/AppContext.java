/*
 * Holds the app's shared settings and device helpers behind static methods, with one start-up
 * call, init, that must run before any of them that read preferences or connectivity. init loads
 * the default SharedPreferences and the ConnectivityManager into static fields, chooses the base
 * directory for AppConfig and starts OpenCV. The "ToUse" getters pick the preference key that fits
 * the capture source and, when GlobalState reports an external call, let the running environment's
 * URL settings decide the final value from the stored one. checkForUpload and
 * checkIndexingAndUpload run a chain of confirmation dialogs before handing a batch to the upload
 * callback.
 */
package com.miriria.m;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.miriria.m.model.Batch;
import com.miriria.m.run.AppConfig;
import com.miriria.m.ui.CheckForUploadCallback;
import com.miriria.m.util.CameraUtil;
import com.miriria.m.util.GraphicUtil;
import com.miriria.m.util.ILog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.opencv.android.OpenCVLoader;

public class AppContext {
	public static final int CANCEL_CAPTURE_RESULT = 1235;
	public static final String PREVIOUS_ACTIVITY_CLASS = "previous_activity_class";
	public static final String ENTER_CAMERA_CAPTURE = "enter_camera_capture";
	public static final String CALLING_IS_MAIN = "MAIN";
	public static final String CALLING_IS_CAMERA = "CAMERA";
	public static final String CALLING_IS_DESKEW = "DESKEW";
	public static final String CALLING_IS_PHOTO = "PHOTO";
	public static final String CALLING_IS_PHOTO_DESKEW = "PHOTODESKEW";
	public static final String CALLING_IS_DOCVIEWER = "DOCVIEWER";
	public static final String CALLING_IS_FILTERING = "FILTERING";
	public static final String CANCEL_IN_FILTERING = "FILTERING_CANCEL";
	public static final String SHOW_CAMERA_ON_NEW_DOC = "ShowCamera";

	
	/**
	 * Settings come in three sets: plain keys for in-app camera capture, "trx_" keys read when
	 * GlobalState.isExternalCall() is true in camera mode, and "photo_" keys for non-camera mode.
	 */
	public static final String PREF_WANT_DESKEW = "want_deskew";
	public static final String PREF_TRX_WANT_DESKEW = "trx_want_deskew";
	public static final String PREF_PHOTO_WANT_DESKEW = "photo_want_deskew";
	public static final String PREF_SHOW_FILTERING_SCREEN = "show_filtering_screen";
	public static final String PREF_TRX_SHOW_FILTERING_SCREEN = "trx_show_filtering_screen";
	public static final String PREF_PHOTO_SHOW_FILTERING_SCREEN = "photo_show_filtering_screen";
	public static final String PREF_IMAGE_COLOR_MODE = "image_color_mode";
	public static final String PREF_TRX_IMAGE_COLOR_MODE = "trx_image_color_mode";
	public static final String PREF_PHOTO_IMAGE_COLOR_MODE = "photo_image_color_mode";
	
	public static final String PREF_ACCEPT_AUTO_DESKEW = "accept_auto_deskew";
	public static final String PREF_TRX_ACCEPT_AUTO_DESKEW = "trx_accept_auto_deskew";
	public static final String PREF_PHOTO_ACCEPT_AUTO_DESKEW = "photo_accept_auto_deskew";
	public static final String PREF_PREVIEW_EDGE_DETECT = "preview_edge_detect";
	public static final String PREF_CAPTURE_SOUNDS_AUDIBLE = "capture_sounds_audible";
	public static final String PREF_TRX_CAPTURE_SOUNDS_AUDIBLE = "trx_capture_sounds_audible";
	public static final String UPLOAD_WIFI_ONLY = "upload_wifi_only";
	public static final String PREF_PICTURE_SIZE = "picture_size";
	public static final String PREF_PREVIEW_SIZE = "preview_size";
	public static final String PREF_STICKY_VALUES = "sticky_values";
	public static final String PREF_AUTO_MODE = "camera_auto_mode";
	public static final String PREF_MODE_COLOR = ImageColorMode.COLOR.name();
	public static final String PREF_MODE_GRAY = ImageColorMode.GRAY.name();
	public static final String PREF_MODE_BW = ImageColorMode.BW.name();
	public static final String PREF_FLASH_MODE = "camera_flashmode";
	public static final String ASK_ZERO_PAGES_KEY = "AskZeroPages";
	public static final String ASK_ZERO_PAGES_MUST = "F";
	public static final String ASK_ZERO_PAGES_DONE = "T";
	
	// Verify indexing of each document before uploading a batch.
	public static final String VERIFY_INVALID_INDEXING = "verify_invalid_indexing";

	public static final String PREF_SUPPORTED_PICTURE_SIZES = "supported_picture_sizes";
	public final static int NEXT_DBACTION_MSG = 1234;

	public static int DEFAULT_JPEG_COMPRESSION = 90;

	/**
	 * Starts as white and is replaced in init by a mix of white and the primary color, so lists
	 * styled before init get plain white.
	 */
	public static int listViewBackColor = Color.WHITE;

	public static String TAG = "AppContext";
	/**
	 * Compared one by one with getDeviceId in isDebugDevice; a match moves the base directory to
	 * external storage during init.
	 */
	public static String []  DEBUG_DEVICE_IDS = new String [] { "ea1b9b8405c5198", "990004858912300", "357631050152561","355136050568206", "860485027624891"};


	/**
	 * Stays null until init runs, and init uses the non-null value as its "already done" flag, so
	 * later calls return at once and every getter below fails with a NullPointerException if init
	 * was skipped.
	 */
	private static SharedPreferences preferences = null;
	public static ConnectivityManager connectivityManager;

	public static void init(Context context) {
		if (preferences != null) {
			return;
		}
		GraphicUtil.init(context);
		// Mixes white with the primary color at a weight of 0.95f to get the list background.
		listViewBackColor = GraphicUtil.mixTwoColors(Color.WHITE, (context.getResources().getColor(R.color.primary)), 0.95f);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		File baseDir = context.getFilesDir();
		// this is used for debugging only
		if (isDebugDevice(context)) {
			baseDir =  new File("/storage/emulated/0/Android/itmc");
			baseDir.mkdir();
			if (!baseDir.exists()) {
				baseDir = new File ("/storage/sdcard0/Android/itmc");
			}
			baseDir.mkdir();
			if (!baseDir.exists()) {
				baseDir = context.getFilesDir();
			}
		}
		Log.d(TAG, "Base directory: " + baseDir.getAbsolutePath());
		// AppConfig is given the base directory only after the fallback chain has settled it.
		AppConfig.init(baseDir);

		Log.i(TAG,"OpenCV: initializing");
		// A failed OpenCV start is only logged and init still completes; image code that depends
		// on OpenCV will then fail later.
		if (!OpenCVLoader.initDebug()) {
			Log.i(TAG,"OpenCV: error initializing");
		} else {
			Log.i(TAG,"OpenCV: success initializing");
		}
	}

	/**
	 * Any exception while reading the device ID is swallowed, so the method then answers false
	 * rather than failing init.
	 */
	public static boolean isDebugDevice(Context context) {
		try {
			String deviceId = getDeviceId(context);
			ILog.d(TAG, "Device ID: " + deviceId);
			for (String di : DEBUG_DEVICE_IDS) {
				if (di.equals(deviceId)) {
					return true;
				}
			}
		} catch (Exception e) {
			// ignore this
		}
		return false;
	}
	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false on this
	 * activity's instance, so the action bar shows its overflow menu even on devices with a
	 * hardware menu key. Any reflection error is printed and ignored, leaving the menu as the
	 * platform decided.
	 */
	public static void forceOverflowMenuShow(Activity activity) {
        
		try {
	        ViewConfiguration config = ViewConfiguration.get(activity);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	        	menuKeyField.setAccessible(true);
	        	menuKeyField.setBoolean(config, false);
	        }
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}
	/**
	 * Avoids repeating the maker, e.g. maker "Acme" with model "Acme X1" gives "ACME X1", while
	 * model "X1" gives "ACME X1" too via the joined form.
	 */
	public static String getDeviceModel () {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model.toUpperCase();
		} else {
			return (manufacturer + " " + model).toUpperCase();
		}
	}
	/**
	 * Example: model "ACME X1" and ID "123" give "A.ACME X1.123", and replacing spaces gives
	 * "A.ACME_X1.123".
	 */
	public static String getClientId(Context context) {
		// construct user ID from '["A."-for Android] + device model + device ID'
		// spaces are replaced by '_'
		String userId = "A." + getDeviceModel() + "." + getDeviceId(context);
		userId = userId.replaceAll(" ", "_");
		return userId;
	}

	/**
	 * Falls back to the Settings.Secure ANDROID_ID whenever the telephony ID is null or empty.
	 */
	public static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		if (deviceId == null || deviceId.isEmpty()) {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else {
			return deviceId;
		}
	}

	public static SharedPreferences getPreferences() {
		return preferences;
	}

	
	/**
	 * isCameraMode is unboxed, so it must not be null. For an external camera call the "trx_"
	 * value is only the input to the URL settings, which return the value used; for photos the URL
	 * settings see the "photo_" value. Every branch defaults to true when nothing is stored.
	 */
	public static boolean getWantDeskewToUse(Boolean isCameraMode) {
		boolean result;
		if (isCameraMode) {
			if (GlobalState.isExternalCall()) {
				boolean current = AppContext.getPreferences().getBoolean(PREF_TRX_WANT_DESKEW, true);
				result = GlobalState.getCurrRunningEnv().urlSettings.getCamDeskew(current);
			} else {
				result = AppContext.getPreferences().getBoolean(PREF_WANT_DESKEW, true);
			}
		} else {
			result = AppContext.getPreferences().getBoolean(PREF_PHOTO_WANT_DESKEW, true);
			if (GlobalState.isExternalCall()) {
				result = GlobalState.getCurrRunningEnv().urlSettings.getPhoDeskew(result);				
			}
		}
		return result;
	}

	/**
	 * Same key and override scheme as getWantDeskewToUse, with true as the default in all three
	 * branches.
	 */
	public static boolean getAcceptAutoDeskewToUse(Boolean isCameraMode) {
		boolean result;
		if (isCameraMode) {
			if (GlobalState.isExternalCall()) {
				boolean current = AppContext.getPreferences().getBoolean(PREF_TRX_ACCEPT_AUTO_DESKEW, true);
				result = GlobalState.getCurrRunningEnv().urlSettings.getCamAutoDeskew(current);
			} else {
				result = AppContext.getPreferences().getBoolean(PREF_ACCEPT_AUTO_DESKEW, true);
			}
		} else {
			boolean current = AppContext.getPreferences().getBoolean(PREF_PHOTO_ACCEPT_AUTO_DESKEW, true);
			result = GlobalState.isExternalCall() ?
					GlobalState.getCurrRunningEnv().urlSettings.getPhoAutoDeskew(current) : current;
		}
		return result;
	}

	/**
	 * Defaults differ by mode: false for camera capture in both the plain and "trx_" keys, true
	 * for photos.
	 */
	public static boolean getShowFilteringScreenToUse(Boolean isCameraMode) {
		boolean result;
		if (isCameraMode) {
			if (GlobalState.isExternalCall()) {
				boolean current = AppContext.getPreferences().getBoolean(PREF_TRX_SHOW_FILTERING_SCREEN, false);
				result = GlobalState.getCurrRunningEnv().urlSettings.getCamFiltering(current);
			} else {
				result = AppContext.getPreferences().getBoolean(PREF_SHOW_FILTERING_SCREEN, false);
			}
		} else {
			boolean current = AppContext.getPreferences().getBoolean(PREF_PHOTO_SHOW_FILTERING_SCREEN, true);
			result = GlobalState.isExternalCall() ?
					GlobalState.getCurrRunningEnv().urlSettings.getPhoFiltering(current) : current;
		}
		return result;
	}

	/**
	 * The color mode is kept as an enum name string, COLOR by default, and goes through the same
	 * override scheme before conversion.
	 */
	public static ImageColorMode getImageColorModeToUse(Boolean isCameraMode) {
		String result;
		if (isCameraMode) {
			if (GlobalState.isExternalCall()) {
				String current = AppContext.getPreferences().getString(PREF_TRX_IMAGE_COLOR_MODE, PREF_MODE_COLOR);
				result = GlobalState.getCurrRunningEnv().urlSettings.getCamColorMode(current);
			} else {
				result = AppContext.getPreferences().getString(PREF_IMAGE_COLOR_MODE, PREF_MODE_COLOR);
			}
		} else {
			result = AppContext.getPreferences().getString(PREF_PHOTO_IMAGE_COLOR_MODE, PREF_MODE_COLOR);
			if (GlobalState.isExternalCall()) {
				result = GlobalState.getCurrRunningEnv().urlSettings.getPhoColorMode(result);				
			}
		}
		// The stored or overridden string is converted with COLOR given as the second argument to
		// valueOf.
		return ImageColorMode.valueOf(result, ImageColorMode.COLOR);
	}


	public static boolean getPrefPreviewEdgeDetect() {
		return AppContext.getPreferences().getBoolean(PREF_PREVIEW_EDGE_DETECT, true);
	}

	/**
	 * For external calls only the "trx_" key is read; no URL setting is consulted here.
	 */
	public static boolean getPrefCaptureSoundsAudible() {
		if (GlobalState.isExternalCall()) {
			return AppContext.getPreferences().getBoolean(PREF_TRX_CAPTURE_SOUNDS_AUDIBLE, true);
		} else {
			return AppContext.getPreferences().getBoolean(PREF_CAPTURE_SOUNDS_AUDIBLE, true);
		}
	}
	
	public static boolean getEnterCameraCapture() {
		return AppContext.getPreferences().getBoolean(ENTER_CAMERA_CAPTURE, true);
	}
	
	public static boolean getUploadWiFiOnly() {
		return AppContext.getPreferences().getBoolean(UPLOAD_WIFI_ONLY, false);
	}
	
	public static boolean getVerifyInvalidIndex() {
		return AppContext.getPreferences().getBoolean(VERIFY_INVALID_INDEXING, true);
	}

	/**
	 * commit() writes synchronously on the calling thread, so the value is on disk when this
	 * returns.
	 */
	public static void savePictureSize(String size) {
		SharedPreferences.Editor editor = AppContext.getPreferences().edit();
		editor.putString(PREF_PICTURE_SIZE, size);
		editor.commit();
	}

	public static void savePreviewSize(String size) {
		SharedPreferences.Editor editor = AppContext.getPreferences().edit();
		editor.putString(PREF_PREVIEW_SIZE, size);
		editor.commit();
	}

	/**
	 * Relies on connectivityManager set in init; a missing Wi-Fi network info counts as not
	 * available.
	 */
	public static boolean isWiFiAvail() {
		NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi != null && mWifi.isConnected();
	}
	public static boolean is3GAvail() {
		NetworkInfo mMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mMobile != null && mMobile.isConnected();
	}
	public static boolean isConnected() {
		return isWiFiAvail() || is3GAvail();
	}
	/**
	 * Runs only once: as soon as the key exists, later calls return without reading the list.
	 * Sizes are stored as strings from CameraUtil in a HashSet, so duplicate sizes collapse and
	 * order is not kept.
	 */
	public static void saveCameraSupportedPictureSizes(List<Size> mSupportedPictureSizes) {
		if (AppContext.getPreferences().contains(PREF_SUPPORTED_PICTURE_SIZES)) return;
		Set<String> supportedPictureSizes = new HashSet<String>();
		String s;
		for (Size size : mSupportedPictureSizes) {
			s = CameraUtil.cameraSizeToString(size);
			supportedPictureSizes.add(s);
		}
		SharedPreferences.Editor editor = AppContext.getPreferences().edit();
		editor.putStringSet(PREF_SUPPORTED_PICTURE_SIZES, supportedPictureSizes);
		editor.commit();
	}

	public static String getFlashMode() {
		return AppContext.getPreferences().getString(PREF_FLASH_MODE, Camera.Parameters.FLASH_MODE_AUTO);
	}

	public static void saveFlashMode(String mode) {
		SharedPreferences.Editor editor = AppContext.getPreferences().edit();
		editor.putString(PREF_FLASH_MODE, mode);
		editor.commit();
	}

	public static void saveAutoMode(boolean value) {
		SharedPreferences.Editor editor = AppContext.getPreferences().edit();
		editor.putBoolean(PREF_AUTO_MODE, value);
		editor.commit();
	}

	public static boolean getAutoMode() {
		return AppContext.getPreferences().getBoolean(PREF_AUTO_MODE, true);
	}
	/**
	 * Only the batch's last document is checked. If it has an empty or invalid field and
	 * verification is enabled, the user must confirm before the callback runs; with verification
	 * off or complete fields the callback runs at once.
	 */
	private static void checkIndexingAndUpload(final Context context, final Batch batch, final CheckForUploadCallback<Batch> callback) {
		// check indexing
		if (batch.getLastDocument().isAtLeastOneFieldEmptyOrInvalid(true)) {
			if (AppContext.getVerifyInvalidIndex()) {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(batch.getName());
				alertDialog.setMessage(context.getString(R.string.indexing_is_not_completed));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.upload), new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						callback.checkForUploadCallback(batch);
					}
				});            
				// Cancel only dismisses the dialog, so the callback is never invoked and no upload
				// starts.
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			} else {
				callback.checkForUploadCallback(batch);
			}
		} else {
			callback.checkForUploadCallback(batch);
		}
	}
	/**
	 * Shows a single OK dialog and does nothing else; callers must stop their own flow afterwards.
	 */
	public static void unsuppertedVersionMsg(final Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getString(R.string.app_name));
		alertDialog.setMessage(context.getString(R.string.version_is_not_supported));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});            
		alertDialog.show();
	}
	/**
	 * Checks run in order: an unsupported remote version ends the flow with a message, then a last
	 * document with zero pages needs confirmation, then the indexing check decides whether the
	 * callback runs. Cancel in any dialog ends the chain without calling the callback.
	 */
	public static void checkForUpload(final Context context, final Batch batch, final CheckForUploadCallback<Batch> callback) {
		if (AppConfig.getRemote().isUnsupportedVersion()) {
			AppContext.unsuppertedVersionMsg(context);
			return;
		}
		// check document
		if (batch.getLastDocument().getPageCount() == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(batch.getName());
			alertDialog.setMessage(context.getString(R.string.upload_with_no_pages));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.upload), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					checkIndexingAndUpload(context, batch, callback);
				}
			});            
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} else {
			checkIndexingAndUpload(context, batch, callback);
		}
	}
	/**
	 * Draws 2 dp white dividers, converted to pixels by GraphicUtil, over the background color
	 * computed in init.
	 */
	public static void listViewBeutifier(ListView list) {
		// set lines/dividers between elements & background color
    	list.setDivider (new ColorDrawable(Color.WHITE));
    	list.setDividerHeight((int)GraphicUtil.dpToPx(2));
    	list.setBackgroundColor(listViewBackColor);
	}
	

}
