/*
 * Runs a tap-through help overlay. A tap anywhere in next_area increments step, hides the step
 * views, then reveals that step's views and shows the matching help_hearing_test string. The
 * fourth tap (step 4) finishes the activity. The next and done buttons appear only as pictures and
 * never respond to clicks.
 */
package com.evnovio.dectonehearingtest.gui.hearing_test;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.extended.ExtApplication;
import com.evnovio.dectonehearingtest.gui.customviews.NoiseLevelView;

public class ActivityHelp extends AppCompatActivity
{
	private FrameLayout stepLayout;
	private NoiseLevelView noiseView;
	private TextView titleText;
	private TextView messageText;
	private Button nextButton;
	private Button doneButton;
	private ImageView stepImage;
	/**
	 * Indexes both the help string array and the switch cases, starting at the first string.
	 */
	private int step = 0;

	private void hideStepViews()
	{
		stepImage.setVisibility(View.INVISIBLE);
		stepLayout.setVisibility(View.INVISIBLE);
		noiseView.setVisibility(View.INVISIBLE);
		titleText.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// Reads the help strings through the application context, so ExtApplication.onCreate must
		// already have run.
		Context context = ExtApplication.getContext();
		String[] helpStrings = context.getResources().getStringArray(R.array.help_hearing_test);
		stepImage = this.findViewById(R.id.step_image);
		stepLayout = this.findViewById(R.id.step_noiseview);
		noiseView = this.findViewById(R.id.noise_level_view);
		titleText = this.findViewById(R.id.title_text);
		messageText = this.findViewById(R.id.message);
		nextButton = this.findViewById(R.id.button_next);
		doneButton = this.findViewById(R.id.button_done);
		// Disable the buttons so nothing behind can activate
		nextButton.setClickable(false);
		doneButton.setClickable(false);

		// Clicking on any area of the activity advances to the next step once
		ViewGroup clickArea = this.findViewById(R.id.next_area);
		// Step 0 shows only the noise view and title besides the message.
		noiseView.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		messageText.setText(helpStrings[step]);
		clickArea.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				step++;
				// Clears the previous step's views first so only the current step's views stay
				// visible. messageText is not among them and stays visible throughout.
				hideStepViews();
				switch (step) {
				case 1:
					stepImage.setVisibility(View.VISIBLE);
					stepLayout.setVisibility(View.VISIBLE);
					messageText.setText(helpStrings[step]);
					break;

				case 2:
					nextButton.setVisibility(View.VISIBLE);
					messageText.setText(helpStrings[step]);
					break;

				case 3:
					doneButton.setVisibility(View.VISIBLE);
					messageText.setText(helpStrings[step]);
					break;

				// Step 4 reads no string, so the array needs only indices 0 to 3. Taps arriving
				// after finish raise step past 4 and match no case.
				case 4:
					finish();
					break;
				}
			}
		});
	}

}
