/*
 * Obtains the record-audio permission for fragment subclasses and reports the outcome through
 * onPermissionGranted and onPermissionDenied. requestRecordAudioPermission reports a grant at once
 * if the permission is held. Otherwise it asks the system, or below API 23 shows the settings
 * dialog. onRequestPermissionsResult handles the answer; when a denial can no longer be asked
 * again, it offers the app settings screen, and onActivityResult checks the permission after that
 * screen returns. Back presses are never consumed.
 */
package app.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import util.Logger;
import app.core.BackInterceptor;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.extended.ExtApplication;

public class PermissionFragment extends Fragment implements BackInterceptor {

    /**
     * The two request codes tell a return from the settings screen apart from a permission answer.
     */
    private static final int REQUEST_CODE_SETTINGS = 1785;
    private static final int REQUEST_CODE_RECORD_AUDIO = 3752;

    /**
     * Set from shouldShowRequestPermissionRationale just before the request. The result handler
     * shows the settings dialog only when the rationale was false both before the request and
     * after the denial.
     */
    private boolean askedForPermission = false;

    /**
     * The dialog cannot be dismissed by touching outside it or pressing back, so the user must
     * choose one of its buttons.
     */
    private void showSettingsDialog() {
        // Offers to open the app settings so that the microphone permission can be granted there
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_settings_title)
                .setCancelable(false)
                .setMessage(R.string.permission_settings_message)
                .setPositiveButton(R.string.permission_settings_open,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + ExtApplication.getContext().getPackageName()));
                                    // The result returns to onActivityResult with
                                    // REQUEST_CODE_SETTINGS.
                                    startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(R.string.permission_settings_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing the negative button counts as a denial.
                                onPermissionDenied(Manifest.permission.RECORD_AUDIO);
                                dialog.cancel();
                            }
                        }).create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.log("ExtFragment", "onRequestPermissionsResult = " + requestCode + "  " + permissions.length + "  " + grantResults.length, true);
        // Check which request we're responding to
        if(permissions.length == 0) return;
        if (requestCode == REQUEST_CODE_RECORD_AUDIO
                && permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
            // Only the first entry is examined, since one permission is requested.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.log("ExtFragment", "onRequestPermissionsResult = GRANTED", true);
                onPermissionGranted(permissions[0]);
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) && !askedForPermission) {
                //user has selected always deny option, ask for permission from settings
                showSettingsDialog();
            } else {
                // Covers a denial that can still be asked again, and a denial right after the user
                // was shown a rationale.
                onPermissionDenied(permissions[0]);
            }
        }
    }

    /**
     * Called on a grant, including when the permission was already held.
     */
    protected void onPermissionGranted(String permission){
        // Overridden by subclasses
    }

    protected void onPermissionDenied(String permission){
        // Overridden by subclasses
    }

    /**
     * Returns true only if the permission is already held. false means the answer arrives later
     * through the callbacks.
     */
    public boolean requestRecordAudioPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            Logger.log("ExtFragment","requestRecordAudioPermission",true);
            onPermissionGranted(Manifest.permission.RECORD_AUDIO);
            return true;
        } else {
            if (Build.VERSION.SDK_INT < 23) {
                showSettingsDialog();
                return false;
            }
            // Read before requesting, because the rationale flag changes with the user's answer.
            askedForPermission = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_CODE_RECORD_AUDIO);
            return false;
        }
    }

    @Override
    public boolean interceptBackPress() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SETTINGS) {
            // checkSelfPermission returns either granted or denied, so exactly one of the two
            // callbacks below runs.
            if (androidx.core.content.ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                onPermissionDenied(Manifest.permission.RECORD_AUDIO);
            }

            //check for audio permission again
            if (androidx.core.content.ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // permission has been granted, continue as usual
                Logger.log("ExtFragment", "onActivityResult", true);
                onPermissionGranted(Manifest.permission.RECORD_AUDIO);
            }
        }
    }
}
