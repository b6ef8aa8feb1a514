/*
 * Shows a live camera preview and takes one photo per press of the shot button. A press disables
 * the button and asks CameraSurfacePreview to take a picture, with this activity as the callback.
 * onPictureTaken writes the JPEG bytes to a timestamped file under DCIM on external storage,
 * restarts the preview, and then either re-enables the button after a failed write or opens
 * PhotoActivity with the file's path and name. onResume re-enables the button when the screen
 * returns, and the title-bar back image closes the activity.
 */
package com.chinamobile.iot.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraActivity  extends Activity implements View.OnClickListener ,Camera.PictureCallback{
   private static final String TAG = "Robin";
   /**
    * Set in getOutputMediaFile and read again in startPhotoActivity, so the "name" extra matches
    * the file just written.
    */
   private String timeStamp;
   private Button photograph;
   private CameraSurfacePreview mCameraSurPreview = null;
   private ImageView cBtnLeft;
   private File picDir;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		
      FrameLayout preview = (FrameLayout) findViewById(R.id.surface);
      mCameraSurPreview = new CameraSurfacePreview(this);
      preview.addView(mCameraSurPreview);
      
      cBtnLeft = (ImageView) findViewById(R.id.btnLeft_titlelayout);
      photograph= (Button) findViewById(R.id.photograph);
      photograph.setOnClickListener(this);
      cBtnLeft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

        switch (v.getId()) {
        case R.id.btnLeft_titlelayout:
        	  finish(); 
            break;
        case R.id.photograph:
          // The button is disabled in both branches so only one capture runs at a time; with no
          // preview it stays disabled until the next onResume.
          if (mCameraSurPreview == null) {
              photograph.setEnabled(false);
          } else {
              photograph.setEnabled(false);
              mCameraSurPreview.takePicture(this);
          }
          break;
      }
}

	private File getOutputMediaFile() {

		picDir = Environment.getExternalStorageDirectory();
		String pDir = picDir + "/DCIM";

		// Names have one-second resolution, so two shots in the same second map to the same path
		// and the later write replaces the earlier one.
		timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
        LogFactory.d("test", picDir.getPath());
		return new File(pDir + File.separator + timeStamp + ".jpg");
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		File pictureFile = getOutputMediaFile();
		boolean saved = false;
		try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
			fos.write(data);
			saved = true;
		} catch (FileNotFoundException e) {
			LogFactory.d(TAG, "File not found: " + e.getMessage());
		} catch (IOException e) {
			LogFactory.d(TAG, "Error accessing file: " + e.getMessage());
			saved = false;
		}
		// Camera stops its preview after takePicture, so it is restarted here whether or not the
		// save worked.
		camera.startPreview();
		// PhotoActivity is started only if the write above succeeded; otherwise the button is
		// enabled again for another shot.
		if (!saved) {
			photograph.setEnabled(true);
			return;
		}
		startPhotoActivity(pictureFile.getAbsolutePath());
	}

	@Override
	protected void onResume() {
		// After a successful save the button stays disabled while PhotoActivity is open; returning
		// to this screen enables it again.
		photograph.setEnabled(true);
		super.onResume();
	}
	
	private void startPhotoActivity(String path) {
				Intent intent = new Intent();
				// PhotoActivity receives the absolute file path, the file name built from the same
				// timeStamp, and the flag string "2".
				intent.putExtra("path", path);
				intent.putExtra("name", timeStamp + ".jpg");
				intent.putExtra("flag", "2");
				intent.setClass(CameraActivity.this,
						PhotoActivity.class);
				startActivity(intent);
	}

}
