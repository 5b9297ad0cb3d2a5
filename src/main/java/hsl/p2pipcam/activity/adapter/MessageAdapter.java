/*
 * Binds each MessageModel of the caller's list to a message_item row: thumbnail, message text,
 * formatted time, check box and a hidden progress bar. A row tap toggles selection in edit mode,
 * opens a downloaded copy in PictureViewActivity, or hands a .jpg record with its row's progress
 * bar to the DownloadListener. setEdit only changes the flag; rows show it once the list rebinds
 * them.
 */
package hsl.p2pipcam.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hsl.humax.R;
import hsl.p2pipcam.activity.MessageListActivity;
import hsl.p2pipcam.activity.PictureViewActivity;
import hsl.p2pipcam.bean.MessageModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

	public interface DownloadListener {
		void download(MessageModel model, ProgressBar download_progressbar);
	}

	private Context context;
	private List<MessageModel> listData;
	private DownloadListener downloadListener;
	private boolean isEdit = false;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public MessageAdapter(Context context, List<MessageModel> listData,
			DownloadListener downloadListener) {
		this.context = context;
		this.listData = listData;
		this.downloadListener = downloadListener;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public int getCount() {
		return listData.size();
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	public long getItemId(int position) {
		// Positions serve as ids, so an id names a different row once the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.message_item, parent, false);
		}
		final MessageModel model = listData.get(position);
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.item_check);
		final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.download_progressbar);
		ImageView thumb = (ImageView) convertView.findViewById(R.id.item_thumb);
		// A decoded bitmap wins; otherwise no path means a stored message, a path ending .jpg a
		// picture record, and any other path, such as d.avi, a video record.
		if (model.getBitmap() != null) {
			thumb.setImageBitmap(model.getBitmap());
		} else if (model.getPath() == null) {
			thumb.setImageResource(R.drawable.thumb_message);
		} else if (model.getPath().endsWith(".jpg")) {
			thumb.setImageResource(R.drawable.thumb_picture);
		} else {
			thumb.setImageResource(R.drawable.thumb_video);
		}
		((TextView) convertView.findViewById(R.id.item_message)).setText(model.getMessage());
		((TextView) convertView.findViewById(R.id.item_time)).setText(format.format(new Date(model.getTime())));
		// Recycled rows keep earlier state, so every bind hides the bar and sets the check box
		// from the model.
		progressBar.setVisibility(View.GONE);
		check.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		check.setChecked(model.isSelected());
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Edit mode uses the tap only for selection; otherwise a local copy opens
				// directly, and a .jpg record downloads only while the screen's static
				// isDownloading flag is false. Any other tap does nothing.
				if (isEdit) {
					model.setSelected(!model.isSelected());
					check.setChecked(model.isSelected());
				} else if (model.getLocalPath() != null) {
					Intent intent = new Intent(context, PictureViewActivity.class);
					intent.putExtra("filePath", model.getLocalPath());
					context.startActivity(intent);
				} else if (model.getPath() != null && model.getPath().endsWith(".jpg")
						&& !MessageListActivity.isDownloading) {
					downloadListener.download(model, progressBar);
				}
			}
		});
		return convertView;
	}
}
