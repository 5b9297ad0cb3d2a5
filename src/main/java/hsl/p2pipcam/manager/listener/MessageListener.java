/*
 * Receives a camera's record file entries and its status changes.
 */
package hsl.p2pipcam.manager.listener;

public interface MessageListener {

	void recordFileList(long UserID, int filecount, String fname, String strDate, int size);

	void deviceStatus(long userid, int status);
}
