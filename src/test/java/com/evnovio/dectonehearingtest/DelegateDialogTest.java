/*
 * Checks that a dialog subclass built on DelegateDialog routes its work through AppCompat's
 * delegate. Content inflated through it yields AppCompat widgets, and the title lands in
 * AppCompat's title view. A key reaches the focused view, and dismissing destroys the delegate.
 */
package com.evnovio.dectonehearingtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;

import app.dialog.DelegateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A DelegateDialog subclass, as an app would write one, run through AppCompat's delegate. */
@RunWith(RobolectricTestRunner.class)
public class DelegateDialogTest {

    static class PolicyDialog extends DelegateDialog {
        PolicyDialog(Context context) {
            super(context, 0);
        }

        /**
         * Content and title are set in onCreate, which show() triggers, so the assertions after
         * show() see them.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_policy);
            setTitle("Privacy");
        }
    }

    @Test
    public void contentTitleKeysAndDismissGoThroughTheDelegate() throws Exception {
        // An AppCompat theme with a title bar, so the delegate's title view is there to show it.
        PolicyDialog dialog = new PolicyDialog(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light));
        dialog.show();
        ShadowLooper.idleMainLooper();
        // A floating window shows the dialog got a dialog-style window from the wrapped theme.
        assertTrue(dialog.getWindow().isFloating());

        View link = dialog.findViewById(R.id.policy_link);
        // An AppCompatTextView shows the layout was inflated through the delegate's view factory,
        // which swaps platform widgets for their AppCompat versions.
        assertTrue(link instanceof AppCompatTextView);
        // This is the delegate's own title view, present because the theme has a title bar. It
        // must show the text given to setTitle.
        TextView title = (TextView) dialog.findViewById(androidx.appcompat.R.id.title);
        assertEquals("Privacy", title.getText().toString());

        List<Integer> keys = new ArrayList<>();
        // Focus in touch mode is enabled so requestFocus succeeds in either mode. The key
        // dispatched from the decor view is meant for the focused view.
        link.setFocusableInTouchMode(true);
        assertTrue(link.requestFocus());
        // The listener returns the result of add, which is true, so the key counts as handled.
        link.setOnKeyListener((v, keyCode, event) -> keys.add(keyCode));
        dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Exactly one entry: the ENTER down event, delivered once.
        assertEquals(List.of(KeyEvent.KEYCODE_ENTER), keys);

        dialog.dismiss();
        assertFalse(dialog.isShowing());
        // mIsDestroyed is a private field of AppCompat's delegate class, read by reflection. A
        // rename in the library breaks this line even if the dialog still works.
        Field destroyed = dialog.getDelegate().getClass().getDeclaredField("mIsDestroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(dialog.getDelegate()));
    }
}
