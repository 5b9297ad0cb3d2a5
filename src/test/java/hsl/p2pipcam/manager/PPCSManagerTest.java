/*
 * Checks the push subscription path: a saved camera row plus the DeviceManager start-up should
 * lead to a subscription that carries the push token, and unsubscribing should succeed only for a
 * subscribed DID. Standard output is captured into one static buffer that keeps growing across
 * tests, so each test first waits for the same marker line.
 */
package hsl.p2pipcam.manager;

import static hsl.p2pipcam.TestSupport.insert;
import static hsl.p2pipcam.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import hsl.p2pipcam.util.DBLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Name order makes the subscription test run first, and the servers' static subscription table
 * carries over into the later tests.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PPCSManagerTest {

	static final String DID = "CAMA-000001-AAAAA";
	/** The JVM's standard output: the camera layer is created once for both tests. */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void createTheCameraLayer() throws Exception {
		System.setOut(new PrintStream(out, true, "UTF-8"));
		insert(DataBaseHelper.CAMERA_TABLE, "did", DID, "name", "Porch", "user", "admin", "password", "");
		DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication());
	}

	/**
	 * Gives an empty string when no log file exists yet, so the contains checks fail instead of
	 * throwing.
	 */
	private String log() throws Exception {
		return Files.exists(Paths.get(DBLog.LOG_PATH))
				? new String(Files.readAllBytes(Paths.get(DBLog.LOG_PATH)), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void aSavedCameraIsSubscribedWithThePushToken() throws Exception {
		waitFor(() -> out.toString().contains("订阅成功！"));
		// The token is the one the push client stored under "token" in the xgpush preferences when
		// it registered.
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("xgpush", Context.MODE_PRIVATE)
				.getString("token", "");
		assertTrue(log().contains("注册成功，设备token为：" + token));
		assertTrue(log().contains("订阅成功！"));
	}

	@Test
	public void queryingAServerThatNamesNoSubscribeServersFailsQuietly() throws Exception {
		waitFor(() -> out.toString().contains("订阅成功！"));
		String[] subscribeServers = { "WIPN-000001-SUBSA", "WIPN-000002-SUBSB" };
		// Nothing is asserted: the test passes as long as the call returns without throwing.
		PPCSManager.getInstance(RuntimeEnvironment.getApplication()).WiPN_Query(DID, subscribeServers, "", "");
	}

	@Test
	public void unsubscribingNeedsASubscription() throws Exception {
		waitFor(() -> out.toString().contains("订阅成功！"));
		PPCSManager ppcs = PPCSManager.getInstance(RuntimeEnvironment.getApplication());
		// This DID was never subscribed, so the server finds nothing to remove; the DID saved in
		// setup is then removed from the shared table.
		ppcs.unSub("CAMA-999999-ZZZZZ");
		waitFor(() -> out.toString().contains("取消订阅失败！"));
		ppcs.unSub(DID);
		waitFor(() -> out.toString().contains("取消订阅成功！"));
	}
}
