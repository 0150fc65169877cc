/*
 * Pager adapter over a ready-made list of fragments, showing `columns` pages side by side across
 * the pager width.
 */
package app.ui2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class TestPagerAdapter extends FragmentPagerAdapter {

    private List items;
    private int columns;

    public TestPagerAdapter(FragmentManager fm, List items, int columns) {
        super(fm);
        this.items = items;
        this.columns = columns;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Example: columns = 4 makes each page a quarter of the pager width.
        return 1f / columns;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the list's own instance, so every element must be a Fragment.
        return (Fragment)items.get(position);
    }

    /**
     * Lets callers switch pages on or off by position; a list element that is not a
     * `LevelFragment` throws ClassCastException.
     */
    public LevelFragment getFragment(int index) {
        return (LevelFragment) items.get(index);
    }

}
