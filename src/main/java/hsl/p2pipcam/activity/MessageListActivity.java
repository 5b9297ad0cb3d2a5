/*
 * Shows a device's stored messages and its recorded files in one pull-to-refresh list, newest
 * first, and lets the user download, select and delete entries. onCreate starts LoadTask, which
 * indexes the images already in FileHelper.IMAGE_PATH, loads the stored messages and then asks the
 * device for record files between bcalendar and eCalendar. Each recordFileList callback builds one
 * model, and a completed batch rebuilds listData from msgListData plus the new records. Downloads
 * start through the adapter's listener; DownloadThread polls the SDK position, and freshHandler
 * applies list, progress and completion updates on the UI thread.
 */
package hsl.p2pipcam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import hsl.humax.R;
import hsl.p2pipcam.activity.adapter.MessageAdapter;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.component.PullToRefreshListView;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.DeviceSDK;
import hsl.p2pipcam.manager.listener.MessageListener;
import hsl.p2pipcam.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageListActivity extends BaseActivity implements
		MessageListener, View.OnClickListener, PullToRefreshListView.OnRefreshListener {

	/**
	 * The adapter's backing list: stored messages plus the latest record batch, sorted newest
	 * first. It is rebuilt only on the UI thread and is followed by notifyDataSetChanged.
	 */
	private List<MessageModel> listData = new ArrayList<MessageModel>();
	/**
	 * Collects records across recordFileList callbacks until count reaches filecount, then is
	 * copied out and cleared.
	 */
	private List<MessageModel> recordListData = new ArrayList<MessageModel>();
	/**
	 * Stored messages from queryMessageList, kept apart so each record batch replaces only the
	 * records when listData is rebuilt.
	 */
	private List<MessageModel> msgListData = new ArrayList<MessageModel>();
	private PullToRefreshListView msgView;
	private MessageAdapter messageAdapter;
	private Device device;
	/**
	 * Parses each record's strDate; if parsing fails, the model keeps its default time.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Number of callbacks received in the current record batch, reset to 0 once it equals
	 * filecount.
	 */
	private int count = 0;
	private boolean isEdit = false;
	private FrameLayout deleteView;
	private TextView selectAllItem;
	private TextView deletedItem;
	private LinearLayout loadingView;
	private DeviceManager deviceManager;
	private boolean isSearchToday = true;
	/**
	 * Start of the record search window; each pull-to-refresh moves it back one day, while
	 * eCalendar stays at the creation time.
	 */
	private Calendar bcalendar;
	private Calendar eCalendar;
	/**
	 * Video size of the model being downloaded; DownloadThread treats a position at or above it as
	 * finished.
	 */
	private int totalSize = 0;
	/**
	 * Model being downloaded; it receives localPath and the decoded bitmap when the download ends.
	 */
	private MessageModel msgModel;
	private String localPath = "";
	/**
	 * Maps the name of each regular file in IMAGE_PATH at load time to its path, so a record with
	 * the same fname shows the image already on disk.
	 */
	private Map<String,String>  filePathMap =new HashMap<String,String>();
	/**
	 * Static, so its value is shared across instances; it is set when a polling thread starts and
	 * cleared on completion, on a stall or in onDestroy.
	 */
	public static boolean isDownloading = false;
	/**
	 * Adapter callback for one row: it rejects paths that would resolve outside the image folder,
	 * resets progress state, sizes and shows the row's bar, makes sure the folder exists, and
	 * downloads to IMAGE_PATH + path.
	 */
	private MessageAdapter.DownloadListener downloadListener= new MessageAdapter.DownloadListener() {
		
		@Override
		public void download(MessageModel model, ProgressBar download_progressbar) {
			if (!isInImageFolder(model.getPath())) {
				return;
			}
			msgModel = model;
			totalSize = model.getVideoSize();
			// Resets the stall counter so polls from an earlier download do not count against this
			// one.
			recvCount = 0;
			String fileName =model.getPath();
			System.out.println("fileName == "+fileName);
			download_progressbar.setMax(totalSize);
			download_progressbar.setVisibility(View.VISIBLE);
			// Kept so freshHandler can advance and later hide this row's bar.
			downloadProgressBar =download_progressbar;
			File file = new File(FileHelper.IMAGE_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
			localPath = FileHelper.IMAGE_PATH +fileName;
			// A failed SDK call hides the bar again; the polling thread starts only after success.
			int ret = DeviceSDK.downloadFile(device.getUserid(), model.getPath(), localPath);
			System.out.println("ret ==="+ret);
			if (ret < 0) {
				download_progressbar.setVisibility(View.GONE);
				return;
			}
			
			isDownloading = true;
			downloadThread = new DownloadThread();
			downloadThread.start();
		}
	};
	private DownloadThread downloadThread;
	private ProgressBar downloadProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_screen);
		this.initView();
		// Both calendars start at the current time; LoadTask passes them to getRecordFile after
		// loading.
		bcalendar = Calendar.getInstance();
		bcalendar.setTime(new Date(System.currentTimeMillis()));
		eCalendar = Calendar.getInstance();
		eCalendar.setTime(new Date(System.currentTimeMillis()));
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registers for recordFileList callbacks; onDestroy clears the registration so the manager
		// stops calling a finished activity.
		deviceManager.setMessageListener(this);
		device = deviceManager.getDevice(did);
		new LoadTask().execute();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared download flag, detaches the listener, stops any SDK download for this
		// device and ends the polling loop.
		isDownloading = false;
		deviceManager.setMessageListener(null);
		if (device != null) {
			DeviceSDK.stopDownloadFile(device.getUserid());
		}
		if(downloadThread != null){
			downloadThread.stopTask();	
		}
		
	}

	private void initView() {
		initHeaderView();
		this.setTitleText(getResources().getString(R.string.main_pic));
		this.setfunctionText(getResources().getString(
				R.string.model_manager_str));
		this.setBackText(getResources().getString(R.string.back));
		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		msgView = (PullToRefreshListView) this.findViewById(R.id.message_view);
		messageAdapter = new MessageAdapter(this, listData,downloadListener);
		msgView.setAdapter(messageAdapter);
		msgView.setonRefreshListener(this);
		deleteView = (FrameLayout) findViewById(R.id.delete_view);
		selectAllItem = (TextView) findViewById(R.id.selected_all_item);
		deletedItem = (TextView) findViewById(R.id.deleted_item);
		selectAllItem.setOnClickListener(this);
		deletedItem.setOnClickListener(this);
	}

	/**
	 * Select-all marks every model in listData; delete opens the confirmation only when the list
	 * is not empty.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selected_all_item:
			for (MessageModel model : listData) {
				model.setSelected(true);
			}
			messageAdapter.notifyDataSetChanged();
			break;
		case R.id.deleted_item:
			if (listData.size() > 0)
				showDeleteDialog();
			break;

		default:
			break;
		}
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.del_alert);
		builder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						showProgressDialog(getResources().getString(
								R.string.pict_del_show));
						// A copy taken on the UI thread, so the background task iterates a
						// snapshot instead of the live adapter list; unselected entries are
						// dropped from the copy, leaving exactly the entries to remove.
						final List<MessageModel> selected = new ArrayList<MessageModel>(listData);
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								// Deletes the selected messages off the UI thread; they leave the
								// lists in onPostExecute, where the adapter is notified.
								Iterator<MessageModel> iterator = selected.iterator();
								while (iterator.hasNext()) {
									MessageModel model = iterator.next();
									if (model.isSelected()) {
										device.deleteMessage(MessageListActivity.this, model);
									} else {
										iterator.remove();
									}
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								hideProgressDialog();
								listData.removeAll(selected);
								// Removing the entries from msgListData too stops deleted stored
								// messages from coming back on the next record rebuild.
								msgListData.removeAll(selected);
								messageAdapter.notifyDataSetChanged();
							}
						}.execute();

					}
				});
		builder.setNegativeButton(R.string.str_cancel,
				null);
		builder.show();
	}

	/**
	 * Header action that toggles edit mode. Leaving edit mode clears every selection and hides the
	 * delete bar; entering it shows the bar and switches the header text to cancel.
	 */
	protected void function() {
		if (isEdit) {
			isEdit = false;
			messageAdapter.setEdit(false);
			for (MessageModel model : listData) {
				model.setSelected(false);
			}
			msgView.requestLayout();
			messageAdapter.notifyDataSetChanged();
			deleteView.setVisibility(View.GONE);
			setfunctionText(getResources().getString(R.string.model_manager_str));
		} else {
			isEdit = true;
			messageAdapter.setEdit(true);
			msgView.requestLayout();
			messageAdapter.notifyDataSetChanged();
			deleteView.setVisibility(View.VISIBLE);
			setfunctionText(getResources().getString(R.string.str_cancel));
		}
	}

	/**
	 * Resolves IMAGE_PATH + fileName canonically and accepts only paths strictly inside that
	 * folder, compared with a trailing separator so the folder itself or a sibling whose name
	 * starts the same does not match. For example, "../x.jpg" resolves outside the folder and
	 * fails; null or an IOException also gives false.
	 */
	private static boolean isInImageFolder(String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			String base = new File(FileHelper.IMAGE_PATH).getCanonicalPath();
			String target = new File(FileHelper.IMAGE_PATH + fileName).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Orders listData by getTime in descending order, newest first; Collections.sort is stable, so
	 * entries with equal times keep their relative order.
	 */
	private void sort() {
		Collections.sort(listData, new Comparator<MessageModel>() {
				public int compare(MessageModel model1, MessageModel model2) {
				Date date1 = new Date(model1.getTime());
				Date date2 = new Date(model2.getTime());
				return date2.compareTo(date1);
			}
		});
	}



	/**
	 * In the background, indexes the image files and loads stored messages, or an empty list with
	 * no device. After that, it fills both lists, sorts, and either finishes when the device is
	 * missing or requests record files for the current window.
	 */
	private class LoadTask extends AsyncTask<Void, Void, List<MessageModel>> {
	
		@Override
		protected List<MessageModel> doInBackground(Void... params) {
			
			File file = new File(FileHelper.IMAGE_PATH);
			File[] files = file.listFiles();
			if (files != null) {
				for(File f:files){
					if(!f.isDirectory()){
						filePathMap.put(f.getName(), f.getPath());
					}
				}
			}
			if (device == null)
				return new ArrayList<MessageModel>();
			else
				return device.queryMessageList(getApplicationContext());
		}

		@Override
		protected void onPostExecute(List<MessageModel> result) {
			super.onPostExecute(result);
			msgListData.clear();
			msgListData.addAll(result);
			listData.addAll(msgListData);
			loadingView.setVisibility(View.GONE);
			sort();
			messageAdapter.notifyDataSetChanged();
			if (device == null) {
				finish();
			} else {
				device.getRecordFile(bcalendar,eCalendar);
			}
		}
	}

	/**
	 * Called once per record file; callbacks for other userids are ignored. Names containing
	 * "_0.jpg" or "_1.jpg" get message type 4 with video type 0 or 1, so "a_1.jpg" gives 4 and 1;
	 * a ".jpg" name with neither suffix keeps the default types; any other name gets type 2 and
	 * video type 1. A matching entry in filePathMap attaches its local path and decoded bitmap.
	 */
	public void recordFileList(long UserID, int filecount, String fname,
			String strDate, int size) {
		
		if (UserID == device.getUserid()) {
			count++;
			MessageModel model = new MessageModel();
			model.setDeviceName(device.getDeviceModel().getDevName());
			model.setMessage(device.getDeviceModel().getDevName());
			model.setVideoSize(size);
			model.setDid(device.getDeviceModel().getDevID());
			try {
				Date time = format.parse(strDate);
				model.setTime(time.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if(fname.contains(".jpg")){
				if(fname.contains("_0.jpg")){
					model.setMsgType(4);
					model.setVideoType(0);
				}else if(fname.contains("_1.jpg")){
					model.setMsgType(4);
					model.setVideoType(1);
				}
				if(filePathMap.containsKey(fname)){
					System.out.println("filename == " + filePathMap.get(fname));
					model.setLocalPath(filePathMap.get(fname));
					Bitmap bitmap = FileHelper.decodeImage(filePathMap.get(fname));
					model.setBitmap(bitmap);
				}
			}else{
				model.setMsgType(2);
				model.setVideoType(1);
				
			}
			model.setPath(fname);
			recordListData.add(model);
			// Records arrive one callback at a time; only when the count reaches filecount is the
			// list rebuilt from stored messages plus the new records, so a short batch leaves
			// records pending in recordListData.
			// The list is rebuilt on the UI thread, where the adapter reads it.
			if (filecount == count) {
				count = 0;
				// The batch is copied before clearing, so the runnable, which runs later, keeps
				// this batch while a new batch can start filling recordListData.
				final List<MessageModel> records = new ArrayList<MessageModel>(recordListData);
				recordListData.clear();
				runOnUiThread(new Runnable() {
					public void run() {
						listData.clear();
						listData.addAll(msgListData);
						listData.addAll(records);
						sort();
						// Message 0 ends the pull-refresh animation and redraws the list.
						freshHandler.sendEmptyMessage(0);
					}
				});
			}
		}
	}

	public void deviceStatus(long userid, int status) {
		device.getUserid();

	}

	/**
	 * Each pull widens the window one more day back and asks for records again; after two pulls,
	 * the window starts two days before the activity was created. The delayed message 0 ends the
	 * spinner after 3 seconds even if no records arrive.
	 */
	public void onRefresh() {
		bcalendar.add(Calendar.DATE, -1);
		device.getRecordFile(bcalendar, eCalendar); 
		freshHandler.sendEmptyMessageDelayed(0, 3000);
	}

	public void onListViewTouch() {
		
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	private int curPos = 0;
	private int recvCount = 0;
	/**
	 * Polls getDownloadPos every 200 ms and posts each value as message 1. When the download ends,
	 * by reaching totalSize or by stalling, it stops the SDK download, gives msgModel the local
	 * path and decoded bitmap, and sends message 2.
	 */
	private class DownloadThread extends Thread{
		private boolean isRunning = true;
		@Override
		public void run() {
			while(isRunning){
				int pos = DeviceSDK.getDownloadPos(device.getUserid());
				System.out.println("pos==="+pos+"        totalSize == "+totalSize);
				Message msg = freshHandler.obtainMessage(1,pos,pos);
				freshHandler.sendMessage(msg);
				// For example, with totalSize 5000, a pos of 5000 ends the download; a pos of 0 or
				// less is reported but never counts as progress or as a stall.
				if(pos>=totalSize){
					DeviceSDK.stopDownloadFile(device.getUserid());
					isRunning = false;
					isDownloading = false;
					msgModel.setLocalPath(localPath);
					Bitmap bitmap = FileHelper.decodeImage(localPath);
					msgModel.setBitmap(bitmap);
					freshHandler.sendEmptyMessage(2);
				}else if(pos>0){
					// position unchanged: stop after repeated stalls in a row
					if(curPos == pos){
						// recvCount counts polls in a row where pos equals the previous pos. It is
						// 0 on the first repeat and reaches 10 on the eleventh repeat in a row,
						// about 2.2 s of no progress; any change resets it.
						if(recvCount == 10){
							DeviceSDK.stopDownloadFile(device.getUserid());
							isRunning = false;
							isDownloading = false;
							msgModel.setLocalPath(localPath);
							Bitmap bitmap = FileHelper.decodeImage(localPath);
							msgModel.setBitmap(bitmap);
							freshHandler.sendEmptyMessage(2);
						}
						recvCount++;
					}else{
						recvCount = 0;
					}
				}
			
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Updated after the sleep, so the next poll compares against this one.
				curPos = pos;
			}
			
		}
		
		/**
		 * Only ends the loop after its current sleep; the SDK download is stopped separately, as
		 * onDestroy does.
		 */
		public void stopTask(){
			isRunning = false;
		}
	
		
	}
	/**
	 * Created with the activity, so messages run on the main thread. Message 0 ends the refresh
	 * and redraws, 1 sets the progress from arg1, and 2 redraws and hides the bar after a download
	 * ends.
	 */
	private Handler freshHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				msgView.onRefreshComplete();
				msgView.requestLayout();
				messageAdapter.notifyDataSetChanged();
			}else if(msg.what ==1){
				int pos = msg.arg1;
				if(null != downloadProgressBar){
					System.out.println("pos==="+pos);
					downloadProgressBar.setProgress(pos);
				}
			}else if(msg.what == 2){
				messageAdapter.notifyDataSetChanged();
				downloadProgressBar.setVisibility(View.GONE);
				
			}
		}
		
	};

}
