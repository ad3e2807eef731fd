package com.pelnerex.viewer;

/**
 * Callback pair; implementers handle the sucess and error outcomes separately.
 */
public interface ImjpegViewListener {
	public abstract void sucess();

	public abstract void error();

	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
}
