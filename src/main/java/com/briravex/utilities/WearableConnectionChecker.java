/*
 * Asks Google Play Services through a GoogleApiClient whether any wearable node is connected and
 * reports the answer asynchronously. check stores a caller parameter, then either connects the
 * client or, if it is already connected, goes straight to the node query. The inner listener
 * receives the connection events and the node list and passes one result, with that parameter, to
 * the callback. The client stays connected after a check until disconnect is called.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class WearableConnectionChecker {
    private final Context iContext;
    private final OnWearableConnectionCheckerListener iConnectionCallback;
    private final GoogleApiClientEventsListener iGoogleApiClientEventsListener;
    private final GoogleApiClient iClient;
    /**
     * Only the latest value given to check is reported, so a second check made before the first
     * answers replaces the parameter reported for the earlier request.
     */
    private Object iParam;
    
    public WearableConnectionChecker(Context context, OnWearableConnectionCheckerListener callback) {
        iContext = context;
        iConnectionCallback = callback;
        iGoogleApiClientEventsListener = new GoogleApiClientEventsListener();
        iClient = new GoogleApiClient.Builder(iContext).
            addApi(Wearable.API).
            addConnectionCallbacks(iGoogleApiClientEventsListener).
            addOnConnectionFailedListener(iGoogleApiClientEventsListener).
            build();
    }
        
    /**
     * Gives the inner listener the outer instance, since this inside the listener refers to the
     * listener itself.
     */
    private WearableConnectionChecker getChecker() { return this; }
            
    public boolean check() { return check(null); }
        
    public boolean check(Object param) {
        try {
            LogUtilities.show(this, "Trying to check is a wearable is connected");
            iParam = param;
            // Below Jelly Bean MR2 nothing is started and false is returned; true means only that
            // the asynchronous check began, not that a wearable is present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (iClient.isConnected() == true) {
                    // When the client is already connected, the handler is called directly with a
                    // null hint so the same node query runs.
                    iGoogleApiClientEventsListener.onConnected(null);
                } else {
                    LogUtilities.show(this, "Connecting to the Google Play Services API");
                    iClient.connect();
                }
                return true;
            }
        } catch (java.lang.Exception e) { LogUtilities.show(this, e); }
        return false;
    }
        
    public void disconnect() {
        try {
            // This also cancels a connection that is still in progress.
            if ((iClient.isConnected() == true) || (iClient.isConnecting() == true)) iClient.disconnect();
        } catch (java.lang.Exception e) { LogUtilities.show(this, e); }
    }
        
    public final GoogleApiClient getGoogleClientApi() { return iClient; }
    
    private class GoogleApiClientEventsListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<NodeApi.GetConnectedNodesResult> {
        @Override
        public void onConnected(Bundle connectionHint) {
            LogUtilities.show(this, "Connected with Google Play Services API");
            // The listener registers itself for the node query, so onResult follows.
            Wearable.NodeApi.getConnectedNodes(iClient).setResultCallback(this);
        }
        
        @Override
        public void onConnectionSuspended(int cause) { /* Not implemented */ }
        
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            LogUtilities.show(this, "Can't connect with Google Play Services API");
            // Reports not connected with a null node list when Play Services cannot be reached.
            if (iConnectionCallback != null) iConnectionCallback.onWearableConnectionChecked(getChecker(), false, null, iParam);
        }
        
        @Override
        public void onResult(NodeApi.GetConnectedNodesResult result) {
            LogUtilities.show(this, String.format("Number of wearables connected is %d", result.getNodes().size()));
            if (iConnectionCallback != null) {
                List<Node> nodes = result.getNodes();
                // Connected is true only when the list is non-null and holds at least one node.
                iConnectionCallback.onWearableConnectionChecked(getChecker(), ((nodes != null) && (nodes.isEmpty() == false)) ? true : false, nodes, iParam);
            }
        }
    }
    
    /**
     * The instance argument lets one listener serve several checkers.
     */
    public interface OnWearableConnectionCheckerListener { public void onWearableConnectionChecked(WearableConnectionChecker instance, boolean connected, List<Node> nodes,
        Object param); }
}
