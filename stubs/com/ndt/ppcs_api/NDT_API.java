/*
 * Stand-in for the P2P library and the WiPN servers reached through it (the library and the
 * P2P network are not served here). A query server answers at each of the two DIDs that
 * PPCSManager queries; two subscribe servers, at DIDs of their own, share one table of
 * subscriptions. Requests and replies travel encoded with WiPN_StringEncDec and the app's key.
 * A reply is waiting for the handle as soon as SendTo returns.
 */
package com.ndt.ppcs_api;

import hsl.p2pipcam.util.WiPN_StringEncDec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NDT_API {

	public static final int ERROR_NOT_INITIALIZED = -1;
	public static final int ERROR_NO_SUCH_SERVER = -6;
	public static final int ERROR_TIMEOUT = -3;

	private static final List<String> QUERY_SERVERS = Arrays.asList("PPCS-014143-SBKHR", "PPCS-014144-RVDKK");
	private static final List<String> SUBSCRIBE_SERVERS = Arrays.asList("WIPN-000001-SUBSA", "WIPN-000002-SUBSB");
	private static final byte[] KEY = "YOUR_WIPN_ENC_KEY".getBytes();
	/** How far, in seconds, a request's UTCT may stand from the servers' clock. */
	private static final long MAX_CLOCK_SKEW = 300;

	private static final WiPN_StringEncDec encDec = new WiPN_StringEncDec();
	private static final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
	private static final Map<Integer, byte[]> replies = new ConcurrentHashMap<Integer, byte[]>();
	private static int nextHandle = 0;
	private static boolean initialized = false;

	public static int NDT_PPCS_GetAPIVersion(int[] version) {
		version[0] = 0x01000000;
		return version[0];
	}

	public static int NDT_PPCS_Initialize(String initString, int port, String bindIP, String aesKey) {
		initialized = true;
		return 0;
	}

	public static int NDT_PPCS_NetworkDetect(st_NDT_NetInfo netInfo, int timeoutMs) {
		return initialized ? 0 : ERROR_NOT_INITIALIZED;
	}

	/** Sends a request to a server's DID; returns the handle its reply waits under. */
	public static synchronized int NDT_PPCS_SendTo(String did, byte[] data, int size, int mode) {
		if (!initialized) {
			return ERROR_NOT_INITIALIZED;
		}
		byte[] text = new byte[size + 1];
		int length = encDec.iPN_StringDnc(KEY, Arrays.copyOf(data, size), text, text.length);
		Map<String, String> request = new HashMap<String, String>();
		for (String pair : new String(text, 0, Math.max(length, 0)).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				request.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		long now = System.currentTimeMillis() / 1000;
		String reply;
		if (QUERY_SERVERS.contains(did)) {
			reply = String.format("Subs=%02d,%s&UTCT=0x%x&", SUBSCRIBE_SERVERS.size(),
					String.join(",", SUBSCRIBE_SERVERS), now);
		} else if (SUBSCRIBE_SERVERS.contains(did)) {
			reply = "RET=" + subscribe(request, now) + "&";
		} else {
			return ERROR_NO_SUCH_SERVER;
		}
		byte[] encoded = new byte[2 * reply.length() + 1];
		encDec.iPN_StringEnc(KEY, reply.getBytes(), encoded, encoded.length);
		replies.put(nextHandle, encoded);
		return nextHandle++;
	}

	private static String subscribe(Map<String, String> request, long now) {
		String utct = request.containsKey("UTCT") ? request.get("UTCT") : "0x0";
		if (Math.abs(Long.parseLong(utct.substring(2), 16) - now) > MAX_CLOCK_SKEW) {
			return "TimeError";
		}
		String subscription = request.get("DID") + "&" + request.get("INFO");
		if ("UnSubscribe".equals(request.get("ACT"))) {
			return subscriptions.remove(subscription) ? "OK" : "NoSubscription";
		}
		subscriptions.add(subscription);
		return "OK";
	}

	/** 0 with the reply in buf and its length in size[0], or ERROR_TIMEOUT when none waits. */
	public static int NDT_PPCS_RecvFrom(int handle, byte[] buf, int[] size, int timeoutMs) {
		byte[] reply = replies.remove(handle);
		if (reply == null) {
			return ERROR_TIMEOUT;
		}
		size[0] = Math.min(reply.length, size[0]);
		System.arraycopy(reply, 0, buf, 0, size[0]);
		return 0;
	}

	public static int NDT_PPCS_CloseHandle(int handle) {
		replies.remove(handle);
		return 0;
	}
}
