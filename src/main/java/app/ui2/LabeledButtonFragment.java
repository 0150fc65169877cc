/*
 * Like the image-only level button, but with the profile's name shown as a caption. `newInstance`
 * keeps the profile object and also saves its uuid in the arguments. A recreated fragment uses
 * that uuid to fetch the profile from `ProfileManager`.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovio.dectonehearingtest.R;

import app.hearing.Profile;
import app.hearing.ProfileManager;

public class LabeledButtonFragment extends LevelFragment {

    private Profile item;

    private void onButtonClick(View v) {
        notifyListener();
    }

    /**
     * The profile's image number selects the drawables, and `level` is the index reported on
     * click.
     */
    public static LabeledButtonFragment newInstance(int level, Profile item, LevelListener listener) {
        LabeledButtonFragment f = new LabeledButtonFragment();
        f.listener = listener;
        f.index = level;
        f.item = item;
        f.setLevel(item.getImageNumber());
        Bundle args = arguments(level, item.getImageNumber());
        args.putString("uuid", item.getUuid());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Recreated by the system: the profile comes back from its uuid.
        if (item == null)
            item = ProfileManager.getInstance().getProfile(requireArguments().getString("uuid"));
        // The profile is restored before `super.onCreate`, which restores the listener, index and
        // level from the arguments.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.hearing_test_labeled_ltn_frame_button, null);

        TextView sign = root.findViewById(R.id.sign);
        // Relies on `item` being set by `newInstance` or by the lookup in `onCreate`.
        sign.setText(item.getName());

        imageView = root.findViewById(R.id.buttonImage);
        imageView.setImageDrawable(currentDrawable);
        // The lambda forwards to `onButtonClick`, which ignores the view and notifies the
        // listener.
        imageView.setOnClickListener(v -> this.onButtonClick(v));

        return root;
    }



}
