/*
 * Appends timestamped UTF-8 lines to one log file on external storage, creating its folder first
 * when needed.
 */
package hsl.p2pipcam.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's log file on external storage.
 */
public class DBLog {

	public static final String LOG_PATH = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + "p2pipcam" + File.separator + "log.txt";

	/**
	 * Synchronized so concurrent writers don't interleave lines; an I/O failure prints its stack
	 * trace and the line is lost.
	 */
	public static synchronized void writeLoseMesage(String message) {
		File file = new File(LOG_PATH);
		file.getParentFile().mkdirs();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
			writer.write(time + " " + message + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
