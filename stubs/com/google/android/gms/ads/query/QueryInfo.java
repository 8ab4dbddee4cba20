// Stand-in for the Google Mobile Ads SDK's query info (bidding signals). No ad server is reached:
// the query is made here, one new one per generation, and generation fails without a context.
package com.google.android.gms.ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

import java.util.UUID;

public class QueryInfo {
    private final String query;

    QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public static void generate(Context context, AdFormat format, AdRequest request, QueryInfoGenerationCallback callback) {
        if (context == null) {
            callback.onFailure("Context is null");
        } else {
            // Succeeds at once with a made-up query; the SDK generates signals asynchronously.
            callback.onSuccess(new QueryInfo(format.name() + ":" + UUID.randomUUID()));
        }
    }
}
