/*
 * Full-screen photo viewer that pages through the photo URLs passed in the intent and can delete
 * the photo on screen from the owner's album. The caller supplies the index, data and self extras,
 * and self equal to 1 shows the delete button. Deleting asks for confirmation, then runs
 * PhotoNet.delPhoto on a DelPhotoThread. The thread reports back through the static handler with
 * code 7000, the result code and the URL. On success the handler removes that URL and resets to
 * the first photo, or closes the viewer when no photos remain.
 */
package com.lorsanor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telbevel.yuanyuan.R;
import com.lorsanor.MyProfile;
import com.lorsanor.net.PhotoNet;
import com.lorsanor.ui.adapter.GalleryAdapter;
import com.lorsanor.ui.view.CustGalleryView;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class AlbumActivity extends BaseActivity {

	final private static String TAG = "AlbumActivity";
	private CustGalleryView gallery; // 自定义空间显示图片
	private GalleryAdapter adapter; // 图片适配器
	/**
	 * Position of the photo on screen. The selection listener keeps it in sync and the delete
	 * dialog reads it.
	 */
	private int pictureIndex; // 显示图片的编号
	private ArrayList<String> urls;

	private TextView tvPager;
	private int len; // 显示图片的数量
	private ImageButton ibDel;
	/**
	 * Static so DelPhotoThread can post to it. It points at whichever AlbumActivity last ran
	 * onCreate.
	 */
	public static Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		
		Intent intent = getIntent();
		// index defaults to 0 and is reset to 0 below when it is past the end of the list.
		pictureIndex = intent.getIntExtra("index", 0);
		urls = intent.getStringArrayListExtra("data");
		int self = intent.getIntExtra("self", 0);
		
		ibDel = (ImageButton)findViewById(R.id.album_ib_del);
		if (1 == self) {
			ibDel.setVisibility(View.VISIBLE);
		} else {
			ibDel.setVisibility(View.GONE);
		}
		
		ibDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(AlbumActivity.this)
						.setTitle("删除照片")
						.setMessage("您确定删除这张照片吗？")
						.setPositiveButton(
								"删除",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Log.i("del photo", "pictureIndex="+pictureIndex+"urls size="+urls.size());
										if (null!=urls
												&& pictureIndex < urls.size()) {
											// The account comes from the file store first, and
											// from MyProfile when that returns null. Element 0
											// must be non-empty, and element 1 is passed on as the
											// password.
											String[] account = FileUtils
													.readAccount(getApplicationContext());
											if (null == account) {
												// 如果filesDir不存在,则读MyProfile
												account = MyProfile
														.getAccount(getApplicationContext());
											}
											if (null != account
													&& !account[0].equals("")) {
												Thread t = new DelPhotoThread(
														AlbumActivity.this,
														urls.get(pictureIndex),
														account[1]);
												t.start();
												
											} else {
												CommonUtils
														.toast(getApplicationContext(),
																getString(R.string.del_photo_fail));
											}
										} else {
											// An index past the end closes the viewer instead of
											// deleting.
											back();
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
									}
								}).create().show();
			}
		});

		// The data extra must be present, because its size is read here.
		len = urls.size();
		// Example: index 5 with 3 URLs starts on the first photo and shows 1/3.
		if (pictureIndex >= len) {
			pictureIndex = 0;
		}
		tvPager = (TextView)findViewById(R.id.album_tv_pager);
		gallery = (CustGalleryView) findViewById(R.id.album_ga_display);
		adapter = new GalleryAdapter(getApplicationContext(), urls, self);
		gallery.setAdapter(adapter);
		gallery.setSelection(pictureIndex);
		tvPager.setText(new StringBuilder().append(pictureIndex+1).append("/").append(len).toString());
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				pictureIndex = position;
				tvPager.setText(new StringBuilder().append(pictureIndex+1).append(" / ").append(len).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 7000: // 删除照片 
					int retCode = msg.arg1;
					if(retCode==0){
						// Looked up by URL rather than by position, since pictureIndex may have
						// moved while the thread ran. A URL that is no longer in the list still
						// shows the success toast.
						int index = urls.indexOf(msg.obj);
						if (index >= 0) {
							// Removes the photo the thread deleted, then jumps back to the
							// first photo. An emptied list closes the viewer.
							urls.remove(index);
							if (urls.size()==0) {
								back();
							} else {
								pictureIndex = 0;
								len = urls.size();
								tvPager.setText(new StringBuilder().append(pictureIndex+1).append(" / ").append(len).toString());
								gallery.setSelection(pictureIndex);
								adapter.notifyDataSetChanged();
							}
						}
						CommonUtils.toast(getApplicationContext(), 
								getString(R.string.del_photo_success));
					}else{
						CommonUtils.toast(getApplicationContext(),
								getString(R.string.del_photo_fail));
					}
					break;
				default:
					break;
				}
			}
		};
	}
	
	class DelPhotoThread extends Thread {
		private Context context;
		private String url;
		private String pwd;
		
		public DelPhotoThread(Context context,String url,String pwd){
			this.context = context;
			this.url = url;
			this.pwd = pwd;
		}
		@Override
		public void run(){
			// 20 is the code reported when delPhoto throws. The handler treats anything but 0 as
			// failure.
			int retCode = 20;
			try {
				retCode = PhotoNet.delPhoto(context, url,pwd);
			} catch (Exception e) {
				Logger.e(TAG, "delete photo fail.", e);
			}
			handler.sendMessage(handler.obtainMessage(7000, retCode, 0, url));
		}
	}

	/**
	 * Hands the launching intent back with RESULT_OK. Used by back press, by an emptied list and
	 * by an out-of-range delete.
	 */
	protected void back() {
		Intent intent = getIntent();
		setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	@Override
	public void onBackPressed() {
		back();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page and session tracking calls are paired with the ones in onPause under the same TAG.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
}
