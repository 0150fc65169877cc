/*
 * Shows one saved hearing profile as left and right audiogram charts with summary texts, and lets
 * the user overlay another saved profile or a built-in preset for comparison. onCreate loads the
 * viewed profile's thresholds and the list of the other profiles. onCreateView renders both charts
 * with the viewed profile as series 0, fills the summary texts from AudiogramResultData, and
 * builds a pager with one page per other profile. Choosing a page or a preset radio button draws
 * series 1, updates the means and switches to the results panel. Reset or index -1 removes series
 * 1 and returns to the summary panels, while toolbar callbacks export the chart area to a PNG for
 * an email or delete the profile after confirmation.
 */
package com.evnovio.dectonehearingtest.gui.view_profile;

import app.chart.AudiogramView;
import audiogram.AudiogramResultData;
import androidx.core.content.ContextCompat;
import app.hearing.Profile;
import app.hearing.ProfileManager;
import app.ui2.LabeledButtonFragment;
import app.ui2.LevelFragment.LevelListener;
import app.ui2.TestPagerAdapter;
import session.UserSession;
import app.ui.ToolbarActivity;
import app.ui.ToolbarFragment;
import util.AppStorage;
import util.AudiogramConstants;
import util.Logger;

import com.evnovio.dectonehearingtest.R;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Pager pages report taps through LevelListener, and summary headers report taps through
 * View.OnClickListener. Both charts always keep the viewed profile in series 0 and put any
 * comparison in series 1.
 */
public class AudiogramResultFragment extends ToolbarFragment implements
		LevelListener, View.OnClickListener {

	private static final String LOG_TAG = "com.evnovio.dectonehearingtest.gui.view_profile.AudiogramResultFragment";

	/**
	 * Built from the viewed profile in onCreateView; showRecordAt and showResult later call
	 * updateFrom on it for each comparison.
	 */
	private AudiogramResultData resultData;
	private AudiogramResultData comparedResultData;
	private AudiogramView leftChart;
	private AudiogramView rightChart;
	/**
	 * Latest render of each chart; the chart views display these, and showEnlargedDialog enlarges
	 * them.
	 */
	private Bitmap leftBitmap;
	private Bitmap rightBitmap;
	protected ProfileManager repository = ProfileManager.getInstance();

	/**
	 * Parsed from the profile's stored level strings; these stay series 0 of each chart for the
	 * fragment's lifetime.
	 */
	protected double[] leftThresholds;
	protected double[] rightThresholds;
	protected int recordAge;
	protected String recordName;
	protected String recordUuid;
	protected int recordIconId;
	/**
	 * Shown with the year in summary mode and without the year next to a compared profile's date.
	 */
	protected long recordDate;
	private ScrollView scrollView;
	private ConstraintLayout leftEarPanel;
	private ConstraintLayout rightEarPanel;
	private ConstraintLayout leftTypePanel;
	private ConstraintLayout levelPanel;
	private ConstraintLayout resultDetailsPanel;
	private ConstraintLayout leftDetailsPanel;
	private ConstraintLayout rightDetailsPanel;
	private ConstraintLayout typeDetailsPanel;
	private ConstraintLayout levelDetailsPanel;
	private ConstraintLayout resultsPanel;
	private ConstraintLayout audiogramContainer;
	private ViewPager viewPager;
	private ImageView leftChartView, rightChartView;
	private TextView leftEarText, rightEarValue;
	private TextView leftTypeValue, rightTypeValue;
	private TextView leftLevelValue, rightLevelValue;
	private TextView leftMeanText, rightMeanText;
	private TextView notesText;
	private TextView dateText, dateRangeText;
	/**
	 * Copies of resultData's texts taken in onCreateView, so showEmptyState and the email body
	 * keep the viewed profile's values after updateFrom has run.
	 */
	private String leftEar, rightEar;
	private String leftType, rightType;
	private String leftLevel, rightLevel;
	private ImageView leftIcon;
	private ImageView leftEarIcon, rightEarIcon, leftTypeIcon, levelIcon;
	/**
	 * Every profile except the viewed one; position i here is also the pager position and the
	 * index given to page i, which showRecordAt relies on.
	 */
	private List audiogramRecords;
	/**
	 * Set just before onLevelSelected moves the pager and cleared only when page 0 is selected.
	 */
	private boolean pageChangedByUser = false;
	private TestPagerAdapter pagerAdapter;
	/**
	 * slideOutAnimation's listener hides resultsPanel when it ends, so the panel stays visible
	 * while it slides out.
	 */
	private Animation slideInAnimation, slideOutAnimation;
	/**
	 * A visible details panel is paired with expandIcon and a hidden one with collapseIcon, both
	 * at start-up and in toggleDetailsPanel.
	 */
	private Drawable expandIcon, collapseIcon;

	/**
	 * Only configures the toolbar, through showActionBar.
	 */
	@Override
	public void initViews() {

		showActionBar();
	}

	/**
	 * Closes the whole host activity and returns true so the back press is treated as handled.
	 */
	@Override
	public boolean interceptBackPress() {
		requireActivity().finish();
		return true;
	}

	/**
	 * Moves the pager only when the tapped page is not already current, and sets the flag first so
	 * onPageSelected sees it; the record is shown in every case, even for the current page.
	 */
	@Override
	public void onLevelSelected(int index) {
		if (viewPager.getCurrentItem() != index) {

			pageChangedByUser = true;
			viewPager.setCurrentItem(index);
		}
		showRecordAt(index);
	}

	/**
	 * Toolbar callback that showActionBar gives a share icon: it saves the chart container as
	 * audiogram.png and then opens an email chooser. Write failures are only logged, and the email
	 * is still started.
	 */
	@Override
	public void onTrashClicked() {
		Logger.log(LOG_TAG, "MakeAudiogramPNG", true);
		Bitmap bitmap = captureViewBitmap(audiogramContainer);
		File image = new File(AppStorage.getAppDirectory(),
				"audiogram.png");

		try {
			Logger.log(LOG_TAG, "Image path: " + image.getPath(), true);
			// Passing false truncates any earlier audiogram.png instead of appending to it.
			FileOutputStream outputStream = new FileOutputStream(image, false);
			// The inner finally closes the stream even when compress or flush throws; the outer
			// catches then log the error.
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (FileNotFoundException e) {
			Logger.logError(LOG_TAG, "file not found\n" + e.getMessage(), true);
		} catch (IOException e) {
			Logger.logError(LOG_TAG, "io exception\n" + e.getMessage(), true);
		}
		try {
			Context context = requireActivity();
			// ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps.
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "support@mail.example" });
			// Three numbered sections (ear, type, level), each giving the left and then the right
			// value from the copies made in onCreateView, so a comparison on screen does not
			// change the text.
			intent.putExtra(
					Intent.EXTRA_TEXT,
					("1) " + context.getString(R.string.type_or_level_label)
							+ "\n"
							+ context.getString(R.string.message_line_1)
							+ leftEar + "\n"
							+ context.getString(R.string.message_line_2)
							+ rightEar + "\n2) "
							+ context.getString(R.string.test_title)
							+ "\n"
							+ context
									.getString(R.string.message_line_1)
							+ leftType + "\n"
							+ context.getString(R.string.message_line_2)
							+ rightType + "\n3) "
							+ context.getString(R.string.level_title) + "\n"
							+ context.getString(R.string.message_line_1)
							+ leftLevel + "\n"
							+ context.getString(R.string.message_line_2)
							+ rightLevel + "\n"));

			// Attaches the PNG written above by its file URI.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
			startActivity(Intent.createChooser(intent, context
					.getString(R.string.email_notice)));

		} catch (ActivityNotFoundException ex) {
			// Thrown when no installed app can handle the email intent; the user gets a long toast
			// instead.
			Toast.makeText(requireActivity(), getString(R.string.no_email_clients),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * showActionBar puts a delete icon on this button, so it asks for confirmation before anything
	 * is removed.
	 */
	@Override
	public void onOkClicked() {
		showDeleteDialog();
	}

	@Override
	public void onCloseClicked() {

		requireActivity().finish();

	}

	/**
	 * The profile fields are loaded only while recordUuid is still null, so values that are
	 * already set are kept. The ViewModel is scoped to the host activity, which supplies the
	 * profile id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (recordUuid == null) {
			ProfileViewModel model = new ViewModelProvider(requireActivity()).get(
					ProfileViewModel.class);
			String uuid = model.getProfileId();
			Profile audiogramRecord = repository.getProfile(uuid);
			leftThresholds = AppStorage.parseLevels(audiogramRecord
					.getLeftLevels());
			rightThresholds = AppStorage.parseLevels(audiogramRecord
					.getRightLevels());
			recordAge = audiogramRecord.getAge();
			recordName = audiogramRecord.getName();
			recordUuid = audiogramRecord.getUuid();
			recordIconId = audiogramRecord.getImageNumber();
			recordDate = audiogramRecord.getDateCreated();
		}
		// keep only the other profiles for comparison
		audiogramRecords = repository.getAllProfiles();
		// Matches by uuid. The list must be ready before onCreateView, which builds the pager from
		// it and hides the pager when it is empty.
		for (int i = 0; i < audiogramRecords.size(); i++) {
			if (((Profile) audiogramRecords.get(i)).getUuid().equals(
					recordUuid))
				audiogramRecords.remove(i);
		}
	}

	/**
	 * Cleared while one radio handler clears the other group, so the -1 event that clearCheck
	 * fires there is ignored.
	 */
	private boolean handleRadioChanges = true;
	/**
	 * Held true by the reset button while it clears both groups, so neither listener reacts.
	 */
	private boolean radioLocked = false;
	/**
	 * Id of the last preset button chosen in either group.
	 */
	private int checkedRadioId = R.id.radio_button_default;
	private RadioGroup leftRadioGroup;
	private RadioGroup rightRadioGroup;
	private Button resetButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_audiogram_result_new,
				container, false);
		// Chart height is 1.4 times the screen width, e.g. 1080 px wide gives (int)(1080 * 1.4) =
		// 1512 px.
		int dispalyWidth = requireActivity().getResources().getDisplayMetrics().widthPixels;
		int displayHeight = (int) (dispalyWidth * 1.4);
		leftChart = new AudiogramView(requireContext(), dispalyWidth,
				displayHeight);
		rightChart = new AudiogramView(requireContext(), dispalyWidth,
				displayHeight);
		// Both charts get the same margins and label style so their axes line up side by side.
		leftChart.setTopMargin(20);
		leftChart.setBottomMargin(60);
		leftChart.setLeftMargin(70);
		leftChart.setRightMargin(40);
		rightChart.setTopMargin(20);
		rightChart.setBottomMargin(60);
		rightChart.setLeftMargin(70);
		rightChart.setRightMargin(40);
		leftChart.setLabelScale(0.8F);
		rightChart.setLabelScale(0.8F);
		leftChart.setLabelColor(androidx.core.content.res.ResourcesCompat.getColor(
				requireContext().getResources(), R.color.grey, null));
		rightChart.setLabelColor(androidx.core.content.res.ResourcesCompat.getColor(
				requireContext().getResources(), R.color.grey, null));
		// Series 0 holds the viewed profile; index 1 is kept for the comparison that
		// removeSeries(1)/addSeries(1, ...) replace.
		leftChart.addSeries(0, leftThresholds, true,
				getResources().getColor(R.color.left_ear_main));
		rightChart.addSeries(0, rightThresholds, true,
				getResources().getColor(R.color.left_ear_main));
		// Rendered once here; every later change to a series renders again and resets both image
		// views.
		leftBitmap = leftChart.render();
		rightBitmap = rightChart.render();
		leftChartView = v.findViewById(R.id.left_ear_chart_view);
		rightChartView = v.findViewById(R.id.right_ear_chart_view);
		leftEarText = v.findViewById(R.id.left_ear_textView);
		rightEarValue = v.findViewById(R.id.right_ear_value);
		leftTypeValue = v.findViewById(R.id.left_type_value);
		rightTypeValue = v.findViewById(R.id.right_type_value);
		leftLevelValue = v.findViewById(R.id.left_level_value);
		rightLevelValue = v.findViewById(R.id.right_level_value);
		leftMeanText = v.findViewById(R.id.left_db_row);
		rightMeanText = v.findViewById(R.id.right_db_row);
		final TextView testNameValue = v
				.findViewById(R.id.test_name_value);
		notesText = v.findViewById(R.id.notes_value);
		dateText = v.findViewById(R.id.date_value);
		dateRangeText = v.findViewById(R.id.date_range_value);
		leftEarPanel = v.findViewById(R.id.left_ear_panel);
		rightEarPanel = v.findViewById(R.id.right_ear_panel);
		leftTypePanel = v.findViewById(R.id.left_type_panel);
		resultDetailsPanel = v
				.findViewById(R.id.details_panel);
		levelPanel = v.findViewById(R.id.level_panel);
		leftDetailsPanel = v.findViewById(R.id.left_ear_info);
		rightDetailsPanel = v
				.findViewById(R.id.right_ear_info);
		typeDetailsPanel = v.findViewById(R.id.left_type_info);
		levelDetailsPanel = v.findViewById(R.id.level_info);
		final ConstraintLayout testPageContainer = v
				.findViewById(R.id.test_pager_container);
		final ConstraintLayout buttons = v.findViewById(R.id.buttons);
		resultsPanel = v
				.findViewById(R.id.audiogram_container_new);
		leftRadioGroup = v.findViewById(R.id.radioButtonGroup);
		rightRadioGroup = v
				.findViewById(R.id.radioButtonGroup2);
		final ImageView resultIcon = v
				.findViewById(R.id.result_icon);
		leftIcon = v.findViewById(R.id.result_icon_left);
		leftEarIcon = v.findViewById(R.id.left_ear_icon);
		rightEarIcon = v.findViewById(R.id.right_ear_icon);
		leftTypeIcon = v.findViewById(R.id.left_type_icon);
		levelIcon = v.findViewById(R.id.level_icon);
		audiogramContainer = v
				.findViewById(R.id.audiogram_container);
		scrollView = v.findViewById(R.id.result_scroll_view);
		expandIcon = ContextCompat.getDrawable(
				requireContext(), R.drawable.ic_expand_more);
		collapseIcon = ContextCompat.getDrawable(
				requireContext(), R.drawable.ic_collapse_less);
		leftRadioGroup
				.setOnCheckedChangeListener((group, checkedId) -> onLeftRadioChecked(group, checkedId));
		rightRadioGroup
				.setOnCheckedChangeListener((group, checkedId) -> onRightRadioChecked(group, checkedId));
		resetButton = v.findViewById(R.id.reset_button);
		// radioLocked makes both listeners ignore the -1 events from clearCheck; refreshCharts
		// then removes the overlay and returns to the summary.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				radioLocked = true;
				leftRadioGroup.clearCheck();
				rightRadioGroup.clearCheck();
				refreshCharts();
				radioLocked = false;
			}
		});
		leftEarPanel.setOnClickListener(this);
		rightEarPanel.setOnClickListener(this);
		leftTypePanel.setOnClickListener(this);
		resultDetailsPanel.setOnClickListener(this);
		levelPanel.setOnClickListener(this);
		// Details panels start open with expandIcon, matching the pairing toggleDetailsPanel
		// keeps.
		leftDetailsPanel.setVisibility(View.VISIBLE);
		rightDetailsPanel.setVisibility(View.VISIBLE);
		typeDetailsPanel.setVisibility(View.VISIBLE);
		levelDetailsPanel.setVisibility(View.VISIBLE);
		leftEarIcon.setImageDrawable(expandIcon);
		rightEarIcon.setImageDrawable(expandIcon);
		leftTypeIcon.setImageDrawable(expandIcon);
		levelIcon.setImageDrawable(expandIcon);
		buttons.setVisibility(View.VISIBLE);
		// The results panel and its details stay hidden until a comparison is chosen.
		resultsPanel.setVisibility(View.GONE);
		resultDetailsPanel.setVisibility(View.GONE);
		dateText.setText(AppStorage.formatDate(recordDate,
				"dd MMMM yyyy"));
		testNameValue.setText(recordName);
		resultIcon.setImageDrawable(ContextCompat
				.getDrawable(
						requireContext(), AppStorage
								.getIconResourceId(recordIconId)));
		// The analysis takes both ears' thresholds plus the profile's age.
		resultData = new AudiogramResultData(leftThresholds, rightThresholds, recordAge);
		leftEar = resultData.getLeftEar();
		rightEar = resultData.getRightEar();
		leftType = resultData.getLeftType();
		rightType = resultData.getRightType();
		leftLevel = resultData.getLeftLevel();
		rightLevel = resultData.getRightLevel();
		leftEarText.setText(leftEar);
		rightEarValue.setText(rightEar);
		leftTypeValue.setText(leftType);
		rightTypeValue.setText(rightType);
		leftLevelValue.setText(leftLevel);
		rightLevelValue.setText(rightLevel);

		viewPager = v.findViewById(R.id.test_pager);
		// Without other profiles, the pager container is hidden and pagerAdapter stays null.
		if (!audiogramRecords.isEmpty()) {

			List fragments = new ArrayList();
			for (int i = 0; i < audiogramRecords.size(); i++) {
				// Each page receives its index, its profile and this fragment as listener, so taps
				// come back to onLevelSelected.
				fragments.add(LabeledButtonFragment.newInstance(i,
						(Profile) audiogramRecords.get(i), this));

			}
			pagerAdapter = new TestPagerAdapter(getChildFragmentManager(),
					fragments,
					5);
			if (viewPager != null) {

				viewPager.setAdapter(pagerAdapter);
				viewPager.setCurrentItem(0);
			}
			// Keeps up to four pages on each side of the current one attached.
			viewPager.setOffscreenPageLimit(4);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					if (pageChangedByUser && position == 0)
						pageChangedByUser = false;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		} else {
			testPageContainer.setVisibility(View.GONE);
		}
		slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
		slideOutAnimation = AnimationUtils
				.loadAnimation(getActivity(), R.anim.slide_out);
		// Hiding the panel only when the slide-out ends lets showEmptyState start the animation
		// without hiding the panel at once.
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				resultsPanel.setVisibility(View.GONE);
			}
		});
		// Both chart views stay disabled until the enlarged chart is tapped, so only one enlarged
		// dialog opens at a time.
		leftChartView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEnlargedDialog(leftBitmap);
				leftChartView.setEnabled(false);
				rightChartView.setEnabled(false);
			}
		});

		rightChartView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEnlargedDialog(rightBitmap);
				leftChartView.setEnabled(false);
				rightChartView.setEnabled(false);
			}
		});
		leftChartView.setImageBitmap(leftBitmap);
		rightChartView.setImageBitmap(rightBitmap);

		return v;
	}

	/**
	 * Sets three toolbar flags and the title, then puts a share icon on the trash slot and a
	 * delete icon on the ok slot. It runs at init and from showEmptyState, undoing
	 * requestToolbarUpdate.
	 */
	protected void showActionBar() {
		ToolbarActivity activity = (ToolbarActivity) requireActivity();
		activity.setToolbarButtons(true, true, true);
		activity.setToolbarTitleText(R.string.archive_toolbar_title);
		activity.setTrashIcon(R.drawable.ic_share_white);
		activity.setOkIcon(R.drawable.ic_delete_white);
	}

	private void showDeleteDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext());
		dialogBuilder.setTitle(R.string.delete_dialog_title);
		dialogBuilder.setMessage(R.string.delete_dialog_message);
		dialogBuilder.setPositiveButton(R.string.prompt_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int v) {
						// The profile is deleted before the session is checked, so getAllProfiles
						// below no longer contains it.
						repository.deleteProfile(recordUuid);
						UserSession userSession = UserSession.getInstance();
						String activeRecordUuid = userSession
								.getActiveProfileUuid();
						// the deleted profile was the active one: switch to the first remaining
						if (activeRecordUuid.equals(recordUuid)) {
							List remainingRecords = repository
									.getAllProfiles();
							// Falls back to the first remaining profile, or to an empty string
							// when none remain.
							activeRecordUuid = remainingRecords.isEmpty() ? ""
									: ((Profile) remainingRecords.get(0))
											.getUuid();
							userSession.setActiveProfileUuid(activeRecordUuid);
						}
						// The activity closes because the profile it shows has just been deleted.
						requireActivity().finish();
						dialogInterface.cancel();
					}
				});
		dialogBuilder.setNegativeButton(R.string.prompt_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int v) {
						dialogInterface.cancel();
					}
				});
		dialogBuilder.create().show();
	}

	/**
	 * Calls showOn on every page so that showRecordAt can then call showOff on only the chosen
	 * one. It is skipped without pages, because pagerAdapter is null then.
	 */
	private void clearPageHighlights() {
		if (!audiogramRecords.isEmpty()) {
			for (int i = 0; i < Objects.requireNonNull(viewPager.getAdapter()).getCount(); i++) {
				pagerAdapter.getFragment(i)
						.showOn();
			}
		}
	}

	private void toggleDetailsPanel(ConstraintLayout panel, ImageView icon) {
		if (panel.getVisibility() == View.VISIBLE) {
			panel.setVisibility(View.GONE);
			icon.setImageDrawable(collapseIcon);
		} else {
			panel.setVisibility(View.VISIBLE);
			icon.setImageDrawable(expandIcon);

			// Posted so the scroll runs after layout has measured the newly visible panel;
			// scrolling at once would use the old height.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * Handles the second preset group, whose buttons continue the preset indexes after the first
	 * group.
	 */
	private void onRightRadioChecked(RadioGroup group, int id) {
		// handleRadioChanges is cleared before the other group is cleared, so that group's
		// listener does nothing. Its reset at the end of this method runs whether or not this
		// branch was taken. A checkedId of -1 comes from clearCheck and is also ignored.
		if (id != -1 && handleRadioChanges && !radioLocked) {
			handleRadioChanges = false;
			checkedRadioId = id;
			leftRadioGroup.clearCheck();
			// the second group continues the presets after the first three
			id = group.indexOfChild(group.findViewById(id))
					+ 3;
			// For example, the second button here has child index 1 and uses entry 4 of
			// THRESHOLD_SETS, AGES and LABELS, and that same index picks its icon.
			double[] thresholds = AudiogramConstants.THRESHOLD_SETS[id];
			showResult(thresholds, thresholds, AudiogramConstants.AGES[id],
					AudiogramConstants.LABELS[id],
					AppStorage
							.getIconResourceForIndex(id));
		}
		handleRadioChanges = true;
	}

	/**
	 * Handles the first preset group, where a button's child index is the preset index, e.g. the
	 * first button uses entry 0.
	 */
	private void onLeftRadioChecked(RadioGroup group, int id) {
		if (id != -1 && handleRadioChanges && !radioLocked) {
			handleRadioChanges = false;
			checkedRadioId = id;
			// Clearing the other group fires its listener with -1 while handleRadioChanges is
			// false, so that event changes nothing.
			rightRadioGroup.clearCheck();
			id = group.indexOfChild(group.findViewById(id));
			// A preset has a single curve, drawn for both ears.
			double[] thresholds = AudiogramConstants.THRESHOLD_SETS[id];
			showResult(thresholds, thresholds, AudiogramConstants.AGES[id],
					AudiogramConstants.LABELS[id],
					AppStorage
							.getIconResourceForIndex(id));
		}
		handleRadioChanges = true;
	}

	/**
	 * Draws the view over the app background to produce the image that onTrashClicked saves.
	 */
	private Bitmap captureViewBitmap(View view) {
		int dstWidth = view.getWidth();
		int dstHeight = view.getHeight();
		Bitmap back = BitmapFactory.decodeResource(getResources(),
				R.drawable.native_blue_background).copy(Bitmap.Config.ARGB_8888, true);
		// Crops the top-left of the background to the view's size. Bitmap.createBitmap throws
		// IllegalArgumentException if the view is larger than the background or has zero width or
		// height, so the view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(back, 0, 0, dstWidth, dstHeight);
		Canvas canvas = new Canvas(bitmap);
		// The background is drawn first so any transparent areas of the view show it.
		canvas.drawBitmap(back, 0, 0, null);
		view.draw(canvas);
		return bitmap;
	}

	private void showRecordAt(int index) {
		// Resets every page first; then only the selected page gets showOff.
		clearPageHighlights();
		pagerAdapter.getFragment(index)
				.showOff();
		// The old overlay is removed first, so at most one comparison is drawn.
		leftChart.removeSeries(1);
		rightChart.removeSeries(1);
		// Index -1 returns to the summary view instead of showing a comparison.
		if (index != -1) {
			Profile audiogramRecord = (Profile) audiogramRecords
					.get(index);
			double[] leftLevels = AppStorage.parseLevels(audiogramRecord
					.getLeftLevels());
			double[] rightLevels = AppStorage.parseLevels(audiogramRecord
					.getRightLevels());
			int age = audiogramRecord.getAge();
			// The viewed profile's date goes to dateText and the compared profile's date to
			// dateRangeText, both without the year.
			dateText.setText(AppStorage.formatDate(recordDate,
					"dd MMMM"));
			dateRangeText.setText(AppStorage.formatDate(
					audiogramRecord.getDateCreated(),
					"dd MMMM"));
			leftChart.addSeries(1, leftLevels, true,
					getResources().getColor(R.color.contrast));
			rightChart.addSeries(1, rightLevels, true,
					getResources().getColor(R.color.contrast));
			// The notes field shows the compared profile's name.
			final String notes = audiogramRecord.getName();
			notesText.setText(notes);
			leftIcon.setImageDrawable(ContextCompat.getDrawable(
					requireContext(),
					AppStorage
							.getIconResourceId(audiogramRecord
									.getImageNumber())));
			comparedResultData = new AudiogramResultData(leftLevels, rightLevels, age);
			// The means shown below come from resultData after it has taken over the
			// comparison data.
			resultData.updateFrom(comparedResultData);
			leftMeanText.setText(resultData.getLeftMean());
			rightMeanText.setText(resultData.getRightMean());
			showResultsPanel();
		} else {
			showEmptyState();
		}
		// Both branches end with a re-render, so the image views always match the current series.
		leftBitmap = leftChart.render();
		rightBitmap = rightChart.render();
		leftChartView.setImageBitmap(leftBitmap);
		rightChartView.setImageBitmap(rightBitmap);
	}

	/**
	 * Works like showRecordAt but takes the curves directly, as the radio presets supply them;
	 * dateRangeText is cleared because no date is passed in.
	 */
	private void showResult(double[] left, double[] right, int age,
			String notes, int iconId) {
		clearPageHighlights();
		leftChart.removeSeries(1);
		rightChart.removeSeries(1);
		dateText.setText(AppStorage.formatDate(recordDate,
				"dd MMMM"));
		dateRangeText.setText("");
		leftChart.addSeries(1, left, true,
				getResources().getColor(R.color.contrast));
		rightChart.addSeries(1, right, true,
				getResources().getColor(R.color.contrast));
		leftIcon.setImageDrawable(ContextCompat.getDrawable(
				requireContext(), iconId));
		notesText.setText(notes);
		comparedResultData = new AudiogramResultData(left, right, age);
		resultData.updateFrom(comparedResultData);
		leftMeanText.setText(resultData.getLeftMean());
		rightMeanText.setText(resultData.getRightMean());
		leftBitmap = leftChart.render();
		rightBitmap = rightChart.render();
		leftChartView.setImageBitmap(leftBitmap);
		rightChartView.setImageBitmap(rightBitmap);
		showResultsPanel();
	}

	/**
	 * Hides the summary headers and their details, slides in the results panel and changes the
	 * toolbar buttons.
	 */
	private void showResultsPanel() {
		leftEarPanel.setVisibility(View.GONE);
		rightEarPanel.setVisibility(View.GONE);
		leftTypePanel.setVisibility(View.GONE);
		resultDetailsPanel.setVisibility(View.VISIBLE);
		levelPanel.setVisibility(View.GONE);
		leftDetailsPanel.setVisibility(View.GONE);
		rightDetailsPanel.setVisibility(View.GONE);
		typeDetailsPanel.setVisibility(View.GONE);
		levelDetailsPanel.setVisibility(View.GONE);
		resultsPanel.setVisibility(View.VISIBLE);
		resultsPanel.startAnimation(slideInAnimation);
		requestToolbarUpdate();
	}

	/**
	 * Passes the second and third toolbar flags as false; showActionBar restores all three when
	 * the summary returns.
	 */
	private void requestToolbarUpdate() {
		((ToolbarActivity) requireActivity()).setToolbarButtons(true, false, false);
	}

	/**
	 * Restores the viewed profile's texts from the copies and clears the comparison texts. It also
	 * closes every details panel with collapseIcon and slides the results panel out, after which
	 * the animation listener hides it.
	 */
	private void showEmptyState() {
		leftEarText.setText(leftEar);
		rightEarValue.setText(rightEar);
		leftTypeValue.setText(leftType);
		rightTypeValue.setText(rightType);
		leftLevelValue.setText(leftLevel);
		rightLevelValue.setText(rightLevel);
		dateText.setText(AppStorage.formatDate(recordDate,
				"dd MMMM yyyy"));
		dateRangeText.setText("");
		notesText.setText("");
		leftMeanText.setText("");
		rightMeanText.setText("");
		leftEarPanel.setVisibility(View.VISIBLE);
		rightEarPanel.setVisibility(View.VISIBLE);
		leftTypePanel.setVisibility(View.VISIBLE);
		resultDetailsPanel.setVisibility(View.GONE);
		levelPanel.setVisibility(View.VISIBLE);
		leftEarIcon.setImageDrawable(collapseIcon);
		rightEarIcon.setImageDrawable(collapseIcon);
		leftTypeIcon.setImageDrawable(collapseIcon);
		levelIcon.setImageDrawable(collapseIcon);
		leftDetailsPanel.setVisibility(View.GONE);
		rightDetailsPanel.setVisibility(View.GONE);
		typeDetailsPanel.setVisibility(View.GONE);
		levelDetailsPanel.setVisibility(View.GONE);
		resultsPanel.startAnimation(slideOutAnimation);
		showActionBar();
	}

	/**
	 * Maps a summary header to its details panel and icon. resultDetailsPanel is also registered
	 * here, but it falls to the return, so taps on it do nothing.
	 */
	@Override
	public void onClick(View clickedView) {
		ConstraintLayout panel;
		ImageView icon;
		if (clickedView.getId() == R.id.left_ear_panel) {
			panel = leftDetailsPanel;
			icon = leftEarIcon;
		} else if (clickedView.getId() == R.id.right_ear_panel) {
			panel = rightDetailsPanel;
			icon = rightEarIcon;
		} else if (clickedView.getId() == R.id.left_type_panel) {
			panel = typeDetailsPanel;
			icon = leftTypeIcon;
		} else if (clickedView.getId() == R.id.level_panel) {
			panel = levelDetailsPanel;
			icon = levelIcon;
		} else {
			return;
		}
		toggleDetailsPanel(panel, icon);
	}

	/**
	 * Opens a dialog with a full-size copy of a chart bitmap laid over the app background.
	 */
	private void showEnlargedDialog(Bitmap bitmap) {
		View view = View.inflate(getActivity(),
				R.layout.dialog_chart_layout, null);
		final Dialog dialog = new Dialog(requireContext(),
				R.style.AudiogramDialogTheme);
		// Android requires window features to be requested before setContentView, otherwise it
		// throws AndroidRuntimeException.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		ImageView enlargedChart = view.findViewById(R.id.big_chart);
		// Tapping the enlarged chart enables the two chart views again and closes the dialog.
		enlargedChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftChartView.setEnabled(true);
				rightChartView.setEnabled(true);
				dialog.cancel();
			}
		});
		// The background is loaded at the chart bitmap's size, and the chart is drawn on top of it
		// at the origin.
		Bitmap enlargedBitmap = AppStorage
				.loadBitmap(
						getResources(),
						R.drawable.native_blue_background,
						bitmap.getWidth(), bitmap.getHeight());
		Canvas canvas = new Canvas(enlargedBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);
		enlargedChart.setImageBitmap(enlargedBitmap);
		dialog.show();
	}

	/**
	 * Used by the reset button: removes series 1, renders both charts again and returns to the
	 * summary.
	 */
	private void refreshCharts() {
		clearPageHighlights();
		leftChart.removeSeries(1);
		rightChart.removeSeries(1);
		leftBitmap = leftChart.render();
		rightBitmap = rightChart.render();
		leftChartView.setImageBitmap(leftBitmap);
		rightChartView.setImageBitmap(rightBitmap);
		showEmptyState();
	}
}
