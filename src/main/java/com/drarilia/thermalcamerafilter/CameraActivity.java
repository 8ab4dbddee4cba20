/*
 * Turns camera preview frames into false-color images, shows them, and saves one as a JPEG when
 * the photo button asks. The camera opened in onStart delivers each frame to PreviewFrameCallback,
 * which hands it to a single ThermalFrameTask. That task's worker thread converts the YUV bytes
 * with yuvToRgb, mapping each pixel's luminance through the palette picked by gradientMode. It
 * then rotates the result to the display orientation and publishes it to CameraDrawer on the UI
 * thread. The worker and onStop both take lock, so teardown waits for the frame being converted,
 * and the seek bar's power level is kept in preferences across pause and resume.
 */
package com.drarilia.thermalcamerafilter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.camera.ClickSoundLoader;
import app.camera.CameraPreview;
import app.camera.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraActivity extends Activity {
	// Camera
	public Camera camera;
	public CameraPreview previewView = null;
	/**
	 * Three palettes of packed color ints, one row each, and gradientMode selects the row, so a
	 * stored mode outside 0 to 2 makes toPaletteColor throw. Low indices are used for the
	 * brightest pixels and high ones for the darkest.
	 */
	public static final int[][] gradientMaps = {{-1781551, -3301214, -4492938, -5566677, -5239254, -4977111, -4649688, -4387545,
			-4125658, -3863516, -3601629, -3339486, -3077599, -2815713, -2553570, -2357220, -2095077, -1898727,
			-1702377, -1374955, -1178349, -916464, -904944, -964593, -960497, -1022706, -1019634, -1082610, -1080307,
			-1143539, -1141748, -1205236, -1203445, -1267445, -1331190, -1329654, -1393911, -1391607, -1455864,
			-1454584, -1518841, -1517561, -1582074, -1580795, -1645307, -1709820, -1708796, -1970940, -2167548,
			-2429691, -2626299, -2888443, -3150587, -3412730, -3674618, -4067834, -4329978, -4592121, -4919801,
			-5181945, -5509625, -5837304, -6164984, -6558200, -6885880, -7279095, -7737847, -8131063, -8589559,
			-9113846, -9638134, -10293494, -10948854, -12259573, -13373685, -14750188, -14751191, -14817737, -14818751,
			-14819766, -14821038, -14822055, -14888865, -14890139, -14891413, -14892688, -14959499, -14960775,
			-14962306, -15029374, -15030906, -15033460, -15035248, -15102829, -15104873, -15107174, -15175010,
			-15177823, -15181148, -15184985},
			{-65802, -66064, -131605, -131865, -197662, -197667, -197928, -263470, -263731, -329273, -329535, -329541,
			-395339, -395602, -461145, -461409, -526953, -527217, -527226, -593034, -593302, -658852, -659125, -724941,
			-725239, -726006, -726773, -727541, -662772, -663539, -664563, -665330, -666098, -667121, -668145, -603376,
			-604400, -605935, -606958, -607982, -609005, -544749, -545772, -547052, -548332, -549611, -550891, -552426,
			-488426, -489962, -491497, -493289, -495336, -497384, -499688, -438503, -441831, -446438, -454630, -586196,
			-717511, -848572, -979636, -1110956, -1242021, -1373087, -1504409, -1635476, -1766542, -1897866, -2028933,
			-2160001, -2291324, -2487926, -2684786, -2815855, -2946923, -3143784, -3274852, -3406177, -3602782,
			-3733851, -3930711, -4127316, -4258386, -4455247, -4651852, -4783177, -4979782, -5176388, -5373249,
			-5700925, -5897787, -6094392, -6290998, -6553396, -6750003, -6881079, -7077690, -7274302},
			{-12595, -14135, -15421, -16962, -84297, -20049, -21334, -23131, -156258, -27241, -29812, -32125, -34953,
			-38035, -40607, -43179, -48319, -56287, -194303, -259837, -260089, -194555, -259835, -325368, -390645,
			-521718, -521972, -586993, -652273, -783601, -783599, -848878, -914156, -1371635, -773869, -768493, -764653,
			-827374, -693485, -756717, -755441, -688113, -686063, -618737, -551666, -550132, -548596, -481521, -480499,
			-545013, -478451, -346100, -410100, -474614, -473335, -341239, -406010, -339705, -273144, -206329, -205562,
			-270074, -203772, -137211, -135932, -200957, -200445, -68350, -67582, -1023, -66302, -132095, -263421,
			-395007, -526591, -658175, -790014, -987134, -1184511, -1316096, -1447936, -1579520, -1776383, -1973760,
			-2105599, -2237181, -2500094, -2697472, -2829310, -3026687, -3158528, -3290110, -3618559, -3816191,
			-3947775, -4145152, -4408064, -4605693, -4869119, -4934652}};
	/**
	 * Read from preferences in each onStart and used as the row index into gradientMaps.
	 */
	public int gradientMode;
	/**
	 * Chooses the luminance formula in toPaletteColor: 1 gives the Rec. 709 weights, 2 a plain
	 * mean, and any other value the Rec. 601 weights.
	 */
	public int luminanceType;
	public CameraDrawer drawer = null;
	public SeekBar powerBar = null;
	/**
	 * Subtracted from every pixel's luminance before the palette lookup, so a higher value moves
	 * the image toward the dark end of the palette. It is changed by user drags on the seek bar
	 * and restored in onResume.
	 */
	public int powerLevel = 0;
	
	/**
	 * Static scratch values overwritten by toPaletteColor for every pixel, so they only hold the
	 * figures of the most recently mapped pixel.
	 */
	public static double luminance = 0.0;
	public static int paletteIndex = 0;
	public static int lastRed = 0, lastGreen = 0, lastBlue = 0;
	
	// Settings
	public PreferenceStore settings = null;
	public RelativeLayout previewContainer = null;
	
	// Frame handling
	public ThermalFrameTask frameTask = null;
	/**
	 * Held by the worker for each whole frame and by onStop during teardown, so the camera,
	 * preview and drawer are not released in the middle of a conversion.
	 */
	public final Object lock = new Object(); // THE lock

	/**
	 * Method called from the worker thread to map a color to the
	 * palette color to be displayed
	 */
	public static int toPaletteColor( int color, int a_gradientMode, int a_luminanceType, int a_power )
	{
		// Splits the packed int into three 8-bit channels taken from bits 16 to 23, 8 to 15 and 0
		// to 7.
		final int r = lastRed =  (color >> 16) & 0xFF;
		final int g = lastGreen  =  (color >> 8) & 0xFF;
		final int b = lastBlue = (color) & 0xFF;
		luminance = 0.0;
		switch(a_luminanceType) {
			case 1:
					luminance = (0.2126*r + 0.7152*g + 0.0722*b);
					break;
			case 2:
					luminance = ((r + g + b) / 3.0f);
					break;
			default:
					luminance = (0.299*r + 0.587*g + 0.114*b);
		}
		// The clamp after the subtraction keeps the index formula below within 0 to the palette
		// length.
		luminance -= a_power;
		if (luminance > 255) luminance = 255;
		else if (luminance < 0) luminance = 0;
		// Example with a 100-entry palette: luminance 127.5 and power 20 give 107.5, so 100 -
		// (int)(107.5*100/255) = 100 - 42 = 58. Luminance 255 gives index 0, and 0 gives 100,
		// which the clamp lowers to 99.
		paletteIndex = gradientMaps[a_gradientMode].length - (int)( luminance * gradientMaps[a_gradientMode].length / 255 );
		if (paletteIndex < 0) paletteIndex = 0;
		else if (paletteIndex > (gradientMaps[a_gradientMode].length - 1) ) paletteIndex = (gradientMaps[a_gradientMode].length - 1);
		return gradientMaps[a_gradientMode][paletteIndex];
	}
	
	/*
	 * Convert a YUV byte array into a palette-mapped ARGB array, prepare to create an
	 * Bitmap
	 */
	public static int[] yuvToRgb(byte[] yuv, int[] argb, int width, int height, int gradientMode, int a_luminanceType, int a_power) 
	{
		// Expects size luma bytes followed by one interleaved pair of chroma bytes per 2x2 block,
		// reading the first byte as u and the second as v. The walk assumes even width and height,
		// so that each block lies on two whole rows.
		final int size = width * height;
		int u, v, y1, y2, y3, y4;

		// i percorre os Y and the final pixels
		// k percorre os pixles U e V
		for (int i = 0, k = 0; i < size; i += 2, k += 2) 
		{
			// Each step handles one 2x2 block: two pixels on the current row and the two beneath
			// them at offset width, all sharing one chroma pair.
			y1 = yuv[i] & 0xff;
			y2 = yuv[i + 1] & 0xff;
			y3 = yuv[width + i] & 0xff;
			y4 = yuv[width + i + 1] & 0xff;

			u = yuv[size + k] & 0xff;
			v = yuv[size + k + 1] & 0xff;
			// Centres chroma on zero, so a stored 128 means no color.
			u = u - 128;
			v = v - 128;

			// Results are written in place into the caller's argb array, which is also the array
			// returned.
			argb[i] = toPaletteColor(yuvToArgb(y1, u, v), gradientMode, a_luminanceType, a_power);
			argb[i + 1] = toPaletteColor(yuvToArgb(y2, u, v), gradientMode, a_luminanceType, a_power);
			argb[width + i] = toPaletteColor(yuvToArgb(y3, u, v), gradientMode, a_luminanceType, a_power);
			argb[width + i + 1] = toPaletteColor(yuvToArgb(y4, u, v), gradientMode, a_luminanceType, a_power);

			// At the end of a row pair, adding width skips the second row, which was already
			// filled. Example with width 4: at i = 2, (2+2) % 4 is 0, so i becomes 6 and the loop
			// step makes it 8, the start of row 2.
			if (i != 0 && (i + 2) % width == 0)
				i += width;
	    }		
		return argb;
	}

	/**
	 * Converts one luma value and a zero-centred chroma pair with fixed coefficients, then packs
	 * the result with full alpha, blue in bits 16 to 23 and red in the low byte. Example: y 100, u
	 * 0, v 50 gives r 100 + 70 = 170, g 100 - 35 = 65 and b 100.
	 */
	public static int yuvToArgb(int y, int u, int v) {
		int r, g, b;
		 
		r = y + (int)(1.402f*v);
		g = y - (int)(0.344f*u + 0.714f*v);
		b = y + (int)(1.772f*u);
		// Strong chroma can push a channel past the byte range; for example, y 250 with v 50 gives
		// r 320, which is clamped to 255.
		r = r>255? 255 : r<0 ? 0 : r;
		g = g>255? 255 : g<0 ? 0 : g;
		b = b>255? 255 : b<0 ? 0 : b;
		return 0xff000000 | (b<<16) | (g<<8) | r;
	}

	
	/**
	 * AsyncTask responsible for converting each preview-frame into a
	 * palette-mapped ARGB array, writing it into a bitmap that is handed
	 * to the drawing during its onProgressUpdate by the UI-Thread
	 */
	public class ThermalFrameTask extends AsyncTask
	{
		/**
		 * Reused for every frame; its width and height are swapped from the preview's when
		 * rotation is 90 or 270.
		 */
		public Bitmap frameBitmap = null;
		/**
		 * The latest frame not yet converted. A newer frame overwrites it, so of the frames
		 * arriving while the worker is busy only the last is converted.
		 */
		public byte[] pendingFrame = null;
		public int[] pixels, rotatedPixels;
		public boolean running = true;
		public int frameHeight;
		public int frameWidth;
		public int rotation;
		/**
		 * Set by doInBackground and used as the monitor that setPendingFrame notifies. While it is
		 * null, setPendingFrame only stores the frame, and the loop finds it at its first check.
		 */
		public Thread workerThread;
		
		/**
		 * Instantiate
		 * @param tempFrameWidth - the width of the frame
		 * @param tempFrameHeight - the height of the frame
		 */
		public ThermalFrameTask( int tempFrameWidth, int tempFrameHeight ) 
		{
			// Sizes both pixel buffers to one frame and works out, from camera 0's mounting and
			// the current display rotation, how far each frame must be turned.
			frameWidth = tempFrameWidth;
			frameHeight = tempFrameHeight;
			pixels = new int[frameWidth*frameHeight];
			rotatedPixels = new int[frameWidth*frameHeight];
	        Camera.CameraInfo info = new Camera.CameraInfo();
	        Camera.getCameraInfo(0, info);
	        int displayRotation = 0;
	        switch(getWindowManager().getDefaultDisplay().getRotation()) {
	            case Surface.ROTATION_0:
	            	displayRotation = 0;
	            	break;
	            case Surface.ROTATION_90:
	            	displayRotation = 90;
	            	break;
	            case Surface.ROTATION_180:
	            	displayRotation = 180;
	            	break;
	            case Surface.ROTATION_270: 
	            	displayRotation = 270;
	            	break;
	        } 
	        int degrees;
	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	            // Front cameras are mirrored, so the sum is turned the other way: orientation 270
	            // with display 0 gives 270, then 360 - 270 = 90.
	            degrees = (info.orientation + displayRotation) % 360;
	            degrees = (360 - degrees) % 360;
	        } else {
	            // Example: a back camera with orientation 90 on a display rotated 90 gives (90 -
	            // 90 + 360) % 360 = 0, so no turn is needed.
	            degrees = (info.orientation - displayRotation + 360) % 360;
	        }
	        rotation  = degrees;
	        // Camera orientation is a multiple of 90, so rotation is 0, 90, 180 or 270 here, and
	        // one of these cases creates the bitmap.
	        switch( rotation )
	        {
		        case 90 :
		        case 270 :
		        	frameBitmap = Bitmap.createBitmap(frameHeight, frameWidth, Bitmap.Config.ARGB_8888);
		        	break;
		        case 0 :
		        case 180 :
		        	frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		        	break;
	        }
		}
		
		public void setPendingFrame( byte[] frame )
		{
			// Called from the camera callback and from onStop with null. The notify wakes a worker
			// blocked in wait, so it rechecks both pendingFrame and running.
			pendingFrame = frame;
			if( workerThread != null ) {
				synchronized (workerThread) {
					try {
						workerThread.notify();
					} catch (Exception e) {
					}
				}
			}
		}
		
		@Override
		@SuppressLint("WrongThread")
		public Object doInBackground( Object ... progress )
		{
			// Records its own thread so that setPendingFrame has a monitor to notify.
			workerThread = Thread.currentThread();
			workerThread.setPriority(Thread.MAX_PRIORITY);
			while( running ) {
				if( pendingFrame == null ) {
					synchronized (workerThread) {
						try {
							// Checked again under the monitor, so a wake from onStop or a new frame
							// between the first check and the wait is not missed.
							if( running && pendingFrame == null ) workerThread.wait();
						} catch (InterruptedException e) {
						}
					}
				} else {
					synchronized (lock) {
						// Check that the camera-preview is ready
						if( previewView != null && frameBitmap != null ) {
							// The frame is taken before conversion, so one set meanwhile stays pending.
							byte[] frame = pendingFrame;
							pendingFrame = null;
							// Conversion writes into pixels, which is reused for every frame.
							yuvToRgb(frame, pixels, frameWidth, frameHeight, gradientMode, luminanceType, powerLevel );
							// Hands the preview's buffer back to the camera's queue once this
							// frame's bytes have been converted.
							if( previewView.camera != null && previewView.previewBuffer != null )
								previewView.camera.addCallbackBuffer(previewView.previewBuffer);
							if( rotation != 0 )
							{
								switch(rotation)
								{
									case 180:
										for( int y = 0; y < frameHeight; y++ )
										{
											for( int x = 0; x < frameWidth; x++ )
											{
												rotatedPixels[ (frameHeight-y-1) + (frameHeight*x) ] = pixels[ (frameWidth-x-1)*frameHeight + y ];
											}
										}
										frameBitmap.setPixels(rotatedPixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
										break;
									// Source pixel (x, y) goes to row frameWidth-1-x, column y.
									// With a 4x3 frame, pixel (0, 0) lands at index 9, the start
									// of the last row.
									case 270:
										for( int y = 0; y < frameHeight; y++ )
										{
											for( int x = 0; x < frameWidth; x++ )
											{
												rotatedPixels[ (frameWidth-x-1)*frameHeight + y ] = pixels[ (frameWidth*y) + x ];
											}
										}
										frameBitmap.setPixels(rotatedPixels, 0, frameHeight, 0, 0, frameHeight, frameWidth);
										break;
									// Source pixel (x, y) goes to row x, column frameHeight-1-y of
									// an image frameHeight wide, a quarter turn clockwise. With a
									// 4x3 frame, pixel (0, 0) lands at index 2, the top-right
									// corner.
									case 90: 
										for( int y = 0; y < frameHeight; y++ )
										{
											for( int x = 0; x < frameWidth; x++ )
											{
												rotatedPixels[ (frameHeight-y-1) + (frameHeight*x) ] = pixels[ (frameWidth*y) + x ];
											}
										}
										frameBitmap.setPixels(rotatedPixels, 0, frameHeight, 0, 0, frameHeight, frameWidth);
										break;
								}
								// Checked only after the bitmap holds the finished frame, and
								// cleared before saving so that one button press saves one frame.
								if (savePending)
								{
									savePending = false;
									// Runs on the worker while lock is held, so the next frame
									// waits until the JPEG is written.
									saveBitmap(frameBitmap);
								}
							}
							else
							{
								frameBitmap.setPixels(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
								if (savePending)
								{
									savePending = false;
									saveBitmap (frameBitmap);
								}
							}
							// Causes onProgressUpdate to run on the UI thread with the bitmap just
							// filled.
							publishProgress();
						}
					}
				}
			}
			// Reached once onStop has cleared running; the buffers are dropped so they can be
			// collected.
			frameBitmap = null;
			rotatedPixels = null;
			pixels = null;
			pendingFrame = null;
			System.gc();
			return null;
		}

		public final void saveBitmap(Bitmap bitmap)
		{
	        // The name has millisecond resolution, so two saves within the same second keep apart.
	        String name = "thermalcamera_" + new SimpleDateFormat( "yyyyMMdd_HHmmss_SSS" ).format( new Date() ) + ".jpg";
	        // Starts as the error message, so storage that is not mounted also reports failure.
	        int messageId = R.string.save_photo_error;
	        boolean success = false;
	        String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	File photoDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "Thermal Camera Filter" );
		    	// If the folder cannot be made, opening the stream below throws and the error
		    	// message is shown.
		    	photoDir.mkdirs();
		    	File photoFile = new File( photoDir, name );		
		        try {
		            FileOutputStream out = new FileOutputStream(photoFile);
		            // Encodes as JPEG at quality 90.
		            bitmap.compress( Bitmap.CompressFormat.JPEG, 90, out);
		            out.close();
		            success = true;
		        } catch (Exception e) {
		            success = false;
		        }
		        if( success )
		        	MediaScannerConnection.scanFile(CameraActivity.this, new String[] { photoFile.getPath() }, null, null);
		        messageId = (success ? R.string.photo_saved_in_phone_gallery : R.string.save_photo_error);
	        } 
	        final int finalMessageId = messageId;
			// The worker is not the UI thread, so the toast is posted to it.
			runOnUiThread( new Runnable() { public void run() { Toast.makeText( CameraActivity.this, finalMessageId, Toast.LENGTH_SHORT).show(); } } );
		}
		
		/**
		 * Update the drawing with the latest bitmap-frame
		 */
		@Override
		public void onProgressUpdate( Object[] values )
		{
			// frameBitmap is null once the worker has left its loop, and drawer is null after
			// onStop, so late updates are ignored.
			if( frameBitmap != null && drawer != null )
				drawer.setNewBitmap(frameBitmap);
		}
	}
	
	/**
	 * PreviewCallback implementation receiving a byte array frame callback
	 * from the camera when a preview-frame arrives. Creates an ThermalFrameTask
	 * if none exists already, which will be responsible for updating the
	 * drawing based on the updated camera frame.
	 */
	public class PreviewFrameCallback implements Camera.PreviewCallback 
	{

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onPreviewFrame(byte[] data, Camera camera) 
		{
			// Runs for each preview frame. Frames that arrive before the preview reports a width,
			// or before onStart has found the drawer, are ignored.
			if (data != null) {
				int width = previewView.getCameraPreviewWidth();
				int height = previewView.getCameraPreviewHeight();
				if (width != 0 && drawer != null) {
					// Only the first usable frame creates the task, and later ones just replace
					// the pending frame. onStop sets frameTask to null, so a new task is created
					// after a restart.
					if (frameTask == null) {
						frameTask = new ThermalFrameTask(width, height);
						frameTask.setPendingFrame(data);
						// The thread pool keeps the endless worker loop from blocking AsyncTasks
						// queued on the default serial executor.
						frameTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
					} else {
						frameTask.setPendingFrame(data);
					}
				}
			}
		}		
	}
	
	// Set by the photo button; the worker saves the next processed frame
	public boolean savePending = false;
	/**
	 * Released and nulled in onStop; while it is null, playShutterSound skips the sound.
	 */
	public MediaPlayer shutterPlayer;
	/**
	 * Plays the click only when the notification stream volume is not zero, but arms savePending
	 * either way, so a photo is still taken on a silent device.
	 */
	public final void playShutterSound()
	{
		if (shutterPlayer != null) 
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	        int iVol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	        if (iVol != 0)
	        {
				shutterPlayer.start();
			}
		}
		savePending = true;
	}
	
	@Override
	public void onBackPressed() {
		// Leaving with the back key always reports RESULT_OK to the caller.
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Used when no camera can be reached, so the activity closes right after the message.
	 */
	public void showToastAndFinish(String s)
	{
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
			finish();
	}
	
	/**
	 * On Android 6.0 and later the photo is armed only if storage write permission is already
	 * granted. Otherwise the permission is requested with code 1002, and this press takes no
	 * photo.
	 */
	public void onClick_Photo(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(CameraActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				playShutterSound();
			} 
			else
			{
			
				ActivityCompat.requestPermissions(CameraActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
			}
		} 
		else
		{
			playShutterSound();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		// Load preferences
		if (PreferenceStore.instance == null) PreferenceStore.instance = new PreferenceStore(this);
		// All users share the one PreferenceStore instance, which is created on first use.
		settings = PreferenceStore.instance;
		// Keeps the screen on while the activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setNavigationBarColor(Color.BLACK);
		}

		// Probes only camera 0; if its info cannot be read, the activity closes before any
		// controls are wired.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			// camera exists
			int defaultCameraId = 0;
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				try {
					Camera.getCameraInfo(defaultCameraId, cameraInfo);
				} catch (RuntimeException ex) {
					showToastAndFinish("Unable to access camera. Please restart phone...");
					return;
				}

				powerBar = (SeekBar) findViewById(R.id.seekPower);
				powerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
					    // Only user drags change powerLevel, so the setProgress call in onResume
					    // does not pass through here.
					    if(fromUser){
					        powerLevel = progress; 
					    }
					}
				});
				// The flag is committed before the dialog is shown, so the first-time notice
				// appears only once for these preferences.
				if( !settings.preferences.getBoolean("ThermalCameraHD.dialogAtCameraStart", false) )
				{
					Editor ed = settings.preferences.edit();
					ed.putBoolean("ThermalCameraHD.dialogAtCameraStart", true);
					ed.commit();
					//Use the Builder class for convenient dialog construction
					AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
					builder.setMessage(R.string.camera_first_time_info)
					       .setPositiveButton(R.string.ok, null);
					builder.show();
				}
			 
		} else {
			showToastAndFinish("Camera not found.");
		}
	}
	
    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog 3, shown after a refused permission, lets the user ask again with the same
        // request code 1002; any other id gives no dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case 3:
        	builder.setTitle(R.string.permission_title);
        	builder.setIcon(android.R.drawable.ic_dialog_alert);
        	builder.setMessage(R.string.permission_msg_write);
			builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(CameraActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
				}
			});
			builder.setNegativeButton(R.string.permission_cancel, null);
			return builder.create();
        default:
            return null;
        }
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Persists the power level so that onResume can restore it.
		int currentValue = this.powerLevel;
		Editor ed = settings.preferences.edit();
		ed.putInt("ThermalCameraHD.powerBar", currentValue );
		ed.commit();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	    // On a grant the user is only told to take the picture, so another press of the photo
	    // button is needed. On refusal or cancel, dialog 3 explains and offers to ask again.
	    case 1002: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	Toast.makeText(CameraActivity.this, R.string.take_picture, Toast.LENGTH_SHORT).show();
	            // permission granted!
	        } else {
	        	showDialog( 3 );
	        }
	        return;
	    }
	    default:
	        break;
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final int defaultPower = 20;
		// Defaults to 20 on first run. The value is assigned to powerLevel directly rather than
		// through the seek bar listener.
		int currentValue = settings.preferences.getInt("ThermalCameraHD.powerBar", defaultPower);
		powerLevel = currentValue;
		powerBar.setProgress(powerLevel);
	}

	@Override
	public void onStart() {
		super.onStart();
		new Thread(new ClickSoundLoader(this)).start();
		// Read on every start, so palette or formula changes in preferences take effect the next
		// time the activity becomes visible.
		this.gradientMode = settings.preferences.getInt("ThermalCamera.gradientMap", 0);
		this.luminanceType = settings.preferences.getInt("ThermalCamera.LuminanceType", 0);
		// onStop nulls camera, so every start after a stop opens it again.
		if (camera == null)
		{
			try {
				camera = Camera.open();
			} catch (Exception e) {
			}
			if (camera == null) {
				this.showToastAndFinish(getString(R.string.cam_not_found));
			} else {
				drawer = (CameraDrawer) findViewById(R.id.cameraDrawer);
				previewContainer = (RelativeLayout) findViewById(R.id.camera_preview);
				// Frames reach the worker through PreviewFrameCallback. The preview view is added
				// at 1x1 pixels at index 0, behind the other children, while the drawer shows the
				// processed image.
				camera.setPreviewCallback(new PreviewFrameCallback());
				previewView = new CameraPreview(this, camera);
				previewContainer.addView( previewView, 0, new RelativeLayout.LayoutParams(1, 1) );
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The player is released here and later recreated outside this class, if at all; until
		// then the shutter sound is skipped.
		if (shutterPlayer != null) shutterPlayer.release();
		shutterPlayer = null;
		// Taking lock waits for any frame the worker is converting, so the camera is not released
		// mid-frame.
		synchronized (lock) {
			if( frameTask != null ) {
				frameTask.running = false;
				// Wakes the worker if it waits for a frame, so that it sees running cleared.
				frameTask.setPendingFrame(null);
				// Nulling frameTask lets the first preview frame after a restart create a fresh
				// task.
				frameTask = null;
			}
			if( camera != null ) {
				// The callback is removed before release, so no further frame reaches the old
				// task.
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			if( previewView != null && previewContainer != null) {
				previewContainer.removeView(previewView);
				previewView = null;
			}
			if( drawer != null ) {
				// Clearing the drawer's frame drops its hold on the worker's bitmap.
				drawer.frame = null;
				drawer = null;
			}
			System.gc();
		}
	}

}
