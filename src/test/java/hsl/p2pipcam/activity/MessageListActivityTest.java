/*
 * Robolectric tests of the message list screen for one camera saved as Porch, whose record files
 * are kept in a temporary folder. They check the newest-first mix of stored messages and today's
 * records, fetching the previous day by pulling down, edit mode and deletion, downloading and
 * opening a picture, and downloads of records that are corrupt, outside the picture folder or
 * gone. Background work is awaited with waitFor, which runs the main looper between polls.
 */
package hsl.p2pipcam.activity;

import static hsl.p2pipcam.TestSupport.at;
import static hsl.p2pipcam.TestSupport.insert;
import static hsl.p2pipcam.TestSupport.record;
import static hsl.p2pipcam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import hsl.humax.R;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.manager.DataBaseHelper;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

	/**
	 * The saved camera's DID; its records folder is named after it.
	 */
	static final String DID = "CAMA-000001-AAAAA";

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	private File camera;

	@Before
	public void saveCamera() {
		// Sets devicesdk.storage to the temporary folder; the record files written under its DID
		// subfolder are what the tests expect the screen to list.
		System.setProperty("devicesdk.storage", storage.getRoot().getPath());
		camera = new File(storage.getRoot(), DID);
		insert(DataBaseHelper.CAMERA_TABLE, "did", DID, "name", "Porch", "user", "admin", "password", "");
	}

	static MessageListActivity open(String did) {
		Intent intent = new Intent().putExtra("did", did);
		return Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
	}

	static ListView list(MessageListActivity activity) {
		return activity.findViewById(R.id.message_view);
	}

	static MessageModel item(MessageListActivity activity, int position) {
		// The list wraps its adapter to add the refresh header, so items are read from the wrapped
		// adapter at unshifted positions.
		return (MessageModel) ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter().getItem(position);
	}

	static int count(MessageListActivity activity) {
		// One less for the refresh header row.
		return list(activity).getCount() - 1;
	}

	/** The row view of a position, laid out. */
	static View row(MessageListActivity activity, int position) {
		ListView list = list(activity);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Children count from the first visible position and include the header, so position 0
		// with the header showing is child 1.
		return list.getChildAt(position + 1 - list.getFirstVisiblePosition());
	}

	/**
	 * Only this camera's stored messages and only today's records count; the five rows sort by
	 * time, 11:00 down to 7:00, putting the 9:00 stored message third between the records.
	 */
	@Test
	public void listsStoredMessagesAndTodaysRecordsNewestFirst() throws Exception {
		insert(DataBaseHelper.MESSAGE_TABLE, "did", DID, "message", "Motion", "time", at(0, 9), "type", 1);
		insert(DataBaseHelper.MESSAGE_TABLE, "did", "CAMA-999999-ZZZZZ", "message", "Other", "time", at(0, 9), "type", 1);
		record(camera, "a_0.jpg", at(0, 10));
		record(camera, "b_1.jpg", at(0, 11));
		record(camera, "c.jpg", at(0, 8));
		record(camera, "d.avi", at(0, 7));
		record(camera, "old.jpg", at(-1, 12));
		MessageListActivity activity = open(DID);
		waitFor(() -> count(activity) == 5);

		assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
		String[] paths = { "b_1.jpg", "a_0.jpg", null, "c.jpg", "d.avi" };
		// Expected msgType and videoType per row, in the order of paths.
		int[][] types = { { 4, 1 }, { 4, 0 }, { 1, 0 }, { 0, 0 }, { 2, 1 } };
		for (int i = 0; i < 5; i++) {
			assertEquals(paths[i], item(activity, i).getPath());
			assertEquals(types[i][0], item(activity, i).getMsgType());
			assertEquals(types[i][1], item(activity, i).getVideoType());
		}
		assertEquals("Motion", item(activity, 2).getMessage());
		// A record row's message is the camera's saved name.
		assertEquals("Porch", item(activity, 0).getMessage());
	}

	/**
	 * A DID with no saved camera leaves the list empty and the loading view hidden, and finishes
	 * the activity.
	 */
	@Test
	public void anUnsavedCameraShowsAnEmptyListAndCloses() throws Exception {
		MessageListActivity activity = open("CAMA-999999-ZZZZZ");
		waitFor(activity::isFinishing);
		assertEquals(0, count(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
	}

	/**
	 * The first load holds only today's record; a pull adds yesterday's after it.
	 */
	@Test
	public void pullingDownFetchesTheDayBefore() throws Exception {
		record(camera, "t.jpg", at(0, 10));
		record(camera, "y.jpg", at(-1, 10));
		MessageListActivity activity = open(DID);
		waitFor(() -> count(activity) == 1);

		ListView list = list(activity);
		long now = SystemClock.uptimeMillis();
		// The down at y 5 starts a drag, since the header row is first visible; the up at y 300 is
		// 295 pixels below, past the 80-pixel threshold.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 300, 0));
		waitFor(() -> count(activity) == 2);
		assertEquals("y.jpg", item(activity, 1).getPath());
	}

	/**
	 * Edit mode shows the delete bar and check boxes and makes the function button read Cancel;
	 * leaving it restores Edit and clears every selection.
	 */
	@Test
	public void editModeShowsTheDeleteBarAndCancelLeavesNothingSelected() throws Exception {
		insert(DataBaseHelper.MESSAGE_TABLE, "did", DID, "message", "Motion", "time", at(0, 9), "type", 1);
		MessageListActivity activity = open(DID);
		waitFor(() -> count(activity) == 1);
		Button function = activity.findViewById(R.id.function_btn);

		function.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_view).getVisibility());
		assertEquals("Cancel", function.getText().toString());
		assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.item_check).getVisibility());
		row(activity, 0).performClick();
		assertTrue(item(activity, 0).isSelected());

		function.performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.delete_view).getVisibility());
		assertEquals("Edit", function.getText().toString());
		assertEquals(View.GONE, row(activity, 0).findViewById(R.id.item_check).getVisibility());
		assertFalse(item(activity, 0).isSelected());
	}

	/**
	 * Two stored messages and one record with a copy in the picture folder are deleted; the
	 * message table empties, the copy goes, and a refresh brings the record back from the camera
	 * folder.
	 */
	@Test
	public void selectAllThenDeleteEmptiesTheListTheDatabaseAndTheCopies() throws Exception {
		insert(DataBaseHelper.MESSAGE_TABLE, "did", DID, "message", "Motion", "time", at(0, 9), "type", 1);
		insert(DataBaseHelper.MESSAGE_TABLE, "did", DID, "message", "Sound", "time", at(0, 8), "type", 1);
		record(camera, "p.jpg", at(0, 10));
		File copy = record(new File(FileHelper.IMAGE_PATH), "p.jpg", 0);
		MessageListActivity activity = open(DID);
		waitFor(() -> count(activity) == 3);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// From here AsyncTasks are queued in tasks rather than run, so the test decides when the
		// deletion runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);

		activity.findViewById(R.id.function_btn).performClick();
		activity.findViewById(R.id.selected_all_item).performClick();
		activity.findViewById(R.id.deleted_item).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		row(activity, 0);
		// Confirming must queue exactly one background task.
		waitFor(() -> tasks.size() == 1);
		tasks.get(0).run(); // the deletion, before the UI thread hears that it ended
		list(activity).onTouchModeChanged(true); // lays the rows out again
		waitFor(() -> count(activity) == 0);
		assertEquals(0, new DataBaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query(DataBaseHelper.MESSAGE_TABLE, null, null, null, null, null, null).getCount());
		assertFalse(copy.exists());
		activity.onRefresh();
		waitFor(() -> count(activity) > 0);
		assertEquals("p.jpg", item(activity, 0).getPath());
		assertEquals(1, count(activity));
	}

	/**
	 * Tapping an undownloaded .jpg shows the row's bar, copies the record to the picture folder,
	 * shows its bitmap as the thumbnail and clears the download flag; a second tap opens the copy
	 * in PictureViewActivity.
	 */
	@Test
	public void tappingAPictureDownloadsItThenOpensIt() throws Exception {
		record(camera, "p.jpg", at(0, 10));
		MessageListActivity activity = open(DID);
		waitFor(() -> count(activity) == 1);

		row(activity, 0).performClick();
		View bar = row(activity, 0).findViewById(R.id.download_progressbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		waitFor(() -> item(activity, 0).getBitmap() != null);
		assertFalse(MessageListActivity.isDownloading);
		assertEquals(View.GONE, bar.getVisibility());
		MessageModel model = item(activity, 0);
		assertEquals(FileHelper.IMAGE_PATH + "p.jpg", model.getLocalPath());
		assertTrue(new File(model.getLocalPath()).length() > 0);
		ImageView thumb = row(activity, 0).findViewById(R.id.item_thumb);
		assertSame(model.getBitmap(), ((BitmapDrawable) thumb.getDrawable()).getBitmap());

		row(activity, 0).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(model.getLocalPath(), started.getStringExtra("filePath"));

		// A fresh screen finds the saved copy and its bitmap again.
		MessageListActivity again = open(DID);
		waitFor(() -> count(again) == 1);
		assertEquals(model.getLocalPath(), item(again, 0).getLocalPath());
		assertNotNull(item(again, 0).getBitmap());
	}

	/**
	 * isDownloading is static and shared by every screen, so a download left running would block
	 * the next tap; each of the two must start and end.
	 */
	@Test
	public void aStalledDownloadStopsEvenAfterAnEarlierOneStalled() throws Exception {
		File[] records = { record(camera, "a.jpg", at(0, 10)), record(camera, "b.jpg", at(0, 9)) };
		MessageListActivity activity = open(DID);
		waitFor(() -> count(activity) == 2);
		for (int i = 0; i < 2; i++) {
			// 100 zero bytes replace the record, so it is no longer a JPEG.
			Files.write(records[i].toPath(), new byte[100]);
			row(activity, i).performClick();
			assertTrue(MessageListActivity.isDownloading);
			waitFor(() -> !MessageListActivity.isDownloading);
		}
	}

	/**
	 * Entries fed straight through recordFileList, one named outside the picture folder and one
	 * absent from the camera folder, must start no download and keep the bar hidden.
	 */
	@Test
	public void aRecordOutsideThePictureFolderOrGoneFromTheCameraDownloadsNothing() throws Exception {
		MessageListActivity activity = open(DID);
		// Waits for the empty first load and checks the screen stays open, since this camera is
		// saved.
		waitFor(() -> !activity.isFinishing() && count(activity) == 0);
		// recordFileList entries are tied to the camera by its SDK handle.
		long userid = DeviceManager.getDeviceManager(activity).getDevice(DID).getUserid();
		// Dated now so both entries fall on today.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		activity.recordFileList(userid, 2, "../x.jpg", now, 10);
		activity.recordFileList(userid, 2, "gone.jpg", now, 10);
		waitFor(() -> count(activity) == 2);

		for (int i = 0; i < 2; i++) {
			row(activity, i).performClick();
			assertFalse(MessageListActivity.isDownloading);
			assertEquals(View.GONE, row(activity, i).findViewById(R.id.download_progressbar).getVisibility());
		}
	}
}
