/*
 * Stand-in for the camera maker's native P2P SDK together with the camera behind it (a device:
 * not rebuilt here, only made plain and working). A camera's storage is the subfolder, named by
 * its DID, of the folder that the system property "devicesdk.storage" names: its files are
 * the camera's records, dated by their last-modified time and sized by their length. Like the
 * native SDK it answers on its own thread, through the callback that DeviceManager sets.
 */
package hsl.p2pipcam.manager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceSDK {

	private static final ExecutorService sdkThread = Executors.newSingleThreadExecutor();
	private static final Map<Long, String> dids = new ConcurrentHashMap<Long, String>();
	private static final Map<Long, String> aliases = new ConcurrentHashMap<Long, String>();
	private static final Map<Long, AtomicInteger> downloads = new ConcurrentHashMap<Long, AtomicInteger>();
	private static DeviceManager callback;

	public static void setCallback(DeviceManager deviceManager) {
		callback = deviceManager;
	}

	private static File storage(long userid) {
		return new File(System.getProperty("devicesdk.storage", ""), dids.get(userid));
	}

	/** Makes a camera for the DID and returns its handle. */
	public static synchronized long createDevice(String did, String user, String pwd) {
		long userid = dids.size() + 1;
		dids.put(userid, did);
		aliases.put(userid, did);
		return userid;
	}

	/** Opens the camera; its status (1 reachable, 0 not) comes back through deviceStatus. */
	public static void openDevice(final long userid) {
		sdkThread.execute(new Runnable() {
			public void run() {
				callback.deviceStatus(userid, storage(userid).isDirectory() ? 1 : 0);
			}
		});
	}

	/** Answers with one recordFileList for each record made between begin and end. */
	public static void getRecordFile(final long userid, final long begin, final long end) {
		sdkThread.execute(new Runnable() {
			public void run() {
				List<File> found = new ArrayList<File>();
				File[] files = storage(userid).listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					long time = files[i].lastModified();
					if (files[i].isFile() && time >= begin && time <= end) {
						found.add(files[i]);
					}
				}
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				for (File file : found) {
					callback.recordFileList(userid, found.size(), file.getName(),
							format.format(new Date(file.lastModified())), (int) file.length());
				}
			}
		});
	}

	/** Answers with the camera's alias as {"alias": …}. */
	public static void getDeviceParam(final long userid, int type) {
		sdkThread.execute(new Runnable() {
			public void run() {
				try {
					callback.aliasGetParamsResult(userid,
							new JSONObject().put("alias", aliases.get(userid)).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Keeps the alias from {"alias": …} and answers 1, or 0 for an empty or unreadable one. */
	public static void setDeviceParam(final long userid, final int type, final String json) {
		sdkThread.execute(new Runnable() {
			public void run() {
				String alias = "";
				try {
					alias = new JSONObject(json).getString("alias");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (alias.length() > 0) {
					aliases.put(userid, alias);
				}
				callback.setAliasParamsResult(userid, type, alias.length() > 0 ? 1 : 0);
			}
		});
	}

	/** Starts copying the record to localPath in chunks; -1 when the camera has no such record. */
	public static int downloadFile(final long userid, String name, final String localPath) {
		final File source = new File(storage(userid), name);
		if (!source.isFile()) {
			return -1;
		}
		final AtomicInteger pos = new AtomicInteger();
		downloads.put(userid, pos);
		new Thread() {
			public void run() {
				byte[] chunk = new byte[4096];
				try (InputStream in = new FileInputStream(source);
						OutputStream out = new FileOutputStream(localPath)) {
					int n;
					while (downloads.get(userid) == pos && (n = in.read(chunk)) > 0) {
						out.write(chunk, 0, n);
						pos.addAndGet(n);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		return 0;
	}

	public static void stopDownloadFile(long userid) {
		downloads.remove(userid);
	}

	/** The bytes written so far by the camera's current download. */
	public static int getDownloadPos(long userid) {
		AtomicInteger pos = downloads.get(userid);
		return pos == null ? 0 : pos.get();
	}
}
