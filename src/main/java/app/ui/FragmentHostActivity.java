/*
 * Base activity that swaps fragments into the fragmentHost container. Before the default back
 * handling, it gives fragments implementing BackInterceptor the first chance to consume the back
 * press.
 */
package app.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.BackInterceptor;

import com.evnovio.dectonehearingtest.R;

public abstract class FragmentHostActivity extends AppCompatActivity {

    public void showFragment(Fragment frag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whichever fragment the container holds; with addToBackStack, pressing
        // back restores it.
        transaction.replace(R.id.fragmentHost, frag);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        boolean intercepted = false;
        // Fragments are asked in FragmentManager order, and the first one returning true ends both
        // the loop and back handling.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BackInterceptor) {
                BackInterceptor interceptor = (BackInterceptor) f;
                intercepted = interceptor.interceptBackPress();
                if (intercepted) {
                    break;
                }
            }
        }

        if (!intercepted) {
            super.onBackPressed();
        }
    }
}
