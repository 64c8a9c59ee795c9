/*
 * Shows one full-size photo per gallery page from a caller-owned list of urls. Unlike the list
 * adapters, it registers no scroll listener, so getView itself starts the download for each
 * uncached page. The finished task then finds the page's ImageView inside the parent by its url
 * tag.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 照片浏览：每张照片一个铺满的 ImageView，照片在后台下载。列表为调用者的对象，删除后通知刷新即可。
 */
@SuppressWarnings("deprecation")
public class GalleryAdapter extends CustBaseAdapter {

	private Context context;
	private ArrayList<String> urls;

	public GalleryAdapter(Context context, ArrayList<String> urls, int self) {
		this.context = context;
		this.urls = urls;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The shorter screen side, so a decoded photo is at least screen-sized on both axes; for
		// example, 720 for a 720x1280 screen.
		imageSize = Math.min(dm.widthPixels, dm.heightPixels);
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only an ImageView can be reused, since getView never builds anything else.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		String url = urls.get(position);
		imageView.setTag(url);
		Bitmap bitmap = getBitmapFromMemoryCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(android.R.drawable.ic_menu_gallery);
			loadImage(context, parent, url, imageSize);
		}
		return imageView;
	}
}
