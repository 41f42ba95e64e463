/*
 * Stand-in for the Live SDK's request (com.microsoft.live), which is not served: its JSON answer,
 * and cancel() for a transfer still running.
 */
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {

	volatile JSONObject result;
	volatile boolean cancelled;

	LiveOperation(JSONObject result) {
		this.result = result;
	}

	public JSONObject getResult() {
		return result;
	}

	public String getRawResult() {
		return result.toString();
	}

	public void cancel() {
		cancelled = true;
	}
}
