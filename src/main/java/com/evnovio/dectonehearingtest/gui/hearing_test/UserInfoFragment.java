/*
 * Collects a name, an age and an avatar after the hearing test and saves them with the test result
 * as a new profile. The avatar is chosen in a ViewPager of ButtonFragments, one per avatar. The
 * name and age fields show defaults as hints: a generated unique name, and the session's age or
 * else a value computed from the test levels. On OK, the shared ProfileInput is filled, turned
 * into a Profile, checked for uniqueness and saved; the saved identifiers and levels are copied
 * back, the session is updated and the host is told through UserInfoListener.
 */
package com.evnovio.dectonehearingtest.gui.hearing_test;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import audiogram.AudiogramResultData;
import app.ui.ToolbarActivity;
import app.ui.ToolbarFragment;
import app.hearing.Profile;
import app.hearing.ProfileManager;
import app.ui2.ButtonFragment;
import app.ui2.LevelFragment;
import app.ui2.TestPagerAdapter;
import session.UserSession;
import util.AppStorage;

import com.evnovio.dectonehearingtest.R;

import java.util.ArrayList;
import java.util.List;

// Pro vyplnení začínajících údajů
// jméno a věk
public class UserInfoFragment extends ToolbarFragment implements LevelFragment.LevelListener {

    /**
     * The same ProfileInput the hearing test filled, taken from the activity-scoped ViewModel in
     * onCreateView.
     */
    private Profile.ProfileInput result;
    private EditText nameInput,ageInput;
    private ViewPager pager;
    private UserInfoListener listener;
    private final ProfileManager profileManager = ProfileManager.getInstance();
    private final UserSession userSession = UserSession.getInstance();
    /**
     * defaultName and age hold the values shown as hints and are used when a field is left empty.
     */
    private String defaultName;
    private int age;


    interface UserInfoListener {
        void onFormValid();
    }


    @Override
    public void initViews() {
        ToolbarActivity toolbar = ((ToolbarActivity) requireActivity());
        toolbar.setToolbarButtons(true, false, true);
        toolbar.setToolbarTitleText(R.string.text_action_bar_user_info);
    }

    @Override
    public boolean interceptBackPress() {
        showExitDialog();
        return true;
    }

    private void showExitDialog() {
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_title_notice)
                .setMessage(R.string.dialog_message_exit_session)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving here finishes the activity without saving anything.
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

    private void showInvalidInputDialog() {
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_title_notice)
                .setMessage(R.string.dialog_message_invalid_input)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    private void showErrorDialog() {
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_title_notice)
                .setMessage(R.string.text_dialog_message_database_error)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }
    @Override
    public void onLevelSelected(int level) {
        // A ButtonFragment reports its level here; the pager moves only when that differs from the
        // current page.
        if (pager.getCurrentItem() != level)
            pager.setCurrentItem(level);
    }

    @Override
    public void onCloseClicked() {
        showExitDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement UserInfoListener or this cast throws
        // ClassCastException.
        listener = (UserInfoListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        nameInput = view.findViewById(R.id.et_name);
        ageInput = view.findViewById(R.id.et_age);
        pager = view.findViewById(R.id.vp_user_info);
        List<ButtonFragment> fragments = new ArrayList<ButtonFragment>();
        // pro nastavení výchozích údajů a obrázků pro uživatele
        for (int i = 0;i < AppStorage.AVATAR_COUNT;i++)
            fragments.add(ButtonFragment.newInstance(i,i,this));
        pager.setOffscreenPageLimit(6);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Every page gets showOn and then the selected one gets showOff, so
                        // exactly one page is marked at a time.
                        TestPagerAdapter adapter = (TestPagerAdapter) pager.getAdapter();
                        for (int i = 0; i < pager.getAdapter().getCount(); i++)
                            adapter.getFragment(i).showOn();
                        adapter.getFragment(position).showOff();
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
         });
        pager.setAdapter(new TestPagerAdapter(getChildFragmentManager(), fragments, 1));
        // Page 0 is current when the pager starts, so it is marked the way onPageSelected marks a
        // selected page.
        fragments.get(0).showOff();

            result = new ViewModelProvider(requireActivity()).get(HearingTestViewModel.class).getResult();
            // Jméno
            defaultName = profileManager.generateUniqueName(getString(R.string.text_default_name));
            nameInput.setHint(defaultName);
            // Věk
            age =  userSession.getAge();
            // Without a stored age, the hint is the value AudiogramResultData.getResult gives for
            // the parsed left and right levels.
            if (userSession.hasAge())
                ageInput.setHint(Integer.toString(age));
            else {
                double leftLevels[] = AppStorage.parseLevels(result.leftLevels);
                double rightLevels[] = AppStorage.parseLevels(result.rightLevels);
                AudiogramResultData resultData = new AudiogramResultData(leftLevels,rightLevels,0);
                age = resultData.getResult();
                ageInput.setHint(Integer.toString(age));
            }
        return view;
    }

    @Override
    public void onOkClicked() {
        // The avatar number is the level reported by the fragment on the current page.
        int imageNumber = ((TestPagerAdapter)pager.getAdapter()).getFragment(pager.getCurrentItem()).getLevel();

        String name = nameInput.getText().toString();
        String ageStr = ageInput.getText().toString();
        // An empty field falls back to its hint: the generated name or the preset age.
        if (name.isEmpty())
            result.name = defaultName;
        else
            result.name = name;
        if (ageStr.isEmpty())
            result.age = age;
        else
            result.age = age = Integer.parseInt(ageStr);
        result.imageNumber = imageNumber;
        Profile profile = Profile.create(result);
        // A duplicate profile stops here with the error dialog before anything is saved, and the
        // keyboard is left open for editing.
        if (!profileManager.isProfileUnique(profile)) {
            showErrorDialog();
            return;
        }
        // skrytí keyboard
        InputMethodManager imm = ((InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm != null)
            imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        // uložení profilu
        if (!profileManager.saveProfile(profile)) {
            // A failed save keeps this screen open and shows the invalid-input dialog.
            showInvalidInputDialog();
            return;
        }

        // uložení hodnoty
        result.uuid = profile.getUuid();
        // Copies the saved profile's identifier and creation date back into the shared result for
        // the next screen.
        result.dateCreated = profile.getDateCreated();
        // The result screen shows what was saved: an untested ear has no levels.
        result.leftLevels = profile.getLeftLevels();
        result.rightLevels = profile.getRightLevels();

        // The new profile becomes active, and its age stays in UserSession, which supplies the age
        // hint the next time this screen opens.
        userSession.setActiveProfileUuid(profile.getUuid());
        userSession.setAge(age);

        // Reached only after a successful save.
        listener.onFormValid();
    }
}
