/*
 * Creates the app's SQLite database at version 1 with a camera table keyed by DID and a message
 * table of DID, text, time and type rows.
 */
package hsl.p2pipcam.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the saved cameras and the alarm messages stored for them.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	public static final String CAMERA_TABLE = "camera";
	public static final String MESSAGE_TABLE = "message";

	public DataBaseHelper(Context context) {
		super(context, "p2pipcam.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + CAMERA_TABLE
				+ " (did TEXT PRIMARY KEY, name TEXT, user TEXT, password TEXT)");
		// Messages refer to cameras only through the did text; there is no foreign key.
		db.execSQL("CREATE TABLE " + MESSAGE_TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, did TEXT, message TEXT, time INTEGER, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
