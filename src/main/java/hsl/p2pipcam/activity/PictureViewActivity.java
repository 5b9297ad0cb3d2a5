/*
 * Shows one image: it decodes the file named by the "filePath" extra with FileHelper.decodeImage,
 * sets it on the SuperImageView, and hides the header's function button.
 */
package hsl.p2pipcam.activity;

import android.graphics.Bitmap;
import android.os.Bundle;

import hsl.humax.R;
import hsl.p2pipcam.component.SuperImageView;
import hsl.p2pipcam.util.FileHelper;

public class PictureViewActivity extends BaseActivity{

	private SuperImageView imageView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_screen);
		initHeaderView();
		setTitleText(getResources().getString(R.string.check_localpic));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		imageView = (SuperImageView) findViewById(R.id.picture);
		String path = getIntent().getStringExtra("filePath");
		Bitmap bitmap = FileHelper.decodeImage(path);
		imageView.setImageBitmap(bitmap);
	}
	
	
}
