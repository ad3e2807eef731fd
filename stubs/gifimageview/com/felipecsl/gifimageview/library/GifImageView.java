// A stand-in for the GifImageView library, which no registry serves here: it hands the decoding on to the platform.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An ImageView that shows GIF bytes: ImageDecoder makes an animated drawable of an animated GIF
 * (a still one of anything else), and startAnimation plays it.
 */
public class GifImageView extends ImageView {
	private static final String TAG = "GifImageView";

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null, or bytes that do not decode, clear the image.
	 */
	public void setBytes(byte[] bytes) {
		if (bytes == null) {
			setImageDrawable(null);
			return;
		}
		try {
			setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))));
		} catch (IOException e) {
			Log.e(TAG, "cannot decode " + bytes.length + " bytes", e);
			setImageDrawable(null);
		}
	}

	public void startAnimation() {
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable) {
			((Animatable) drawable).start();
		}
	}
}
