package com.pelnerex.viewer;

/**
 * Callback pair; implementers handle the success and error outcomes separately.
 */
public interface ImjpegViewListener {
	public abstract void success();

	public abstract void error();

	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
}
