// Plain stand-in for Google Maps' MapFragment under Robolectric (Google Maps is a renderer, not rebuilt here).
// Its view is an empty FrameLayout; getMap() gives the one GoogleMap kept by this fragment.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public MapFragment() {
	}

	public static MapFragment newInstance() {
		return new MapFragment();
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}
}
