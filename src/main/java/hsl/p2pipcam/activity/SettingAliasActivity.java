/*
 * Reads and edits a device's alias. onCreate requests the alias, shows a progress dialog, and
 * schedules message 1 after 5 seconds to close the dialog even if no reply comes.
 * aliasGetParamsResult reads "alias" from the reply JSON, and message 0 fills the field. function
 * sends the edited name as {"alias": name}, and setAliasParamsResult posts the result code as
 * message 2. Callbacks go through freshHandler so the views change on the UI thread.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import hsl.humax.R;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AliasListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAliasActivity extends BaseActivity implements AliasListener {

	private Device device;
	private EditText aliasItem;
	private DeviceManager deviceManager;
	private String aliasName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_camera_alias_screen);
		initView();
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAliasListener(this);
		device = deviceManager.getDevice(did);
		device.getAliasParam();
		showProgressDialog(getResources().getString(
				R.string.having_get_alias_info));

		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setAliasListener(null);
	}

	private void initView() {
		initHeaderView();
		this.setTitleText(getResources().getString(R.string.alias_setting_title));
		this.setBackText(getResources().getString(R.string.back));
		aliasItem = (EditText) findViewById(R.id.camera_alias_edt);
	}

	protected void function() {
		String name = aliasItem.getText().toString();
		try {
			JSONObject obj = new JSONObject();
			obj.put("alias", name);
			device.setAliasParam(obj.toString(), this, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replies for other userids are ignored; a reply without "alias" throws JSONException, so the
	 * dialog stays until message 1 closes it.
	 */
	public void aliasGetParamsResult(long userid, String params) {
		if (userid == device.getUserid()) {
			try {
				
				JSONObject obj = new JSONObject(params);
				aliasName = obj.getString("alias");
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setAliasParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {// 判断是否是指定设备的回调结果
			
			Message msg =freshHandler.obtainMessage(2, nResult,0);
			freshHandler.sendMessage(msg);
		}
	}

	private Handler freshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				aliasItem.setText(aliasName);
			} else if (msg.what == 1) {
				hideProgressDialog();
			}else if(msg.what == 2){
				if(msg.arg1 ==0){
					showToast(getResources().getString(R.string.alias_setting_failes));
				}else if(msg.arg1 == 1){
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				}
				
			}
		}
	};
}
