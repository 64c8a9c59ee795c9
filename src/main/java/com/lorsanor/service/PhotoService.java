/*
 * Lists one user's album photos by fetching them from the API and turning each element of the
 * reply's photos array into a Photo that carries only its url. A single unsigned request; any
 * parsing beyond the url is left to later code.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.domain.Photo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Life photo albums.
 */
public class PhotoService {

	/**
	 * Used only to build the common params.
	 */
	private Context context;
	static final String TAG = "PhotoService";

	public PhotoService(Context context) {
		this.context = context;
	}

	// 获取生活照
	public List<Photo> getAlbum(int userId, int flag) {
		// flag 1 lists every photo (one's own wall), 0 only the reviewed ones. The list is
		// mutable; null on failure or an empty album.
		List<Photo> ret = null;
		String url = Constant.URL_API + "album/get";
		HttpHelper hh = new HttpHelper();

		Map<String, Object> params = ParamUtils.getParams(context);
		// userId is whatever the caller passes, so this also lists other users' albums, not only
		// the current user's.
		params.put("user_id", userId);
		params.put("flag", flag);

		String strRet = hh.getHtml(url, params, null);
		if (!TextUtils.isEmpty(strRet)) {
			JSONObject jsonRet = CommonUtils.convertResp(strRet);
			int retCode = jsonRet.optInt("ret_code", 10);
			if (retCode == 0) {
				JSONObject data = jsonRet.optJSONObject("data");
				JSONArray photos = data.optJSONArray("photos");
				// An empty or missing photos array leaves ret null rather than an empty list.
				if (photos != null && photos.length() > 0) {
					ret = new ArrayList<Photo>();
					for (int i = 0; i < photos.length(); i++) {
						JSONObject obj = photos.optJSONObject(i);
						// Elements that are not JSON objects are skipped, so the list can be
						// shorter than the array.
						if (obj != null) {
							Photo photo = new Photo();
							// optString gives an empty url when the field is missing, and the
							// Photo is added anyway.
							photo.setUrl(obj.optString("url"));
							ret.add(photo);
						}
					}
				}
			}
		}
		return ret;
	}

}
