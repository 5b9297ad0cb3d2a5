package hsl.p2pipcam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import hsl.p2pipcam.manager.DataBaseHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/** Input for the tests: saved cameras, stored messages and camera records. */
public class TestSupport {

	/**
	 * Arguments come as column and value pairs, and each value is stored as its string form. An
	 * odd count throws.
	 */
	public static void insert(String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		SQLiteDatabase db = new DataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.insert(table, null, values);
		db.close();
	}

	/** Today (0) or days back (-1 ...) at the given hour. */
	public static long at(int days, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** A record file on the camera: a JPEG of the given size for .jpg names. */
	public static File record(File camera, String name, long time) throws IOException {
		File file = new File(camera, name);
		camera.mkdirs();
		// The content is always a 40x30 JPEG, even for a name that isn't .jpg.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// The modification time decides which day's list the record falls in.
		file.setLastModified(time);
		return file;
	}

	/** Runs the main looper until the condition holds, as background work posts to it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 500 tries, about 10 s of sleeps plus idling.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				// Waits once more so work posted right after the condition also runs before the
				// asserts.
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
