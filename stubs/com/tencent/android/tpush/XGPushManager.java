/*
 * Stand-in for the push service's client (its SDK is not served here and its service can't be
 * reached): registration gives the callback a token made once for this install and kept.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

	public static void registerPush(Context context, XGIOperateCallback callback) {
		SharedPreferences preferences = context.getSharedPreferences("xgpush", Context.MODE_PRIVATE);
		String token = preferences.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("token", token).apply();
		}
		// Synchronous here; the real client answers asynchronously.
		callback.onSuccess(token, 0);
	}
}
