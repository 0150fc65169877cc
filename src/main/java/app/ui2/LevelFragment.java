package app.ui2;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.evnovio.dectonehearingtest.extended.ExtApplication;

import androidx.core.content.ContextCompat;
import util.AppStorage;

abstract public class LevelFragment extends Fragment {

    protected Drawable currentDrawable;

    protected ImageView imageView;

    /**
     * Before onCreateView imageView is null, so the drawable is only stored and gets applied when
     * the view is created.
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

    protected void notifyListener() {
        if (listener != null) listener.onLevelSelected(index);
    }

    /**
     * Loads both images once and starts in the on state. imageIndex only picks images; the
     * listener receives index, which callers set separately.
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
