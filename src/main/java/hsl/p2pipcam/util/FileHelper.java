package hsl.p2pipcam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

public class FileHelper {

	/** The app's picture folder on external storage, ending in a separator. */
	public static final String IMAGE_PATH = Environment.getExternalStorageDirectory()
			.getPath() + File.separator + "p2pipcam" + File.separator + "image" + File.separator;

	/**
	 * Returns null when the file is missing or isn't a decodable image.
	 */
	public static Bitmap decodeImage(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
