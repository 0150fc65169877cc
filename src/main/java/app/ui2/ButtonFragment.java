/*
 * A level button that shows only an image; a click passes the fragment's index to its listener.
 * The same values go into both fields and arguments, so a recreated instance can restore them
 * through `LevelFragment.onCreate`.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnovio.dectonehearingtest.R;

public class ButtonFragment extends LevelFragment {

    /**
     * `level` becomes the index reported on click, and `imageIndex` picks the on/off drawables.
     */
    public static ButtonFragment newInstance(int level, int imageIndex, LevelListener listener) {
        ButtonFragment f = new ButtonFragment();
        f.listener = listener;
        f.index = level;
        f.setLevel(imageIndex);
        f.setArguments(arguments(level, imageIndex));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.hearing_test_button, null);

        imageView = root.findViewById(R.id.buttonImage);
        // Applies whichever drawable `showOn` or `showOff` chose before the view existed.
        imageView.setImageDrawable(currentDrawable);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener();
            }
        });

        return root;
    }


}
