/*
 * Lets a fragment take a photo with the camera or pick one from the gallery through a popup at the
 * bottom of the screen. ShowPop1 must run before any click, because onClick dismisses the popup
 * that ShowPop1 built. Choosing the camera first fixes the target file, and getFilePath and
 * getImgUri return it once the fragment's onActivityResult receives cameraRequest. getUrl then
 * copies a local file into another folder.
 */
package com.bradetra.anjia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bradetra.anjia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a photo for a fragment: a popup offers the camera or the album, and the fragment's
 * onActivityResult gets the album or camera request code. A camera shot goes to getFilePath()
 * (its Uri is getImgUri()); getUrl copies a picked file into the upload folder.
 */
public class SelectPhotoUtils implements View.OnClickListener {
	private final Activity activity;
	private final Fragment fragment;
	private final String photoDir;
	private final int albumRequest;
	private final int cameraRequest;
	private PopupWindow popup;
	/**
	 * Set only when the camera is chosen. It is null before that and afterwards keeps the path of
	 * the latest shot.
	 */
	private String filePath;
	private Uri imgUri;

	/** photoDir: where camera shots go; null for the ANjia/camera folder on external storage. */
	public SelectPhotoUtils(Activity activity, Fragment fragment, String photoDir, int albumRequest,
			int cameraRequest) {
		this.activity = activity;
		this.fragment = fragment;
		// With a null photoDir, shots go to ANjia/camera under the external storage root.
		this.photoDir = photoDir != null ? photoDir : Environment.getExternalStorageDirectory()
				+ File.separator + "ANjia" + File.separator + "camera";
		this.albumRequest = albumRequest;
		this.cameraRequest = cameraRequest;
	}

	/** Shows the take photo / album / cancel popup at the bottom of the screen. */
	public void ShowPop1(View parent) {
		View v = LayoutInflater.from(activity).inflate(R.layout.pw_select_photo, null);
		v.findViewById(R.id.tv_take_photo).setOnClickListener(this);
		v.findViewById(R.id.tv_picture).setOnClickListener(this);
		v.findViewById(R.id.tv_cancle).setOnClickListener(this);
		popup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setAnimationStyle(R.style.popwin_anim_style);
		popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// Every button, cancel included, closes the popup first; cancel does nothing more.
		popup.dismiss();
		if (v.getId() == R.id.tv_take_photo) {
			File dir = new File(photoDir);
			dir.mkdirs();
			// The current time in milliseconds names the file, so two shots get different names
			// unless both are taken in the same millisecond.
			File photo = new File(dir, System.currentTimeMillis() + ".jpg");
			filePath = photo.getPath();
			imgUri = Uri.fromFile(photo);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full picture to imgUri rather than return a
			// thumbnail, so the caller reads the image from filePath.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
			// Started from the fragment rather than the activity, so the result arrives in the
			// fragment's onActivityResult with cameraRequest.
			fragment.startActivityForResult(intent, cameraRequest);
		} else if (v.getId() == R.id.tv_picture) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			// Picks from the shared image collection, limited to image types; the result comes
			// back with albumRequest.
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			fragment.startActivityForResult(intent, albumRequest);
		}
	}

	public String getFilePath() {
		return filePath;
	}

	public Uri getImgUri() {
		return imgUri;
	}

	/** Copies the file at filePath to dir/name and gives the copy's path. */
	public String getUrl(Context context, String dir, String filePath, String name) throws IOException {
		// dir must already exist, since nothing here creates it, and an existing file with the
		// same name is overwritten.
		File copy = new File(dir, name);
		InputStream in = new FileInputStream(filePath);
		OutputStream out = new FileOutputStream(copy);
		try {
			byte[] buf = new byte[8192];
			// Copies in 8 KB chunks until read reports end of stream.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		return copy.getPath();
	}
}
