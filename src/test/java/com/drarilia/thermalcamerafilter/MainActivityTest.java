/*
 * Drives the start screen through Robolectric and checks what it leaves behind. It covers the
 * first-start About dialog and the spinner choices that a later start and the camera activity read
 * back from shared preferences. It also covers the start button's permission flow, the store
 * links, and the rate prompt or ad flow that follows a return from the camera. setUp drops the
 * static PreferenceStore instance, and laterStart marks the first start done. HouseAds replaces
 * the house-ad manager so a test can set its state and count its requests, shows and reports; idle
 * drains the main looper before assertions.
 */
package com.drarilia.thermalcamerafilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.helpers.ads.interstitial.AdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.camera.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The house-ad manager, recording what the activity asks of it. */
    static class HouseAds extends AdManager {
        /**
         * The overrides only count and record and never touch state or pendingRequest, so those
         * change only where a test or the activity sets them.
         */
        int requests;
        boolean shown;
        /**
         * Holds the last report with its fields joined by spaces, so a test can compare it whole.
         */
        String report;

        /** Takes the place of the activity's own manager. */
        HouseAds(MainActivity activity) {
            super(activity, "MainInterstitial");
            // Wiring both ends by hand makes the activity's callbacks reach this object and makes
            // this object report to the activity.
            listener = activity;
            activity.interstitialManager = this;
        }

        @Override public void requestAd() { requests++; }
        @Override public void show() { shown = true; }
        @Override public String buildReportRequest(String event, String app, String ad, String placement, int version) {
            return report = event + " " + app + " " + ad + " " + placement + " " + version;
        }
    }

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        PreferenceStore.instance = null;
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; the tests read the app's stored keys from this file.
        prefs = app.getSharedPreferences("ThermalCamera.sharedName", 0);
    }

    /** A start after the first one, so that the About dialog does not show. */
    ActivityController<MainActivity> laterStart() {
        // Uses commit, not apply, so the flag is written before setup() creates and resumes the
        // activity.
        prefs.edit().putBoolean("ThermalCameraHD.firstTime", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle() {
        // Posted tasks wait until the looper is idled, so click follow-ups and selection listeners
        // run only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    boolean loadingShown(MainActivity activity) {
        return activity.findViewById(R.id.loading_view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aboutDialogShowsOnTheFirstStartOnly() {
        // No firstTime flag is stored yet, so the About dialog shows; the second start passes only
        // if this one stored the flag.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        assertEquals(app.getString(R.string.info), shadowOf(about).getMessage().toString());
        assertEquals(app.getString(R.string.ok), about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(later).getLastShownDialogId());
    }

    /** Picks a position in the spinner; a later start selects it again and the camera reads it. */
    CameraActivity pickThenStartTheCamera(int spinnerId, int position) {
        ((Spinner) laterStart().get().findViewById(spinnerId)).setSelection(position);
        // Lets the selection listener run and store the position before the next start.
        idle();
        assertEquals(position, ((Spinner) laterStart().get().findViewById(spinnerId)).getSelectedItemPosition());
        // Registers a back camera with its sensor at 90 degrees before CameraActivity is built.
        Device.giveCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    @Test
    public void paletteIsStoredSelectedAgainAndReadByTheCamera() {
        Spinner spinner = laterStart().get().findViewById(R.id.spinner_gradient);
        assertEquals(3, spinner.getAdapter().getCount());
        // Rows here are images, so row 1 is checked by the drawable resource it was made from.
        ImageView image = spinner.getAdapter().getView(1, null, spinner).findViewById(R.id.spinner_image);
        assertEquals(R.drawable.graident2, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Position 2 reaches the camera as gradientMode 2 and is stored as 2, so the index is the
        // stored value.
        assertEquals(2, pickThenStartTheCamera(R.id.spinner_gradient, 2).gradientMode);
        assertEquals(2, prefs.getInt("ThermalCamera.gradientMap", 0));
    }

    @Test
    public void luminanceFormulaIsStoredSelectedAgainAndReadByTheCamera() {
        Spinner spinner = laterStart().get().findViewById(R.id.spinner_night_filter);
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals(app.getResources().getStringArray(R.array.luma_algorithms)[1],
                ((TextView) spinner.getAdapter().getView(1, null, spinner)).getText().toString());

        assertEquals(1, pickThenStartTheCamera(R.id.spinner_night_filter, 1).luminanceType);
        assertEquals(1, prefs.getInt("ThermalCamera.LuminanceType", 0));
    }

    @Test
    public void startOpensTheCameraWithThePermission() {
        // With CAMERA already granted, the button skips the request and starts the camera for a
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = laterStart().get();
        Device.button(activity, R.string.start).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(54678, started.requestCode);
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void startAsksForThePermissionAndHandlesTheAnswer() {
        MainActivity activity = laterStart().get();
        // No permission is granted here, so the button asks for it instead.
        Device.button(activity, R.string.start).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10001, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // A granted answer starts the camera activity.
        activity.onRequestPermissionsResult(10001, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A denial and an empty result, which Android gives when the request is cancelled, both
        // count as refusals.
        for (int[] refusal : new int[][] { { PackageManager.PERMISSION_DENIED }, {} }) {
            activity.onRequestPermissionsResult(10001, request.requestedPermissions, refusal);
            // Each refusal shows managed dialog 3 with the permission message.
            assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.permission_msg), shadowOf(dialog).getMessage().toString());
            // Removing dialog 3 makes the next refusal build it afresh, so getLatestAlertDialog
            // returns a new one; the old reference is still the one clicked.
            activity.removeDialog(3);
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            // The positive button leads back to a permission request with code 10001.
            assertEquals(10001, shadowOf(activity).getLastRequestedPermission().requestCode);
        }
    }

    /**
     * Registers a Play Store activity for ACTION_VIEW of this uri, so the app's store intent
     * resolves to it.
     */
    static void installStore(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void moreAppsOpensTheStoreWhenThereIsOne() {
        installStore("market://search?q=pub:Sample Apps Studio");
        MainActivity activity = laterStart().get();
        Device.button(activity, R.string.more_apps).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", started.getComponent().getPackageName());
        assertEquals("market://search?q=pub:Sample Apps Studio", started.getDataString());
    }

    @Test
    public void moreAppsFallsBackToTheBrowserAndSurvivesHavingNone() {
        MainActivity activity = laterStart().get();
        Device.button(activity, R.string.more_apps).performClick();
        // When no store resolves the market link, the developer page opens as an https link
        // instead.
        assertEquals("https://play.google.com/store/apps/developer?id=Sample Apps Studio",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // From here on startActivity throws when nothing resolves the intent, so the test passes
        // only if the click survives that and starts nothing.
        shadowOf(app).checkActivities(true);
        Device.button(activity, R.string.more_apps).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Returns from the camera as Android does: pause, the result, then resume. */
    static void backFromCamera(ActivityController<MainActivity> controller) {
        controller.pause();
        controller.get().onActivityResult(54678, Activity.RESULT_OK, null);
        controller.resume();
    }

    @Test
    public void rateDialogAfterTheCameraStoresTheRatingAndOpensTheStorePage() {
        ActivityController<MainActivity> controller = laterStart();
        MainActivity activity = controller.get();
        long before = System.currentTimeMillis();
        backFromCamera(controller);

        // Managed dialog 1 is the rate prompt, and while it shows, the ad flow's overlay stays
        // hidden.
        assertEquals(1, (int) shadowOf(activity).getLastShownDialogId());
        assertTrue(prefs.getLong("ThermalCameraHD.rateTime", -1) >= before);
        assertFalse(loadingShown(activity));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_rate_title), shadowOf(rate).getTitle().toString());
        // Accepting marks the app rated and opens its store page as an http link.
        click(rate, AlertDialog.BUTTON_POSITIVE);

        assertTrue(prefs.getBoolean("ThermalCamera.wasRated", false));
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancellingTheRateDialogRunsTheAdFlowOnlyAfterTheCooldown() {
        ActivityController<MainActivity> controller = laterStart();
        backFromCamera(controller);
        // With no earlier ad time stored, cancelling starts the ad flow at once.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(loadingShown(controller.get()));

        // A rateTime of 0 makes the prompt due again, while a lastAdTime of now keeps the ad
        // inside its cooldown, so this cancel leaves the overlay hidden.
        prefs.edit().putLong("ThermalCameraHD.rateTime", 0).putLong("ThermalCameraHD.lastAdTime", System.currentTimeMillis()).commit();
        controller = laterStart();
        backFromCamera(controller);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(loadingShown(controller.get()));
    }

    /** Whether the rate dialog, and else the ad flow, follows a return from the camera. */
    String afterCamera(boolean rated, long sinceRatePrompt, long sinceAd) {
        long now = System.currentTimeMillis();
        // Times are stored relative to now: a sinceAd of 61_000 puts the last ad 61 seconds back.
        prefs.edit().putBoolean("ThermalCamera.wasRated", rated).putLong("ThermalCameraHD.rateTime", now - sinceRatePrompt)
                .putLong("ThermalCameraHD.lastAdTime", now - sinceAd).commit();
        ActivityController<MainActivity> controller = laterStart();
        backFromCamera(controller);
        return shadowOf(controller.get()).getLastShownDialogId() != null ? "rate" : loadingShown(controller.get()) ? "ad" : "none";
    }

    @Test
    public void withoutThePromptTheNextResumeRunsTheAdFlowAfterTheCooldown() {
        // For an unrated app, 3,600,001 ms since the prompt shows it and 3,599,000 ms does not, so
        // the prompt interval lies between them, about an hour.
        assertEquals("rate", afterCamera(false, 3_600_001L, 61_000L));
        assertEquals("ad", afterCamera(false, 3_599_000L, 61_000L));
        // Ads need more than their cooldown since the last one: 61 s starts the flow and 59 s does
        // not.
        assertEquals("ad", afterCamera(true, 0L, 61_000L));
        assertEquals("none", afterCamera(true, 0L, 59_000L));

        ActivityController<MainActivity> controller = laterStart();
        // A pause and resume with no camera result does not start the ad flow.
        controller.pause().resume();
        assertFalse(loadingShown(controller.get()));
    }

    @Test
    public void adFlowShowsLoadingUntilTheTimeoutShowsAReadyAd() throws Exception {
        ActivityController<MainActivity> controller = laterStart();
        MainActivity activity = controller.get();
        HouseAds houseAds = new HouseAds(activity);
        // READY gives the timeout an ad to show; the overridden show only records the call.
        houseAds.state = AdManager.STATE_READY;
        activity.showLoadingAndAd();
        assertTrue(loadingShown(activity));

        // The loading timeout runs in real time and ends within 4.1 s, so the test sleeps; idle
        // then runs the main-thread work it leads to.
        Thread.sleep(4100);
        idle();
        assertFalse(loadingShown(activity));
        assertTrue(houseAds.shown);

        activity.showLoadingAndAd();
        // Stopping during loading hides the overlay and sets loadingTimer to null.
        controller.pause().stop();
        assertFalse(loadingShown(activity));
        assertNull(activity.loadingTimer);
    }

    @Test
    public void ironSourceCallbacksFallBackRestartTheCooldownAndLoadTheNext() {
        MainActivity activity = laterStart().get();
        HouseAds houseAds = new HouseAds(activity);
        // The manager starts IDLE, so each IronSource failure falls back to one house-ad request.
        activity.onInterstitialAdLoadFailed(null);
        activity.onInterstitialAdShowFailed(null);
        assertEquals(2, houseAds.requests);
        // State 0 and LOADING both block that fallback, so the count stays at 2.
        for (int refused : new int[] { 0, AdManager.STATE_LOADING }) {
            houseAds.state = refused;
            activity.onInterstitialAdLoadFailed(null);
            activity.onInterstitialAdShowFailed(null);
            assertEquals(2, houseAds.requests);
        }

        assertTrue(activity.isAdCooldownOver());
        // Opening an IronSource ad restarts the ad cooldown.
        activity.onInterstitialAdOpened();
        assertFalse(activity.isAdCooldownOver());

        // The next load fails here, so the closed ad leads to a house-ad request.
        houseAds.state = AdManager.STATE_IDLE;
        activity.onInterstitialAdClosed();
        assertEquals(3, houseAds.requests);
    }

    static Intent houseAdResult(int result, String adPackage) {
        // Result 1 is reported as ADIMPRESSION and result 2 as ADIMPREANDCLICK; a null package is
        // reported as com.ad.client.na.
        return new Intent().putExtra("extra_backResult", result).putExtra("extra_adPackageName", adPackage);
    }

    @Test
    public void shownHouseAdIsCountedReportedAndFollowedByTheNext() {
        MainActivity activity = laterStart().get();
        HouseAds houseAds = new HouseAds(activity);
        activity.onActivityResult(48484, Activity.RESULT_OK, houseAdResult(1, null));

        // The report joins the event, app package, ad package, the placement given to HouseAds and
        // the number 2.
        assertEquals(1, houseAds.shownCount);
        assertEquals("ADIMPRESSION " + app.getPackageName() + " com.ad.client.na MainInterstitial 2", houseAds.report);
        // A shown house ad restarts the ad cooldown, as an opened IronSource ad does.
        assertFalse(activity.isAdCooldownOver());
        // The next house ad, then the fallback of the next IronSource load, which fails here.
        assertEquals(2, houseAds.requests);

        activity.onActivityResult(48484, Activity.RESULT_OK, houseAdResult(2, "com.ad.client"));
        assertEquals(2, houseAds.shownCount);
        assertEquals("ADIMPREANDCLICK " + app.getPackageName() + " com.ad.client MainInterstitial 2", houseAds.report);
    }

    @Test
    public void otherHouseAdResultsSetStateFourAndResumeRunsThePendingRequest() {
        ActivityController<MainActivity> controller = laterStart();
        MainActivity activity = controller.get();
        HouseAds houseAds = new HouseAds(activity);
        // A cancelled result leaves the state IDLE; an OK result with backResult 0, or with no
        // data, sets 4 (STATE_FAILED in AdManager) and counts no show.
        activity.onActivityResult(48484, Activity.RESULT_CANCELED, houseAdResult(0, null));
        assertEquals(AdManager.STATE_IDLE, houseAds.state);
        activity.onActivityResult(48484, Activity.RESULT_OK, houseAdResult(0, null));
        assertEquals(4, houseAds.state);
        houseAds.state = AdManager.STATE_IDLE;
        activity.onActivityResult(48484, Activity.RESULT_OK, null);
        assertEquals(4, houseAds.state);
        assertEquals(0, houseAds.shownCount);

        controller.pause();
        // Pausing clears resumed on the manager; resuming sets it again, clears the pending flag
        // and makes exactly one request.
        assertFalse(houseAds.resumed);
        houseAds.pendingRequest = true;
        controller.resume();
        assertTrue(houseAds.resumed);
        assertFalse(houseAds.pendingRequest);
        assertEquals(1, houseAds.requests);
    }
}
