package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;

/**
 * Stand-in for the wearable nodes API (Google Play services, not served here).
 */
public interface NodeApi {
	interface GetConnectedNodesResult {
		List<Node> getNodes();
	}

	PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);
}
