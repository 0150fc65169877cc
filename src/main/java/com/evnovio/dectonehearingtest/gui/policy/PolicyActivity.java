/*
 * Shows the privacy policy screen and pads its root by the system bar insets. It wires a back
 * button that finishes the activity and a link that opens the policy page in an external viewer.
 * The static helpers receive the activity explicitly from the lambdas set up in onCreate.
 */
package com.evnovio.dectonehearingtest.gui.policy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evnovio.dectonehearingtest.R;

public final class PolicyActivity extends AppCompatActivity
{
    public final void openUrl(String url, Context context)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the launch work even when the context passed in is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            // Any failure, including no app able to open the URL, ends in a short toast instead of
            // a crash.
            Toast.makeText(context, context.getString(R.string.policy_link_error), Toast.LENGTH_SHORT).show();
        }
    }

    private static final void onPolicyLinkClicked(PolicyActivity activity, View view)
    {
        // The clicked view's context is used for both the launch and the error toast.
        Context context = view.getContext();
        activity.openUrl("https://policy.example/privacy-policy-zh", context);
    }

    private static final void onBackClicked(PolicyActivity activity, View view)
    {
        activity.finish();
    }

    private static final WindowInsetsCompat applyInsets(View v, WindowInsetsCompat insets)
    {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Padding the root by the bar sizes keeps content clear of the status and navigation bars;
        // the insets are returned unchanged.
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.policy_root_layout), (v, insets) -> applyInsets(v, insets));

        TextView buttonBack = findViewById(R.id.policy_button_back);
        buttonBack.setOnClickListener((v) -> onBackClicked(this, v));

        TextView policyLink = findViewById(R.id.policy_link);
        policyLink.setOnClickListener((v) -> onPolicyLinkClicked(this, v));
    }
}
