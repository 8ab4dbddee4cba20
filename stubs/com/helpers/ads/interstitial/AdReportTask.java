// Stand-in for the house-ad network client's report task. There is no house-ad server here: the
// report is logged instead of sent.
package com.helpers.ads.interstitial;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class AdReportTask extends AsyncTask<String, Void, Void> {
    public final Context context;
    public final AdManager manager;

    public AdReportTask(Context context, AdManager manager) {
        this.context = context;
        this.manager = manager;
    }

    @Override
    protected Void doInBackground(String... reports) {
        for (String report : reports) {
            Log.i("AdReportTask", report);
        }
        return null;
    }
}
