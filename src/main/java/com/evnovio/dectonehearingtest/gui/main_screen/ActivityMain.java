/*
 * Hosts the app's main screen: a radio group switches between the home, profile list and options
 * fragments, and the activity handles their callbacks to open a profile, the store page, a
 * feedback mail or the about screen. onCreate reads the first-start flag from default shared
 * preferences and then calls setupMainView. setupMainView clears that flag and, until the policy
 * has been accepted, shows a policy dialog that cannot be cancelled. The splash activity reads the
 * same preferences, so clearing sp_first_start here is what lets later launches skip the splash
 * delay.
 */
package com.evnovio.dectonehearingtest.gui.main_screen;

import home.HomeFragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ui.ToolbarActivity;
import android.preference.PreferenceManager;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.extended.ExtApplication;
import com.evnovio.dectonehearingtest.gui.app_preferences.ActivityAppPrefAbout;
import com.evnovio.dectonehearingtest.gui.policy.PolicyActivity;
import com.evnovio.dectonehearingtest.gui.view_profile.ActivityProfile;

import java.util.Locale;

public class ActivityMain
extends ToolbarActivity
implements ProfileListFragment.ProfileSelectListener, MainOptionsFragment.OptionSelectListener
{
    /**
     * Default shared preferences of the application context, shared by key with the splash
     * activity.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ExtApplication.getContext());
    /**
     * Holds sp_first_start as read in onCreate; the initial true is replaced before setupMainView
     * runs.
     */
    private boolean firstStart = true;

    private void setupMainView()
    {
        // 设置 Toolbar 按钮与标题
        setupToolbar(this);

        // 绑定导航按钮
        RadioGroup radioGroup = findViewById(R.id.am_button_group);
        // The listener must be registered before the check call below, otherwise the initial Home
        // selection would not load a fragment.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // 根据选中项显示对应 Fragment
                if (checkedId == R.id.am_btn_log)
                {
                    // Each selection builds a new fragment, so switching tabs never reuses an
                    // earlier instance's state.
                    showFragment(new HomeFragment(), false);
                }
                if (checkedId == R.id.am_btn_profiles)
                {
                    showFragment(new ProfileListFragment(), false);
                }
                if (checkedId == R.id.am_btn_options)
                {
                    showFragment(new MainOptionsFragment(), false);
                }
            }
        });

        // 默认加载 Home 页面
        radioGroup.check(R.id.am_btn_log);

        // Only a first launch writes the flag; once it is false, the splash activity opens this
        // screen without its 3 second delay.
        if (firstStart)
        {
            prefs.edit().putBoolean("sp_first_start", false).apply();
        }

        // Runs on every start until accept is tapped, so declining or closing the app brings the
        // dialog back next time.
        if (!prefs.getBoolean("sp_policy_confirmed", false))
        {
            showPolicyDialog();
        }
    }

    /**
     * 用户接受政策
     * @param dialog the dialog
     * @param which the clicked button
     */
    private void onPolicyAccepted(DialogInterface dialog, int which)
    {
        // Storing the flag is what stops showPolicyDialog from being called on later starts.
        prefs.edit().putBoolean("sp_policy_confirmed", true).apply();
        dialog.dismiss();
    }

    /**
     * 用户拒绝政策
     * @param dialog the dialog
     * @param which the clicked button
     */
    private void onPolicyDeclined(DialogInterface dialog, int which)
    {
        // Closes the main screen without storing anything, so the policy flag stays false.
        finish();
    }

    /**
     * 显示政策对话框
     */
    private void showPolicyDialog()
    {
        String link = getString(R.string.policy_link);
        // The link text is inserted into the policy message, so it is searched for again below to
        // place the clickable span.
        String message = getString(R.string.policy_text, link);

        SpannableString spannable = new SpannableString(message);
        int start = message.indexOf(link);
        // If the formatted message does not contain the link (indexOf returns -1), the message is
        // shown as plain text with no clickable part.
        if (start >= 0)
        {
            spannable.setSpan(new ClickableSpan()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(ActivityMain.this, PolicyActivity.class);
                    startActivity(intent);
                }
            }, start, start + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // 16 dp converted to pixels; at density 2.0 this gives 32 px on each side.
        int padding = (int)(16 * getResources().getDisplayMetrics().density);
        TextView messageView = new TextView(this);
        messageView.setText(spannable);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setPadding(padding, padding, padding, padding);

        // Not cancelable, so back or an outside tap cannot dismiss it; only accept or decline
        // closes it.
        new AlertDialog.Builder(this)
                .setView(messageView)
                .setPositiveButton(R.string.accept, (dialog, which) -> onPolicyAccepted(dialog, which))
                .setNegativeButton(R.string.decline, (dialog, which) -> onPolicyDeclined(dialog, which))
                .setCancelable(false)
                .show();
    }

    @Override
    public void onProfileSelected(String profileId)
    {
        // The selected profile's id is carried to the profile screen as an intent extra.
        Intent intent = ActivityProfile.createIntent(this, profileId);
        startActivity(intent);
    }

    public void setupToolbar(Context context)
    {
        // The cast throws ClassCastException unless the context is a ToolbarActivity; this class
        // passes itself.
        ToolbarActivity activity = (ToolbarActivity) context;
        activity.setToolbarButtons(false, false, true);
        activity.setToolbarTitleText(R.string.toolbar_title_main);
    }

    @Override
    public void onOptionSelected(int option)
    {
        Intent intent;
        // Option numbers follow MainOptionsFragment's mapping: 1 rate, 2 feedback, 3 about.
        switch (option)
        {
            case 1:
                // 打开应用商店页面
                Intent intentStore = new Intent(Intent.ACTION_VIEW);
                String id = getPackageName();
                // Opens the store listing for this app's own package; if no app handles market
                // URIs, the catch below shows a toast instead.
                intentStore.setData(Uri.parse("market://details?id=" + id));
                try
                {
                    startActivity(intentStore);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(this, getString(R.string.rate_start_failed), Toast.LENGTH_LONG).show();
                }
                break;

            case 2:
                // 发送反馈（带版本和设备信息）
                try
                {
                    Intent intentMail = new Intent(Intent.ACTION_SENDTO);
                    intentMail.setData(Uri.parse("mailto:"));
                    intentMail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                    intentMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));

                    // The feedback_text resource must take five arguments in this order: OS
                    // release, app version string, brand, model, manufacturer.
                    String text = String.format(
                            Locale.getDefault(),
                            getString(R.string.feedback_text),
                            Build.VERSION.RELEASE,
                            "1.0.2",
                            Build.BRAND,
                            Build.MODEL,
                            Build.MANUFACTURER);
                    intentMail.putExtra(Intent.EXTRA_TEXT, text);
                    // Wrapping the mailto SENDTO intent in a chooser lets the user pick among the
                    // apps that match it.
                    startActivity(Intent.createChooser(intentMail, getString(R.string.feedback_intent_title)));
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(this, getString(R.string.feedback_start_failed), Toast.LENGTH_LONG).show();
                }
                break;

            case 3:
                // 打开“关于”页面
                intent = new Intent(this, ActivityAppPrefAbout.class);
                startActivity(intent);
                break;

            default:
                // Reached when MainOptionsFragment sends 0, which it does for any view id it does
                // not recognise.
                throw new IllegalArgumentException("Missing item in settings");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        // Read before setupMainView, which uses it to decide whether to clear the stored flag.
        firstStart = prefs.getBoolean("sp_first_start", true);
        // The splash activity sets this key to true just before opening this screen; it is reset
        // to false here.
        prefs.edit().putBoolean("sp_first_current_start", false).apply();

        // 启动主界面逻辑
        setupMainView();
    }
}
