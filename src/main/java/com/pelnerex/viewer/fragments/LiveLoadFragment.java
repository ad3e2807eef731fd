package com.pelnerex.viewer.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.pelnerex.viewer.activities.LiveStreamFragmentActivity;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;
import com.pelnerex.viewer.utils.Utils;

/**
 * The step of a nine-view grid refresh between tearing the grid down and streaming it again. It
 * shows a spinner for a second, so that the stopped views' read loops see the cleared run flags,
 * then brings the live fragment back. RefreshLiveStream cleared Utils.moreCamera; setting it again
 * makes the new LiveStreamFragment rebuild the grid from the kept templist and group.
 */
public class LiveLoadFragment extends Fragment {
	LiveStreamFragmentActivity parentactivity;
	Handler handler = new Handler();

	private final Runnable reload = new Runnable() {
		@Override
		public void run() {
			DebugReportOnLogcat.ln("LiveLoadFragment ===>>> back to the grid of group " + Utils.groupSelectCamera);
			Utils.moreCamera = true;
			parentactivity.ChangeFragment(1);
		}
	};

	public LiveLoadFragment() {
	}

	public LiveLoadFragment(LiveStreamFragmentActivity parentactivity) {
		this.parentactivity = parentactivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new ProgressBar(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		handler.postDelayed(reload, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(reload);
	}
}
