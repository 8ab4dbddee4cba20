/*
 * Runs the app's start screen. Two spinners save a gradient index and a luminance-type index in
 * shared preferences, and the start button opens CameraActivity once the camera permission is
 * granted. When the camera closes, onActivityResult either shows a rate dialog, at most once an
 * hour until the user rates, or sets returnedFromCamera. In that second case onResume shows a
 * loading view and schedules a timeout that posts ShowInterstitialRunnable, but only when 60
 * seconds have passed since the last ad. IronSource load or show failures fall back to AdManager,
 * whose results under request code 48484 are counted and reported, and both ad paths write the
 * same last-ad time.
 */
package com.drarilia.thermalcamerafilter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.helpers.ads.interstitial.AdListener;
import com.helpers.ads.interstitial.AdManager;
import com.helpers.ads.interstitial.AdReportTask;

import app.camera.IconSpinnerAdapter;
import app.camera.PreferenceStore;
import app.camera.ShowInterstitialRunnable;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as AdManager's listener, set in onCreate, and as IronSource's interstitial listener, so
 * events from both ad sources reach this activity.
 */
public class MainActivity extends Activity implements AdListener, InterstitialListener {
	
	/**
	 * Built in onCreate with this activity as its listener; the cast of listener to MainActivity
	 * in onActivityResult relies on that pairing.
	 */
	public AdManager interstitialManager ;
	
	/**
	 * Position i in the gradient spinner is the value saved under ThermalCamera.gradientMap, so
	 * the order of this array decides what each saved index shows.
	 */
	public static final Integer[] gradientImages = new Integer[] { R.drawable.gradient1,
		R.drawable.graident2, R.drawable.gradient3};
	
	/**
	 * Set by onActivityResult when the camera returns without the rate dialog; onResume reads it
	 * and then clears it on every resume, so one camera return leads to at most one ad attempt.
	 */
	public boolean returnedFromCamera;
	
	/**
	 * Pending timeout for the loading view; showLoadingAndAd cancels any earlier one before
	 * scheduling, so at most one exists.
	 */
	public Timer loadingTimer;
	/**
	 * Guards each read and write of loadingTimer in showLoadingAndAd and onStop.
	 */
	public final Object timerLock = new Object() ;
	
	/**
	 * Points at the process-wide PreferenceStore, which the first onCreate creates and later
	 * instances reuse.
	 */
	public PreferenceStore prefs;
	
	/* Falls back to the own ad network when IronSource could not load or show an ad */
	public static void tryFallbackAd(MainActivity activity) {
		// Requests an AdManager ad only when its state is above zero and isBusy() is false; a null
		// manager makes this a no-op.
		AdManager manager = activity.interstitialManager;
		if (manager != null && manager.state > 0 && !manager.isBusy()) {
			activity.interstitialManager.requestAd();
		}
	}
	
	/**
	 * Example: with the last ad at 100000 ms and now at 145000, the gap is 45000, not above 60000,
	 * so this returns false. With no saved time the default 0 makes the gap the whole clock value,
	 * so the first check passes.
	 */
	public final boolean isAdCooldownOver() {
		// 60 Sec
		return System.currentTimeMillis() - prefs.preferences.getLong("ThermalCameraHD.lastAdTime", 0L) > (1000 * 60 * 1);
	}
	
	public class LoadingTimeoutTask extends TimerTask {
		/**
		 * Gives ShowInterstitialRunnable, which receives this task, a way back to the outer
		 * activity.
		 */
		public MainActivity getMainActivity() {
			return MainActivity.this;
		}

		@Override
		public void run() {
			// Runs on the Timer's background thread, so the work is posted to the UI thread, and
			// only while the activity is not finishing.
			if (!isFinishing()) {
				runOnUiThread(new ShowInterstitialRunnable(this));
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created only once per process, with the first activity as its context; later onCreate
		// calls reuse it.
		if ( PreferenceStore.instance == null )
			PreferenceStore.instance = new PreferenceStore( this ) ;
		prefs = PreferenceStore.instance ;
		
		setContentView(R.layout.activity_main);
		
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The navigation bar colour needs API 21, so older devices keep their default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        win.setNavigationBarColor(Color.BLACK);
	     }
		
		// Registered before init and before the first load, so callbacks from that load reach this
		// activity.
		IronSource.setInterstitialListener(this);
		IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);
		
		interstitialManager = new AdManager(this, "MainInterstitial");
		interstitialManager.listener = this;
		// Starts an IronSource load at once, so an ad may already be ready when showLoadingAndAd
		// runs and the shorter 1500 ms timeout applies.
		loadInterstitialIfNeeded();
		
		final Spinner spinner = (Spinner) findViewById(R.id.spinner_gradient);
		// Adapter showing the gradient images
		IconSpinnerAdapter adapter = new IconSpinnerAdapter(this,
				R.layout.spinner_view, gradientImages);
		
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		// Select the saved gradient
		spinner.setSelection(prefs.preferences.getInt("ThermalCamera.gradientMap", 0));
		
		// The default 0 selects the first gradient on first run. Each pick is committed
		// synchronously, and onItemSelected can also fire for the initial selection, which only
		// rewrites the same value.
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				SharedPreferences.Editor e = prefs.preferences.edit();
				e.putInt("ThermalCamera.gradientMap", pos);
				e.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		final Spinner spinnerNightMode = (Spinner) findViewById(R.id.spinner_night_filter);
		
		ArrayAdapter<CharSequence> adapterNF = ArrayAdapter.createFromResource(this, R.array.luma_algorithms, R.layout.spinner_item);
		adapterNF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerNightMode.setAdapter(adapterNF);
		// Saved positions index R.array.luma_algorithms, so reordering that array changes what a
		// stored value selects.
		spinnerNightMode.setSelection(prefs.preferences.getInt("ThermalCamera.LuminanceType", 0));
		
		spinnerNightMode.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				SharedPreferences.Editor e = prefs.preferences.edit();
				e.putInt("ThermalCamera.LuminanceType", pos);
				e.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
		switch(requestCode) {
		// 10001 matches the code sent in checkCameraPermission. An empty grantResult, as when the
		// request is interrupted, counts as denied and shows dialog 3, whose retry button calls
		// checkCameraPermission again.
		case 10001:	{
			// Check if permission granted or not
			if ( grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED ) {
				openCamera();
			}
			else {
				showDialog(3);
			}
			break;
		}
		}
		
	}

	/* Check Permission */
	public final void checkCameraPermission() {
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) {
			openCamera() ;
		}
		else {
			// The answer arrives later in onRequestPermissionsResult under code 10001.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA } , 10001);
		}
	}
	
	public final void loadInterstitialIfNeeded() {
		if (!IronSource.isInterstitialReady()) {
			IronSource.loadInterstitial();
		}
	}
	
	public void onClick_MoreApps(View v) {
		
		final String query = "Sample Apps Studio";
		// Among the activities that resolve the market URI, looks for the Play Store package and
		// pins the intent to it, so no chooser appears.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + query));
		List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
		
		for (ResolveInfo info: infos) {
			if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				ComponentName component = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setComponent(component);
				startActivity(intent);
				return ;
			}
		}
		
		// PlayStore not found: open up the browser.
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + query));
		// Reached only when no Play Store handler resolves; ActivityNotFoundException is
		// swallowed, so with no browser the tap does nothing.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try { startActivity(intent); } 
		catch (ActivityNotFoundException ignore) {}
	}
	
	public void onClick_Start(View v) {
		// API 23+ needs the runtime camera permission
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			checkCameraPermission();
		else
			openCamera() ;
	}
	
	public final void openCamera() {
		// 54678 is the code onActivityResult checks to run the rate-dialog or ad logic after the
		// camera closes.
		startActivityForResult(new Intent(this, CameraActivity.class), 54678);
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 54678) {
			// The default -1 makes the first check pass, since now minus -1 exceeds 3600000 ms.
			// After that, with a time saved at 0, a return at 1800000 shows no dialog and one at
			// 3700000 shows it, until the rate button sets wasRated.
			long rateTime = prefs.preferences.getLong("ThermalCameraHD.rateTime", -1L);
			
			if (!prefs.preferences.getBoolean("ThermalCamera.wasRated", false)
				&& System.currentTimeMillis() - rateTime > (1000 * 60 * 60 * 1)) {
				SharedPreferences.Editor e = prefs.preferences.edit();
				// The time is saved before showing, so dismissing the dialog in any way still
				// starts the one-hour wait.
				e.putLong("ThermalCameraHD.rateTime", System.currentTimeMillis());
				e.commit();
				showDialog(1);
			}
			else {
				// Android delivers this result before onResume, which then sees the flag. On the
				// rate-dialog path the flag stays false, so the ad comes only from that dialog's
				// cancel button.
				returnedFromCamera = true;
			}
		}
		else {
			if (interstitialManager != null) {
				if (requestCode == 48484) {
					if (resultCode == RESULT_OK) {
						if (data != null) {
							int result = data.getIntExtra("extra_backResult", -1);
							// 1 is reported as an impression and 2 as an impression with a click.
							// Any other value, or a missing data intent, sets state to 4, while a
							// result code other than RESULT_OK changes nothing.
							if (result != -1 && (result == 1 || result == 2)) {
								// Ad was shown: count it, request the next one and report it
								interstitialManager.setShownCount(interstitialManager.shownCount + 1);
								interstitialManager.requestAd();
								String adPackageName = data.getStringExtra("extra_adPackageName") ;
								// A missing package name is replaced by a fixed default before
								// reporting.
								if ( adPackageName == null ) adPackageName = "com.ad.client.na";
								AdReportTask reportTask = new AdReportTask(interstitialManager.context,interstitialManager);	
								reportTask.execute(new String[] { interstitialManager.buildReportRequest(result == 1 ? "ADIMPRESSION" : "ADIMPREANDCLICK", interstitialManager.context.getPackageName(), adPackageName,interstitialManager.placementId, 2) });
								if ( interstitialManager.listener != null ) {
									// Writes the same lastAdTime key as onInterstitialAdOpened, so
									// ads from either source share the 60-second cooldown, and
									// then reloads IronSource.
									MainActivity activity = (MainActivity) interstitialManager.listener;
									// Remember when the last ad was shown
									SharedPreferences.Editor e = activity.prefs.preferences.edit();
									e.putLong("ThermalCameraHD.lastAdTime", System.currentTimeMillis());
									e.commit();
						    		activity.loadInterstitialIfNeeded();
								}								
							}
							else 
								interstitialManager.state = 4 ;		
						}
						else 
							interstitialManager.state = 4 ;		
					}
				}
			}	
		}
	}
	
	@Override
	public Dialog onCreateDialog( int id )
	{
		// Called by showDialog the first time each id is shown; the activity reuses that dialog on
		// later showDialog calls with the same id.
		AlertDialog.Builder alert = new AlertDialog.Builder( this ) ;
		Dialog dlg = null ;

		switch( id )
		{
		case 1: // Rate Dialog
			LayoutInflater inflater= LayoutInflater.from(this);
			View view=inflater.inflate(R.layout.rate_layout,null);

			alert.setTitle( R.string.dialog_rate_title );
			alert.setIcon( R.mipmap.ic_launcher_round ) ;
			alert.setView(view);

			alert.setPositiveButton( R.string.dialog_rate_ok , new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int whichButton )
				{
					// wasRated is saved before leaving for the store, so the hourly prompt in
					// onActivityResult stops even if no store or browser opens.
					SharedPreferences.Editor e = prefs.preferences.edit();
					e.putBoolean("ThermalCamera.wasRated", true);
					e.commit();
					
					String packageName = getPackageName() ;

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
					List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
					for (ResolveInfo info: infos) {
						if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
							ComponentName component = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							intent.setComponent(component);
							startActivity(intent);
							return ;
						}
					}
					
					// PlayStore not found: open up the browser.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					try { startActivity(intent); } 
					catch (ActivityNotFoundException ignore) {}
				}
			});

			alert.setNegativeButton( R.string.dialog_rate_cancel , new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int whichButton )
				{
					// Declining to rate leads to the ad path instead, still subject to the
					// 60-second cooldown.
					if (isAdCooldownOver()) {
						showLoadingAndAd();
					}
				}
			});

			dlg = alert.create();
			break ;
		case 2: // About dialog
			alert.setTitle( R.string.app_name ) ;
			alert.setIcon( R.mipmap.ic_launcher_round ) ;
			alert.setMessage( R.string.info );
			alert.setPositiveButton( R.string.ok , null ) ;
			dlg = alert.create() ;
			break;
		// Shown after a denied permission; retrying goes through checkCameraPermission, which
		// opens the camera directly if the permission was granted meanwhile.
		case 3: // Permission dialog
			alert.setTitle( R.string.permission_title ) ;
			alert.setIcon( android.R.drawable.ic_dialog_alert ) ;
			alert.setMessage( R.string.permission_msg ) ;
			alert.setPositiveButton( R.string.permission_again, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int whichButton)
				{
					checkCameraPermission() ;
				}
			});
			alert.setNegativeButton( R.string.permission_cancel , null ) ;
			dlg = alert.create() ;
			break;
		}
		// Any id other than 1, 2 or 3 returns null.
		return dlg ;
	}

	@Override
	public void onResume() {
		super.onResume();
		IronSource.onResume(this);
		if(interstitialManager!=null){
			interstitialManager.resumed = true ;
			// pendingRequest is cleared before runPendingRequest, so a request left while paused
			// runs once per resume.
			if(interstitialManager.pendingRequest) {
				interstitialManager.pendingRequest=false;
				interstitialManager.runPendingRequest();
			}
		}
		boolean firstTime = prefs.preferences.getBoolean("ThermalCameraHD.firstTime", true);
		
		// The about dialog appears only on the first resume ever, and that resume shows no ad even
		// after a camera return.
		if (firstTime) {
			SharedPreferences.Editor e = prefs.preferences.edit();
			e.putBoolean("ThermalCameraHD.firstTime", false);
			e.commit();
			showDialog(2);
		}
		else if (returnedFromCamera && isAdCooldownOver()) {
			showLoadingAndAd();
		}
		
		// Cleared on every resume, so a later resume without a camera return shows nothing.
		returnedFromCamera = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		IronSource.onPause(this);
		if(interstitialManager!=null) {
			interstitialManager.resumed = false ;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Hides the loading view and cancels the timer, so no scheduled LoadingTimeoutTask fires
		// after the activity stops.
		findViewById(R.id.loading_view).setVisibility(View.GONE);
		synchronized(timerLock) {
			if (loadingTimer != null) {
				loadingTimer.cancel();
			}
			loadingTimer = null;
		}
	}
	
	public final void showLoadingAndAd() {
		findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
		
		synchronized(timerLock) {
			// Cancelling a Timer drops its scheduled task and ends its thread, so repeated calls
			// leave only the newest timeout.
			if (loadingTimer != null) {
				loadingTimer.cancel();
				loadingTimer = null;
			}
			
			loadingTimer = new Timer();
			// A ready ad gets 1500 ms; otherwise 4000 ms leaves time for the load started just
			// below.
			loadingTimer.schedule(new LoadingTimeoutTask(), IronSource.isInterstitialReady() ? 1500 : 4000);
		}
		
			if (!IronSource.isInterstitialReady()) {
				IronSource.loadInterstitial();
			}
	}

	@Override
	public void onInterstitialAdReady() {
	}

	@Override
	public void onInterstitialAdLoadFailed(IronSourceError error) {
		// On a load failure, switches to the UI thread before falling back to AdManager.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MainActivity.tryFallbackAd(MainActivity.this);
			}
		});
	}

	@Override
	public void onInterstitialAdOpened() {
		// Starts the 60-second cooldown that isAdCooldownOver checks.
		SharedPreferences.Editor e = prefs.preferences.edit();
		e.putLong("ThermalCameraHD.lastAdTime", System.currentTimeMillis());
		e.commit();
	}

	@Override
	public void onInterstitialAdClosed() {
		// Starts loading the next IronSource ad once one closes.
		loadInterstitialIfNeeded();
	}

	@Override
	public void onInterstitialAdShowSucceeded() {
	}

	@Override
	public void onInterstitialAdShowFailed(IronSourceError error) {
		// A show failure takes the same AdManager fallback as a load failure.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MainActivity.tryFallbackAd(MainActivity.this);
			}
		});
	}

	@Override
	public void onInterstitialAdClicked() {
	}

}
