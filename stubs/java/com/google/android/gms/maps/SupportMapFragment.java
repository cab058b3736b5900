// Stand-in for the Maps SDK's SupportMapFragment. Its view lists the markers (no map tiles here); a tap on a
// marker's row is a tap on that marker. getMapAsync hands over the map on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private LinearLayout markerList;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        markerList = new LinearLayout(inflater.getContext());
        markerList.setOrientation(LinearLayout.VERTICAL);
        map.onMarkersChanged = this::showMarkers;
        showMarkers();
        return markerList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) {
            post(callback);
        }
        new Handler(Looper.getMainLooper()).post(map::setLoaded);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            pending.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Lists the map's markers, one row each. */
    void showMarkers() {
        if (markerList == null) return;
        markerList.removeAllViews();
        for (final Marker marker : map.getMarkers()) {
            TextView row = new TextView(markerList.getContext());
            row.setText(marker.getTitle() != null ? marker.getTitle() : marker.getPosition().toString());
            row.setOnClickListener(v -> map.clickMarker(marker));
            markerList.addView(row);
        }
    }
}
