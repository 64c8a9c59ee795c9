/*
 * A plain Gallery that adds only the attribute-set constructor; the deprecation warning for using
 * Gallery is suppressed for the whole class.
 */
package com.lorsanor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The photo viewer's horizontal gallery (AlbumActivity), usable from XML.
 */
@SuppressWarnings("deprecation")
public class CustGalleryView extends Gallery {

	public CustGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
