package com.belvivan.framework;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images named by a path: an absolute file path, a content: or file: URI, or else the name
 * of an asset.
 */
public class MediaUtil {

	/**
	 * Returns null for an empty path and throws when the image cannot be read or decoded.
	 */
	public static Drawable getDrawable(BTForm form, String mediaPath) throws IOException {
		if (mediaPath.length() == 0) {
			return null;
		}
		InputStream in;
		if (mediaPath.startsWith("/")) {
			in = new FileInputStream(mediaPath);
		} else if (mediaPath.startsWith("content:") || mediaPath.startsWith("file:")) {
			in = form.getContentResolver().openInputStream(Uri.parse(mediaPath));
		} else {
			in = form.getAssets().open(mediaPath);
		}
		try {
			Drawable drawable = Drawable.createFromStream(in, mediaPath);
			if (drawable == null) {
				throw new IOException("Unable to decode " + mediaPath);
			}
			return drawable;
		} finally {
			in.close();
		}
	}
}
