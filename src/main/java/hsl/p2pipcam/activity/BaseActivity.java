/*
 * Wires the header shared by the screens, where back finishes the activity and the function button
 * calls function(), and gives subclasses helpers for the header texts, one reusable progress
 * dialog and short toasts. initHeaderView must run after the layout holding the header ids is set
 * and before any header setter, since those setters use the views it looks up.
 */
package hsl.p2pipcam.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import hsl.humax.R;

/**
 * Drives the header that every screen includes: back button, title and function button.
 */
public class BaseActivity extends Activity {

	private Button backBtn;
	private TextView titleText;
	private Button functionBtn;
	private ProgressDialog progressDialog;

	protected void initHeaderView() {
		backBtn = (Button) findViewById(R.id.back_btn);
		titleText = (TextView) findViewById(R.id.title_text);
		functionBtn = (Button) findViewById(R.id.function_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		functionBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				function();
			}
		});
	}

	protected void setTitleText(String text) {
		titleText.setText(text);
	}

	protected void setBackText(String text) {
		backBtn.setText(text);
	}

	protected void setfunctionText(String text) {
		functionBtn.setText(text);
	}

	protected void hideFunction() {
		functionBtn.setVisibility(View.GONE);
	}

	/**
	 * Empty here; a subclass overrides it to act on the function button.
	 */
	protected void function() {
	}

	/**
	 * One dialog per activity is created on first use and then reused with a new message.
	 */
	protected void showProgressDialog(String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	protected void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	protected void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
