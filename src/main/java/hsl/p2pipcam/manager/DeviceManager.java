/*
 * Keeps one process-wide instance that, when first built, registers as DeviceSDK's callback,
 * starts PPCSManager and opens an SDK handle for each camera saved in the database. SDK callbacks
 * go to whichever message or alias listener a screen set last and are dropped while none is set;
 * an alias write result first reaches every Device with that handle.
 */
package hsl.p2pipcam.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.listener.AliasListener;
import hsl.p2pipcam.manager.listener.MessageListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the saved cameras, opened through DeviceSDK, and hands the SDK's callbacks on to the
 * listener that the open screen set.
 */
public class DeviceManager implements MessageListener, AliasListener {

	private static DeviceManager deviceManager;

	private List<Device> devices = new ArrayList<Device>();
	private MessageListener messageListener;
	private AliasListener aliasListener;

	/**
	 * Synchronized so two threads can't build two instances; only the first call's context is
	 * used.
	 */
	public static synchronized DeviceManager getDeviceManager(Context context) {
		if (deviceManager == null) {
			deviceManager = new DeviceManager(context);
		}
		return deviceManager;
	}

	private DeviceManager(Context context) {
		DeviceSDK.setCallback(this);
		PPCSManager ppcsManager = PPCSManager.getInstance(context);
		ppcsManager.init();
		SQLiteDatabase db = new DataBaseHelper(context).getReadableDatabase();
		Cursor cursor = db.query(DataBaseHelper.CAMERA_TABLE, new String[] { "did", "name", "user", "password" },
				null, null, null, null, null);
		while (cursor.moveToNext()) {
			String did = cursor.getString(0);
			// Columns 2 and 3 are user and password, in the query's column order.
			long userid = DeviceSDK.createDevice(did, cursor.getString(2), cursor.getString(3));
			devices.add(new Device(userid, new DeviceModel(did, cursor.getString(1))));
			DeviceSDK.openDevice(userid);
			ppcsManager.querySub(did);
		}
		cursor.close();
		db.close();
	}

	/**
	 * Linear search by DID; null when the camera isn't saved.
	 */
	public Device getDevice(String did) {
		for (Device device : devices) {
			if (device.getDeviceModel().getDevID().equals(did)) {
				return device;
			}
		}
		return null;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public void setAliasListener(AliasListener aliasListener) {
		this.aliasListener = aliasListener;
	}

	public void recordFileList(long UserID, int filecount, String fname, String strDate, int size) {
		if (messageListener != null) {
			messageListener.recordFileList(UserID, filecount, fname, strDate, size);
		}
	}

	public void deviceStatus(long userid, int status) {
		if (messageListener != null) {
			messageListener.deviceStatus(userid, status);
		}
	}

	public void aliasGetParamsResult(long userid, String params) {
		if (aliasListener != null) {
			aliasListener.aliasGetParamsResult(userid, params);
		}
	}

	public void setAliasParamsResult(long userid, long nType, int nResult) {
		// Devices hear the result before the listener, so the saved name is already updated when
		// the screen is told.
		for (Device device : devices) {
			if (device.getUserid() == userid) {
				device.aliasSetResult(nResult);
			}
		}
		if (aliasListener != null) {
			aliasListener.setAliasParamsResult(userid, nType, nResult);
		}
	}
}
