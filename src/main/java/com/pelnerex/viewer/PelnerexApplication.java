/*
 * Application subclass holding one shared list of Caminfomodel entries, which can be replaced
 * through its setter; its lifecycle overrides only call the superclass.
 */
package com.pelnerex.viewer;

import android.app.Application;

import com.pelnerex.viewer.model.Caminfomodel;

import java.util.ArrayList;
import java.util.List;

public class PelnerexApplication extends Application {
	public static final String TAG = "PelnerexApplication";
	private static final String GA_PROPERTY_ID = "UA-00000000-0";
	List<Caminfomodel> CaminfodataSource = new ArrayList<Caminfomodel>();
	public List<Caminfomodel> getCaminfodataSource() {
		return CaminfodataSource;
	}

	/**
	 * Replaces the list reference itself, so lists obtained earlier from the getter no longer
	 * reflect it.
	 */
	public void setCaminfodataSource(List<Caminfomodel> caminfodataSource) {
		CaminfodataSource = caminfodataSource;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
