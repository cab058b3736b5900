package com.wellelor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Asks for the camera permission on behalf of its camera screen. The answer goes to the host's
 * onRequestPermissionsResult under request code 1 (camera), which starts the camera or shows the
 * permission error.
 */
public class CameraPermissionFragment extends Fragment {

    public static boolean isPermissionNeeded(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    public static CameraPermissionFragment newInstance() {
        return new CameraPermissionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked once per fragment; a re-created fragment after rotation does not ask again.
        if (savedInstanceState == null && isPermissionNeeded(requireContext())) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CAMERA}, 1);
        }
    }
}
