/*
 * Runs the tone-by-tone hearing test for the left ear and then the right, with eight numbered
 * circles marking progress. The test cannot start until the microphone permission is granted,
 * which may follow a one-time help screen. The grant registers two noise observers, starts the
 * recorder and sets testStarted, which lets the start button work. Each tone plays through
 * TonePlayer at circleIndex; its callback stores the level in the shared ProfileInput and calls
 * goNext, which advances the circle, switches to the right ear after the eighth tone, or completes
 * the test. While awaitingAnswer is true, a noise change pauses the test and shows a dialog;
 * stopTest restores the saved level and volume stream before the host is notified through
 * TestCompletionListener.
 */
package com.evnovio.dectonehearingtest.gui.hearing_test;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.audio.AudioRecorder;
import app.audio.TonePlayer;
import app.ui.ToolbarActivity;
import app.ui.ToolbarFragment;
import app.hearing.Profile;
import noise.NoiseMeter;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import sound.NoiseSource;
import util.AppStorage;
import util.Logger;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.extended.ExtApplication;
import com.evnovio.dectonehearingtest.gui.customviews.NoiseLevelView;

import java.util.Locale;

// Řízení testu sluchu
public class HearingTestFragment extends ToolbarFragment {

    /**
     * Set in onPermissionGranted; playTone and stopTest read it, so both rely on the permission
     * having been granted first.
     */
    private NoiseMeter noiseMeter;
    /**
     * The host activity, cast in onAttach; completeTest calls it after stopTest.
     */
    private TestCompletionListener listener;
    private AudioRecorder audioRecorder;
    /**
     * Shared with UserInfoFragment through the activity-scoped HearingTestViewModel; leftLevels
     * and rightLevels are filled at the tone index by the TonePlayer callback.
     */
    protected Profile.ProfileInput result;
    protected Button startButton,nextButton,backButton,skipButton;
    protected TonePlayer tester;
    protected TonePlayer.Channel currentEar;
    /**
     * Read from noiseMeter.getVolume when the permission is granted and passed back to setLevel by
     * stopTest.
     */
    private int savedVolumeStream;
    private FrameLayout leftEarIndicator, rightEarIndicator;
    private NoiseLevelView noiseLevelView;
    protected ImageView earIcon;
    private FrameLayout overlayLayout;
    /**
     * Number of tones per ear; circleIndex runs 0 to 7 and is both the circle shown and the tone
     * index given to TonePlayer.
     */
    protected final int circleCount = 8;
    /**
     * leftCircleDrawables animate the circle that becomes current, rightCircleDrawables the circle
     * being left; mutate gives each loaded drawable its own state so running one animation does
     * not affect another instance from the same resource.
     */
    protected AnimatedVectorDrawable leftCircleDrawables[] = new AnimatedVectorDrawable[circleCount];
    protected AnimatedVectorDrawable rightCircleDrawables[] = new AnimatedVectorDrawable[circleCount];
    protected ImageView circleViews[] = new ImageView[circleCount];
    protected int circleIndex = 0;
    /**
     * -1 means no reading yet, so the first value from each observer is only stored and never
     * pauses the test.
     */
    private int lastNoiseLevel = -1;
    private int currentNoiseLevel = -1;
    // pokud zadáváš odpověď a změna hlučnosti
    private boolean awaitingAnswer = false;
    //  pokud se zobrazuje varování při testu
    private boolean noiseWarningShown = false;
    /**
     * testStarted is set only after the microphone permission is granted and gates startTest;
     * testFinished makes the noise meter observer ignore readings after stopTest; earSkipped
     * records a skipped left ear and keeps the skip button hidden for the right ear.
     */
    private boolean testStarted = false,testFinished = false,earSkipped = false;


    // listener po skončení testu
    interface TestCompletionListener {
        void onTestComplete();
    }

    @Override
    protected void onPermissionDenied(String permission) {
        // The test does not continue without the microphone: the activity is closed.
        if (permission.equals(Manifest.permission.RECORD_AUDIO))
            requireActivity().finish();
    }
    @Override
    protected void onPermissionGranted(String permission) {
        if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            // After the first reading, any value from NoiseSource while a tone awaits an answer
            // ends the test, because the dialog's only button stops it and finishes the activity.
            NoiseSource.getInstance().observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer value) {
                    if (currentNoiseLevel == -1 || !awaitingAnswer)
                        currentNoiseLevel = value;
                    else {
                        pauseTest();
                        showNotFinishedDialog();
                    }
                }
            });
            noiseMeter = NoiseMeter.getInstance();
            savedVolumeStream = noiseMeter.getVolume();
            noiseMeter.setLevel(noiseMeter.getLevel());
            noiseMeter.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer value) {
                    if (testFinished)
                        return;
                    // A reading pauses the test only when it differs from noiseMeter.getLevel, a
                    // tone is awaiting an answer and no warning is open; e.g. with getLevel 3, a
                    // value of 5 during a tone pauses and warns, while the same value between
                    // tones is only stored.
                    if (lastNoiseLevel == -1 || value == noiseMeter.getLevel() || noiseWarningShown || !awaitingAnswer)
                        lastNoiseLevel = value;
                    else {
                        pauseTest();
                        showNoiseWarningDialog();
                    }
                }
            });
            // The recorder feeds NoiseLevelView; it is null once stopTest has run.
            if (audioRecorder != null)
                audioRecorder.startRecording();
            // From here on startTest and the recorder restart in onResume are allowed to act.
            testStarted = true;
        }
    }

    @Override
    public void initViews() {
        // The host activity must be a ToolbarActivity or this cast throws.
        ToolbarActivity toolbar = ((ToolbarActivity) requireActivity());
        toolbar.setToolbarButtons(true, false, false);
        toolbar.setToolbarTitleText(R.string.text_action_bar_hearing_test);
    }

    @Override
    public boolean interceptBackPress() {
        // Back press opens the same exit confirmation as the close button.
        showExitDialog();
        return true;
    }

    private void showExitDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_title_notice)
                .setMessage(R.string.dialog_message_hearing_test_exit)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // stopTest runs before finish so the recorder and tones stop and the saved
                        // level and volume stream are restored.
                        HearingTestFragment.this.stopTest();
                        requireActivity().finish();
                    }
                })
                .setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }


    private void showNotFinishedDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_title_notice)
                .setCancelable(false)
                .setMessage(R.string.dialog_message_hearing_test_not_finished)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HearingTestFragment.this.stopTest();
                        requireActivity().finish();
                    }
                })
                .create().show();
    }

    // při překročení povolené úrovně okolních hluku
    private void showNoiseWarningDialog() {
        // Set before showing so further noise readings are only recorded while the dialog is open.
        noiseWarningShown = true;
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_title_notice)
                .setCancelable(false)
                .setMessage(R.string.dialog_message_hearing_test_warning)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Po zavděním upozornění de se navrátit úroven šumu
                        noiseMeter.setLevel(noiseMeter.getLevel());
                        // The test stays paused after this; the user resumes it with the start
                        // button that pauseTest made visible.
                        noiseWarningShown = false;
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /**
     * Static so it needs only a Context; startTest shows it and does not begin when NoiseSource
     * reports level 0.
     */
    public static void showInfoDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_notice)
                .setCancelable(false)
                .setMessage(R.string.text_dialog_message_questionnaires_info)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         dialog.cancel();
                    }
                })
                .create().show();
    }

    private void onStartClicked(View view) {
        startTest();
    }

    private void stopTest() {
        // Set first so the noise meter observer ignores readings from here on.
        testFinished = true;
        if (audioRecorder != null) {
            audioRecorder.stopRecording();
            audioRecorder = null;
        }
        tester.stop();
        tester = null;
        noiseMeter.setLevel(savedVolumeStream);
        // Undoes the STREAM_MUSIC choice made in onCreate, so the volume keys act on the default
        // stream again.
        requireActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Switches to the right ear at the first circle; startTest then shows the right-ear indicator,
     * starts circle 0 and plays tone 0 on the right channel, while the left levels already stored
     * stay in result.
     */
    private void startRightEar() {
        currentEar = TonePlayer.Channel.RIGHT;
        updateEarIndicator(false);
        circleIndex = 0;
        startTest();
    }


    @Override
    public void onPause() {
        super.onPause();
        // The testFinished guard matters because pauseTest calls tester, which is null after
        // stopTest. An unfinished test falls back to the start screen.
        if (!testFinished)
            pauseTest();
        if (audioRecorder != null)
            audioRecorder.stopRecording();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the recorder once the microphone is granted: a grant in onCreate came before the
        // recorder existed, and onPause stops it.
        if (testStarted && audioRecorder != null)
            audioRecorder.startRecording();
    }

    @Override
    public void onCloseClicked() {
        showExitDialog();
    }

    /**
     * The result code and data are ignored: returning from the help screen in any way leads to the
     * permission request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // potvrzení ze je snimeno help
        requestRecordAudioPermission();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TestCompletionListener or this cast throws
        // ClassCastException.
        listener = (TestCompletionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ExtApplication.getContext());
        // The help screen shows only on the first run, and the flag is cleared at once; in that
        // case the permission is requested from onActivityResult instead of here.
        if (preferences.getBoolean("sp_show_ht_helper",true)) {
            startActivityForResult(new Intent(requireContext(), ActivityHelp.class),0);
            preferences.edit().putBoolean("sp_show_ht_helper",false).apply();
        } else
            requestRecordAudioPermission();

        // The volume keys control the music stream while the test runs; stopTest resets this.
        requireActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        currentEar = TonePlayer.Channel.LEFT;
        // Activity-scoped ViewModel, so the same ProfileInput reaches UserInfoFragment.
        result = new ViewModelProvider(requireActivity()).get(HearingTestViewModel.class).getResult();
        // Starts as both ears; skipEar narrows it to one.
        result.testedEars = Profile.TestedEars.BOTH;
        // animace kruhů s číslicemi
        for (int i = 0; i < circleCount; i++) {
            // Circle i uses the resources numbered i + 1, so circle 0 loads number 1 and circle 7
            // loads number 8.
            leftCircleDrawables[i] = (AnimatedVectorDrawable) ContextCompat.getDrawable(requireContext(), AppStorage.getResourceId(String.format(Locale.getDefault(),"anim_svg_cn_%dde",(i + 1))));
            leftCircleDrawables[i].mutate();
            rightCircleDrawables[i] = (AnimatedVectorDrawable) ContextCompat.getDrawable(requireContext(), AppStorage.getResourceId(String.format(Locale.getDefault(),"anim_svg_cn_%dded",(i + 1))));
            rightCircleDrawables[i].mutate();
        }

        // kontrola prostředí na hluk
        // pro měření hluku na mikrofonech
        audioRecorder = new AudioRecorder();
        audioRecorder.setListener(new AudioRecorder.BufferListener() {
            @Override
            public void onBuffer(short[] buffer) {
                // Buffers reach the level view only while the view exists.
                if (noiseLevelView != null)
                    noiseLevelView.setData(buffer);
            }
        });
        // onToneComplete records the value and advances through goNext; onToneCancelled records
        // the value it is given without advancing.
        tester = new TonePlayer(new TonePlayer.ToneCallback() {
            @Override
            public void onToneComplete(int index, double value, TonePlayer.Channel channel) {
                Logger.log("HearingTestFragment","self index = " + index + " = " + value,false);
                if (channel == TonePlayer.Channel.LEFT)
                    result.leftLevels[index] = value;
                 else
                    result.rightLevels[index] = value;
                goNext();
            }

            @Override
            public void onToneCancelled(int index, double value, TonePlayer.Channel channel) {
                Logger.log("HearingTestFragment","index = " + index + " = " + value,false);
                if (channel == TonePlayer.Channel.LEFT)
                    result.leftLevels[index] = value;
                else
                    result.rightLevels[index] = value;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hearing_test, container, false);
        overlayLayout = view.findViewById(R.id.fl_overlay_ht);
        // A view rebuilt after the permission grant keeps the start overlay hidden.
        overlayLayout.setVisibility(testStarted ? View.INVISIBLE : View.VISIBLE);
        earIcon = view.findViewById(R.id.iv_hearing_test_ear);
        // animace
        for (int i = 0; i < circleCount; i++) {
            // Drawables are loaded again for this view, and each circle starts showing its left
            // drawable.
            leftCircleDrawables[i] = (AnimatedVectorDrawable) ContextCompat.getDrawable(requireContext(),AppStorage.getResourceId(String.format(Locale.getDefault(),"anim_svg_cn_%dde",(i + 1))));
            leftCircleDrawables[i].mutate();
            rightCircleDrawables[i] = (AnimatedVectorDrawable) ContextCompat.getDrawable(requireContext(), AppStorage.getResourceId(String.format(Locale.getDefault(),"anim_svg_cn_%dded",(i + 1))));
            rightCircleDrawables[i].mutate();
            // View ids iv_circle_number_1 to iv_circle_number_8 are looked up by name;
            // Locale.ENGLISH keeps the digit in the id ASCII.
            circleViews[i] = view.findViewById(AppStorage.getViewId(String.format(Locale.ENGLISH,"iv_circle_number_%d",i + 1)));
            circleViews[i].setImageDrawable(leftCircleDrawables[i]);
        }
        leftEarIndicator = view.findViewById(R.id.fl_left_ear_indicator);
        rightEarIndicator = view.findViewById(R.id.fl_right_ear_indicator);
        nextButton = view.findViewById(R.id.btn_ht_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });
        backButton = view.findViewById(R.id.btn_ht_back);
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        skipButton = view.findViewById(R.id.btn_ht_skip);
        skipButton.setVisibility(View.INVISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipEar();
            }
        });
        noiseLevelView = view.findViewById(R.id.nlt_ht);
        // All step buttons stay hidden until startTest shows the ones that apply.
        skipButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        startButton = view.findViewById(R.id.btn_ht_start);
        startButton.setOnClickListener(v -> onStartClicked(v));
        // The ear indicators stay hidden until a test starts.
        updateEarIndicator(true);
        return view;
    }

    /**
     * Reachable only when circleIndex is above 0, because the back button is hidden at the first
     * circle; the current circle animates out and the previous one becomes current and replays its
     * tone.
     */
    protected void goBack() {
        circleViews[circleIndex].setImageDrawable(rightCircleDrawables[circleIndex]);
        rightCircleDrawables[circleIndex].start();
        // Java evaluates the array index before the argument, so circleIndex is already
        // decremented when leftCircleDrawables is indexed; from 3, circle 3 animates out and
        // circle 2 animates in.
        circleViews[--circleIndex].setImageDrawable(leftCircleDrawables[circleIndex]);
        leftCircleDrawables[circleIndex].start();
        if (circleIndex == 0)
            backButton.setVisibility(View.INVISIBLE);
        // Back at the first circle the skip button returns unless the left ear was already
        // skipped.
        if (circleIndex == 0 && !earSkipped)
            skipButton.setVisibility(View.VISIBLE);
        playTone();
    }

    protected void startTest() {
        // Ignored until onPermissionGranted has run.
        if (!testStarted)
            return;
        overlayLayout.setVisibility(View.INVISIBLE);
        if (NoiseSource.getInstance().getLevel() == 0) {
            showInfoDialog(getContext());
            return;
        }
        noiseLevelView.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        updateEarIndicator(false);
        // Resuming after a pause continues at the same circle, so back shows unless it is the
        // first one.
        if (circleIndex != 0)
            backButton.setVisibility(View.VISIBLE);
        else
            backButton.setVisibility(View.INVISIBLE);
        skipButton.setVisibility(circleIndex == 0 && !earSkipped ? View.VISIBLE : View.INVISIBLE);
        circleViews[circleIndex].setImageDrawable(leftCircleDrawables[circleIndex]);
        leftCircleDrawables[circleIndex].start();
        playTone();
    }

    /**
     * Called by the tone callback and the next button. E.g. at circleIndex 7 on the left ear the
     * index becomes 8 and startRightEar resets it to 0; at 7 on the right ear completeTest runs;
     * otherwise the next circle becomes current and its tone plays.
     */
    protected void goNext() {
        circleViews[circleIndex].setImageDrawable(rightCircleDrawables[circleIndex]);
        rightCircleDrawables[circleIndex].start();
        if (++circleIndex == circleCount && currentEar == TonePlayer.Channel.RIGHT)
            completeTest();
        else if (circleIndex == circleCount)
            startRightEar();
        else {
            circleViews[circleIndex].setImageDrawable(leftCircleDrawables[circleIndex]);
            leftCircleDrawables[circleIndex].start();
            playTone();
        }
        // Leaving the first circle enables back and removes skip, which is offered only at circle
        // 0; after startRightEar the index is 0, so this does not apply.
        if (circleIndex == 1) {
            backButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.INVISIBLE);
        }
    }

    protected void playTone() {
        // From here a noise change reported by either observer pauses the test.
        awaitingAnswer = true;
        if (lastNoiseLevel != noiseMeter.getLevel())
            noiseMeter.setLevel(noiseMeter.getLevel());
        tester.play(circleIndex,currentEar);
    }

    protected void completeTest() {
        // stopTest runs before the listener so recording and tones have stopped when the host is
        // notified.
        stopTest();
        listener.onTestComplete();
    }

    protected void pauseTest() {
        // Clearing awaitingAnswer makes both noise observers only record values until the next
        // tone.
        awaitingAnswer = false;
        tester.stop();
        nextButton.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        updateEarIndicator(true);
    }

    /**
     * The skip button shows only at circle 0 before any skip. Skipping the left ear records
     * ONLY_RIGHT and starts the right ear; skipping the right ear after a full left ear records
     * ONLY_LEFT and ends the test; any other state throws.
     */
    protected void skipEar() {
        if (currentEar == TonePlayer.Channel.LEFT) {
            earSkipped = true;
            result.testedEars = Profile.TestedEars.ONLY_RIGHT;
            circleViews[circleIndex].setImageDrawable(rightCircleDrawables[circleIndex]);
            rightCircleDrawables[circleIndex].start();
            startRightEar();
        } else if (currentEar == TonePlayer.Channel.RIGHT && !earSkipped) {
            result.testedEars = Profile.TestedEars.ONLY_LEFT;
            completeTest();
        } else
            throw new IllegalStateException("onSkipTestEar - impossible state");
    }

    /**
     * With hide, neither indicator shows and the plain ear icon is used; otherwise only the
     * indicator of currentEar shows, with its ear icon with waves.
     */
    protected void updateEarIndicator(boolean hide) {
        int drawable = R.drawable.ic_ear_icon;
        if (!hide) {
            drawable = currentEar == TonePlayer.Channel.LEFT ? R.drawable.ic_ear_left_with_waves : R.drawable.ic_ear_right_with_waves;
        }
        if (hide) {
            leftEarIndicator.setVisibility(View.INVISIBLE);
            rightEarIndicator.setVisibility(View.INVISIBLE);
        } else if (currentEar != TonePlayer.Channel.LEFT) {
            leftEarIndicator.setVisibility(View.INVISIBLE);
            rightEarIndicator.setVisibility(View.VISIBLE);
        } else {
            leftEarIndicator.setVisibility(View.VISIBLE);
            rightEarIndicator.setVisibility(View.INVISIBLE);
        }
        earIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(),drawable));
    }
}
