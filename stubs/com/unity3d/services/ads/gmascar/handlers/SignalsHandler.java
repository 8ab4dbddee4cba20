// Stand-in for the callback that the SDK hosting ads.gma hands in: it receives the collected
// signals as one JSON string, or the message of a failed collection.
package com.unity3d.services.ads.gmascar.handlers;

public interface SignalsHandler {
    void onSignalsCollected(String signals);
    void onSignalsCollectionFailed(String errorMessage);
}
