/*
 * Sets each brand's name and starts an asynchronous BitmapUtils load of its image URL into the
 * row's image view. A single BitmapUtils, configured in the constructor, serves every row.
 */
package com.bradetra.anjia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradetra.anjia.R;
import com.bradetra.anjia.model.CarModel;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.List;

/**
 * Rows of the car brand list: the brand's image, loaded through BitmapUtils, and its name.
 */
public class CarNameAdapter extends RowAdapter<CarModel> {
	private final BitmapUtils bitmapUtils;

	public CarNameAdapter(Context context, List<CarModel> list) {
		super(context, list, R.layout.carnameitem);
		bitmapUtils = new BitmapUtils(context);
		// The same default drawable shows while loading and after a failed load.
		bitmapUtils.configDefaultLoadingImage(R.drawable.defaultimage);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.defaultimage);
	}

	@Override
	protected void bind(View row, CarModel item, int position) {
		((TextView) row.findViewById(R.id.name)).setText(item.getName());
		// Each bind, including one for a reused row, calls display again, so the image view is
		// pointed at this item's URL.
		bitmapUtils.display((ImageView) row.findViewById(R.id.img), item.getImgurl(),
				new BitmapLoadCallBack<ImageView>() {
					@Override
					public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom from) {
						// Because the callback is overridden, the loaded bitmap is set on the view
						// here.
						container.setImageBitmap(bitmap);
					}

					@Override
					public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
					}
				});
	}
}
