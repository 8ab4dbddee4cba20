/*
 * Drives GmaAdAdapter end to end under Robolectric: signal collection, loading into the cache and
 * showing. It checks what the caller's listeners hear and what the errors carry. A Recorder acts
 * as every listener and logs each callback in order as a short string, keeping the last signals
 * JSON and the last error. Load and show outcomes are asserted only after the main looper has been
 * idled.
 */
package ads.gma.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.services.ads.gmascar.handlers.SignalsHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.gma.base.AdError;
import ads.gma.base.AdErrorCategory;
import ads.gma.base.AdSettings;
import ads.gma.base.LoadListener;
import ads.gma.base.ShowListener;
import ads.gma.base.model.AdRequestInfo;

@RunWith(RobolectricTestRunner.class)
public class GmaAdAdapterTest {

    /** Hears every callback that the adapter's caller can hear. */
    static class Recorder implements SignalsHandler, LoadListener, ShowListener {
        final List<String> events = new ArrayList<>();
        String signals;
        AdError error;

        public void onSignalsCollected(String s) { events.add("signals"); signals = s; }
        public void onSignalsCollectionFailed(String message) { events.add("signals failed: " + message); }
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdFailedToLoad(AdError e) { events.add("load failed"); error = e; }
        public void onAdOpened() { events.add("opened"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdFailedToShow(AdError e) { events.add("show failed"); error = e; }
    }

    GmaAdAdapter adapter;
    Activity activity;
    Recorder recorder;

    @Before
    public void setUp() {
        adapter = new GmaAdAdapter(new AdSettings());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recorder = new Recorder();
    }

    /**
     * Uses a throwaway Recorder so collection events stay out of the test's recorder. The
     * one-placement call fills the cache entry that a load needs.
     */
    void collect(String placement) {
        adapter.signalCollector.collectSignals(activity, new String[] { placement }, new String[] { "interstitial" }, new Recorder());
    }

    /**
     * The placement and "query" become the first two error arguments, which assertError checks.
     */
    AdRequestInfo info(String placement, String markup) {
        return new AdRequestInfo(placement, "query", markup, "unit", null);
    }

    void idleMainThread() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signalsOfEveryPlacementReachTheHandlerAsOneJsonObject() throws Exception {
        adapter.signalCollector.collectSignals(activity, new String[] { "video", "banner" },
                new String[] { "interstitial", "BANNER" }, recorder);

        // This is asserted without idling, so both generations must answer before collectSignals
        // returns. A single "signals" event shows the handler heard only once for two placements.
        assertEquals(Arrays.asList("signals"), recorder.events);
        JSONObject signals = new JSONObject(recorder.signals);
        assertEquals(2, signals.length());
        assertEquals(adapter.cache.ads.get("video").queryInfo.getQuery(), signals.getString("video"));
        assertEquals(adapter.cache.ads.get("banner").queryInfo.getQuery(), signals.getString("banner"));
    }

    @Test
    public void failedGenerationHandsTheHandlerItsMessageOnce() {
        // A null context makes both generations fail, yet the handler still hears only once, with
        // the failure message.
        adapter.signalCollector.collectSignals(null, new String[] { "video", "banner" },
                new String[] { "interstitial", "banner" }, recorder);

        assertEquals(Arrays.asList("signals failed: Context is null"), recorder.events);
    }

    @Test
    public void loadKeepsTheAdOnTheCachedEntryOnTheMainThread() {
        collect("video");
        adapter.loadAd(activity, info("video", "markup"), recorder);
        // Nothing is heard before idling, because the load result arrives through the main looper.
        assertEquals(0, recorder.events.size());

        idleMainThread();

        assertEquals(Arrays.asList("loaded"), recorder.events);
        assertNotNull(adapter.cache.ads.get("video").ad);
    }

    @Test
    public void loadErrors() {
        // No collect call comes first, so there is no cached entry and the load fails with the
        // missing query info error.
        adapter.loadAd(activity, info("video", "markup"), recorder);
        idleMainThread();
        assertError(AdErrorCategory.INTERNAL_LOAD_ERROR, "Missing queryInfoMetadata for ad video");

        collect("video");
        recorder.events.clear();
        // Events are cleared after the first case so only the second load's outcome is compared.
        // An empty markup fails inside the SDK.
        adapter.loadAd(activity, info("video", ""), recorder);
        idleMainThread();
        assertEquals(Arrays.asList("load failed"), recorder.events);
        assertError(AdErrorCategory.INTERNAL_LOAD_ERROR, "No ad markup to load");
    }

    @Test
    public void showOpensAndClosesTheLoadedAd() {
        collect("video");
        // Load and show are both queued before one idle, and the show still finds the ad, so the
        // two must run in the order they were called.
        adapter.loadAd(activity, info("video", "markup"), new Recorder());
        adapter.showAd(activity, info("video", "markup"), recorder);
        idleMainThread();

        assertEquals(Arrays.asList("opened", "closed"), recorder.events);
    }

    @Test
    public void showErrors() {
        collect("video");
        // The placement was collected but never loaded, so the entry exists with a null ad and
        // gives the not-loaded error.
        adapter.showAd(activity, info("video", "markup"), recorder);
        idleMainThread();
        assertError(AdErrorCategory.INTERNAL_SHOW_ERROR, "Cannot show ad that is not loaded for placement video");

        adapter.loadAd(activity, info("video", "markup"), new Recorder());
        // The first show uses a throwaway recorder; the second show of the same ad is the one
        // checked, and it fails in the SDK.
        adapter.showAd(activity, info("video", "markup"), new Recorder());
        recorder.events.clear();
        adapter.showAd(activity, info("video", "markup"), recorder);
        idleMainThread();
        assertEquals(Arrays.asList("show failed"), recorder.events);
        assertError(AdErrorCategory.INTERNAL_SHOW_ERROR, "The ad has already been shown");
    }

    /**
     * Reads the recorder's last error, so it checks only the most recent failure. Its arguments
     * are the placement, the request's query value and the description.
     */
    void assertError(AdErrorCategory category, String description) {
        AdError error = recorder.error;
        assertEquals(category, error.getErrorCategory());
        assertEquals("GMA", error.getDomain());
        assertEquals(description, error.getDescription());
        assertArrayEquals(new Object[] { "video", "query", description }, error.getErrorArguments());
    }
}
