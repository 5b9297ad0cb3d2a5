/*
 * Carries one message-list row, filled from a stored message or a camera record, plus state the
 * list adds later: the downloaded copy's path, its decoded bitmap and the selection.
 */
package hsl.p2pipcam.bean;

import android.graphics.Bitmap;

/**
 * One row of the message list: a stored alarm message or a record file on the camera.
 */
public class MessageModel {

	private String deviceName;
	private String message;
	private String did;
	private long time;
	private int videoSize;
	private int msgType;
	private int videoType;
	/**
	 * Null for a stored message; for a record, its ending picks the thumbnail and whether a tap
	 * downloads.
	 */
	private String path;
	/**
	 * Non-null once a local copy exists; taps then open the copy rather than download.
	 */
	private String localPath;
	private Bitmap bitmap;
	/**
	 * Toggled by row taps in edit mode and shown in the row's check box.
	 */
	private boolean selected;

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(int videoSize) {
		this.videoSize = videoSize;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
