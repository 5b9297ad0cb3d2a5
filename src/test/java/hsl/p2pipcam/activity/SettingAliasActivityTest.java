/*
 * Exercises renaming a camera. The activity loads the current alias from the device SDK and
 * refuses an empty name with a toast. On success it finishes, and afterwards both a reopened alias
 * screen and the message list show the new name.
 */
package hsl.p2pipcam.activity;

import static hsl.p2pipcam.TestSupport.at;
import static hsl.p2pipcam.TestSupport.insert;
import static hsl.p2pipcam.TestSupport.record;
import static hsl.p2pipcam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import hsl.humax.R;
import hsl.p2pipcam.manager.DataBaseHelper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingAliasActivityTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/**
	 * Alias replies come back on the SDK's own thread, so the field is still empty right after
	 * setup; waiting for text keeps the test from reading it too early.
	 */
	static SettingAliasActivity open(String did) throws InterruptedException {
		Intent intent = new Intent().putExtra("did", did);
		SettingAliasActivity activity = Robolectric.buildActivity(SettingAliasActivity.class, intent).setup().get();
		waitFor(() -> activity.<EditText>findViewById(R.id.camera_alias_edt).length() > 0);
		return activity;
	}

	@Test
	public void savesANewAliasThatTheListShowsAndRefusesAnEmptyOne() throws Exception {
		String did = MessageListActivityTest.DID;
		// This is set before the activity opens, so the SDK's storage folder for this DID lies
		// inside the temporary folder.
		System.setProperty("devicesdk.storage", storage.getRoot().getPath());
		insert(DataBaseHelper.CAMERA_TABLE, "did", did, "name", "Porch", "user", "admin", "password", "");
		// Creating a file makes the DID's subfolder exist, and that is what lets openDevice report
		// the camera as reachable.
		record(new File(storage.getRoot(), did), "p.jpg", at(0, 10));

		SettingAliasActivity activity = open(did);
		EditText alias = activity.findViewById(R.id.camera_alias_edt);
		// The alias starts out as the DID, since createDevice seeds it that way.
		assertEquals(did, alias.getText().toString());
		alias.setText("");
		// An empty alias makes setDeviceParam answer 0, which must show the failure toast and keep
		// the screen open.
		activity.findViewById(R.id.function_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The camera name was not set", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		alias.setText("Garage");
		activity.findViewById(R.id.function_btn).performClick();
		waitFor(activity::isFinishing);
		assertEquals("The camera name is set", ShadowToast.getTextOfLatestToast());
		// A fresh activity reads the alias back from the SDK, which kept the accepted name.
		assertEquals("Garage", open(did).<EditText>findViewById(R.id.camera_alias_edt).getText().toString());

		MessageListActivity list = MessageListActivityTest.open(did);
		waitFor(() -> MessageListActivityTest.count(list) == 1);
		assertEquals("Garage", MessageListActivityTest.item(list, 0).getMessage());
	}
}
