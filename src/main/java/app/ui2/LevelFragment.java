/*
 * Base for selectable level buttons in a pager. It holds the on and off drawables for one image
 * index and switches between them with `showOn` and `showOff`. Subclasses call `notifyListener` to
 * report their index through a `LevelListener`. Fields set by subclass `newInstance` methods are
 * lost when the system recreates a fragment, so `onCreate` restores index and level from the
 * arguments and uses the parent fragment as listener.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.evnovio.dectonehearingtest.extended.ExtApplication;

import androidx.core.content.ContextCompat;
import util.AppStorage;

abstract public class LevelFragment extends Fragment {

    protected Drawable currentDrawable;

    protected ImageView imageView;

    /**
     * `imageView` is null until a subclass inflates its view; the drawable waits in
     * `currentDrawable` and is applied then.
     */
    private void refreshImage() {
        if (imageView != null) {
            imageView.setImageDrawable(currentDrawable);
        }
    }

    protected LevelListener listener;

    protected int index;

    public interface LevelListener {
        void onLevelSelected(int index);
    }

    private int level;
    private Drawable onDrawable;
    private Drawable offDrawable;

    public int getLevel() { return level; }

    /**
     * newInstance sets these as the arguments, the only part a fragment that the system recreates
     * gets back.
     */
    static Bundle arguments(int index, int imageIndex) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("level", imageIndex);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the fragment whose pager holds this one is the listener.
        if (listener == null) {
            // A missing parent gives a null listener, so clicks are ignored. A parent that does
            // not implement `LevelListener` throws ClassCastException.
            listener = (LevelListener) getParentFragment();
            index = requireArguments().getInt("index");
            setLevel(requireArguments().getInt("level"));
        }
    }

    protected void notifyListener() {
        if (listener != null) listener.onLevelSelected(index);
    }

    /**
     * Loads both drawables at once and resets to the on image. An already shown view is not
     * updated until `showOn` or `showOff` is called.
     */
    protected void setLevel(int imageIndex) {
        this.level = imageIndex;

        this.onDrawable = ContextCompat.getDrawable(ExtApplication.getContext(), AppStorage.getOnImageId(imageIndex));
        this.offDrawable = ContextCompat.getDrawable(ExtApplication.getContext(), AppStorage.getOffImageId((imageIndex)));
        this.currentDrawable = onDrawable;
    }

    public void showOn() {
        currentDrawable = onDrawable;
        refreshImage();
    }

    public void showOff() {
        currentDrawable = offDrawable;
        refreshImage();
    }
}
