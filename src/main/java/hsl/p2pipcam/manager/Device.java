/*
 * Wraps one saved camera's SDK handle and model. It reads and deletes the camera's stored
 * messages, asks the camera through DeviceSDK for record files and its alias, and, when
 * DeviceManager reports the alias accepted, saves the new name to the camera table and the model.
 * setAliasParam must precede aliasSetResult, since it stores the context and name that
 * aliasSetResult uses.
 */
package hsl.p2pipcam.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.bean.MessageModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A saved camera, reached through DeviceSDK by its handle (userid).
 */
public class Device {

	/** The parameter type of the camera's alias. */
	public static final int ALIAS_PARAM = 1;

	private long userid;
	private DeviceModel deviceModel;
	private Context context;
	private String aliasName;

	public Device(long userid, DeviceModel deviceModel) {
		this.userid = userid;
		this.deviceModel = deviceModel;
	}

	public long getUserid() {
		return userid;
	}

	public DeviceModel getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Opens and closes its own database on each call; rows come unsorted, in the database's order.
	 */
	public List<MessageModel> queryMessageList(Context context) {
		List<MessageModel> list = new ArrayList<MessageModel>();
		SQLiteDatabase db = new DataBaseHelper(context).getReadableDatabase();
		Cursor cursor = db.query(DataBaseHelper.MESSAGE_TABLE, new String[] { "message", "time", "type" },
				"did=?", new String[] { deviceModel.getDevID() }, null, null, null);
		while (cursor.moveToNext()) {
			MessageModel model = new MessageModel();
			model.setDid(deviceModel.getDevID());
			model.setDeviceName(deviceModel.getDevName());
			model.setMessage(cursor.getString(0));
			model.setTime(cursor.getLong(1));
			model.setMsgType(cursor.getInt(2));
			list.add(model);
		}
		cursor.close();
		db.close();
		return list;
	}

	public void deleteMessage(Context context, MessageModel model) {
		SQLiteDatabase db = new DataBaseHelper(context).getWritableDatabase();
		// Every stored row equal in DID, text and time goes, duplicates included; a local copy, if
		// set, is deleted as well.
		db.delete(DataBaseHelper.MESSAGE_TABLE, "did=? AND message=? AND time=?", new String[] {
				model.getDid(), model.getMessage(), String.valueOf(model.getTime()) });
		db.close();
		if (model.getLocalPath() != null) {
			new File(model.getLocalPath()).delete();
		}
	}

	/** Asks for the record files from the start of begin's day to the end of end's day. */
	public void getRecordFile(Calendar begin, Calendar end) {
		DeviceSDK.getRecordFile(userid, dayBound(begin, false), dayBound(end, true));
	}

	/**
	 * Works on a clone so the caller's Calendar stays as it was; a day at 14:30 gives 00:00:00.000
	 * or 23:59:59.999 of that day in its time zone.
	 */
	private static long dayBound(Calendar day, boolean end) {
		Calendar calendar = (Calendar) day.clone();
		calendar.set(Calendar.HOUR_OF_DAY, end ? 23 : 0);
		calendar.set(Calendar.MINUTE, end ? 59 : 0);
		calendar.set(Calendar.SECOND, end ? 59 : 0);
		calendar.set(Calendar.MILLISECOND, end ? 999 : 0);
		return calendar.getTimeInMillis();
	}

	public void getAliasParam() {
		DeviceSDK.getDeviceParam(userid, ALIAS_PARAM);
	}

	/** Sends the alias; when the camera accepts it, name becomes the camera's saved name. */
	public void setAliasParam(String json, Context context, String name) {
		this.context = context.getApplicationContext();
		aliasName = name;
		DeviceSDK.setDeviceParam(userid, ALIAS_PARAM, json);
	}

	/**
	 * Only a result of 1 counts as accepted; any other leaves the table and the model unchanged.
	 */
	void aliasSetResult(int nResult) {
		if (nResult == 1) {
			ContentValues values = new ContentValues();
			values.put("name", aliasName);
			SQLiteDatabase db = new DataBaseHelper(context).getWritableDatabase();
			db.update(DataBaseHelper.CAMERA_TABLE, values, "did=?", new String[] { deviceModel.getDevID() });
			db.close();
			deviceModel.setDevName(aliasName);
		}
	}
}
