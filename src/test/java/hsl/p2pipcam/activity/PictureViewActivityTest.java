/*
 * Opens the picture viewer on a JPEG written to external storage and checks the screen: the image
 * view holds the decoded picture, the header's left button reads Back, and the function button is
 * hidden.
 */
package hsl.p2pipcam.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import hsl.humax.R;
import hsl.p2pipcam.TestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureViewActivityTest {

	@Test
	public void showsThePictureUnderAHeaderWithBackOnly() throws Exception {
		File jpeg = TestSupport.record(Environment.getExternalStorageDirectory(), "p.jpg", 0);
		Intent intent = new Intent().putExtra("filePath", jpeg.getPath());
		// The file path reaches the activity only through the filePath extra; setup runs the
		// lifecycle through resume before any view is read.
		PictureViewActivity activity = Robolectric.buildActivity(PictureViewActivity.class, intent).setup().get();

		Bitmap picture = ((BitmapDrawable) activity.<ImageView>findViewById(R.id.picture).getDrawable()).getBitmap();
		assertEquals(40, picture.getWidth());
		assertEquals(30, picture.getHeight());
		assertEquals("Back", activity.<Button>findViewById(R.id.back_btn).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.function_btn).getVisibility());
		System.out.println("EXT " + Environment.getExternalStorageDirectory());
	}
}
