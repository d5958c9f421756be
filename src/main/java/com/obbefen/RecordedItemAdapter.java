/*
 * Supplies list rows for the recorded files returned by Util.getRecordFiles, one row per file.
 * Each row is a LinearLayout that holds an icon at index 0 and the file name at index 1. For .avi
 * and .jpg names the icon is a decoded thumbnail bitmap, and a built-in drawable is used when
 * decoding yields null.
 */
package com.obbefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class RecordedItemAdapter extends BaseAdapter {
	public final int ITEM_ICON_VIEW_INDEX=0;
	public final int ITEM_TEXT_VIEW_INDEX=1;
	

	private Context mContext;
	/**
	 * Read once in the constructor, so files added later appear only after a new adapter is built.
	 */
	private File[] file_list;


	public RecordedItemAdapter(Context c) {
		mContext = c;
		file_list = Util.getRecordFiles();
	}

	public int getCount() {
		return file_list.length;
	}

	public Object getItem(int position) {
		File item = null;
		// A position at or past the end returns null instead of throwing.
		if (position < file_list.length) {
			item = file_list[position];
		}
		return item;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemView;
	
		if (convertView == null) {
			itemView = new LinearLayout(mContext);

		} else {
			itemView = (LinearLayout) convertView;
			// A recycled row still holds its old icon and name, so clearing it lets the new
			// children go in at indices 0 and 1.
			itemView.removeAllViews();
		}
		
		itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		itemView.setPadding(5, 5, 5, 5);
		
		
		ImageView imageView;
		TextView file_name;
		imageView = new ImageView(itemView.getContext());
		file_name=new TextView(itemView.getContext());

		File image_or_video = file_list[position];
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setPadding(10, 10, 10, 10);
		if (image_or_video.getName().endsWith(".avi")){
			String thumbnail=Util.getVideoThumbnailFileName(image_or_video.getName());
			final Bitmap b = BitmapFactory.decodeFile(thumbnail);
			// decodeFile returns null when the thumbnail is missing or unreadable, so the generic
			// video icon is shown instead.
			if (b == null) {
				imageView.setImageResource(R.drawable.video_item);
			} else {
				imageView.setImageBitmap(b);
			}
		}
		// A name that ends in neither extension leaves the icon empty.
		if (image_or_video.getName().endsWith(".jpg")) {
			
			String thumbnail=Util.getPhotoThumbnailFileName(image_or_video.getName());
			
			
			final Bitmap b = BitmapFactory.decodeFile(thumbnail);
			if (b == null) {
				imageView.setImageResource(R.drawable.photo_item);
			} else {
				imageView.setImageBitmap(b);
			}
		}
		file_name.setText(image_or_video.getName());
		file_name.setTextSize(16);
		file_name.setTextColor(Color.BLACK);
		file_name.setPadding(10, 10, 10, 10);
		
		
		itemView.addView(imageView,ITEM_ICON_VIEW_INDEX, new LinearLayout.LayoutParams(100,100));
		itemView.addView(file_name,ITEM_TEXT_VIEW_INDEX, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));	
		return itemView;
	}


}
