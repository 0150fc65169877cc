/*
 * Shows the About screen, filling a text view with the app's version name read from the package
 * manager. Only the toolbar's close callback acts, finishing the activity, while OK and trash do
 * nothing.
 */
package com.evnovio.dectonehearingtest.gui.app_preferences;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.evnovio.dectonehearingtest.R;

import app.core.ToolbarListener;
import app.ui.ToolbarActivity;

public class ActivityAppPrefAbout extends ToolbarActivity implements ToolbarListener
{
	private void initToolbar(Context context)
	{
		ToolbarActivity activity = (ToolbarActivity) context;
		activity.setToolbarButtons(true, false, false);
		activity.setToolbarTitleText(R.string.about);
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// The content view is set before super.onCreate, matching the other ToolbarActivity
		// subclasses, so the toolbar views exist when initToolbar runs.
		setContentView(R.layout.activity_app_pref_about);
		super.onCreate(savedInstanceState);
		initToolbar(this);

		String versionName = "";
        // If the package lookup fails, versionName stays empty and the text view shows nothing.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The label is the app_version string, a colon and a space, then the package's
			// versionName.
			versionName = getString(R.string.app_version)+": " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
		TextView appVersion = findViewById(R.id.app_version);
		appVersion.setText(versionName);
	}

	@Override public void onOkClicked()
	{
	}
	@Override public void onTrashClicked()
	{
	}

	@Override public void onCloseClicked()
	{
		finish();
	}
}
