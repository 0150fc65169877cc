/*
 * Base activity that binds a toolbar with close, ok and trash buttons, a title and a description,
 * and routes button clicks to ToolbarListener implementations. onCreate looks up every view and
 * throws if any is missing. Clicks go to the button's context if it implements ToolbarListener,
 * otherwise to every attached fragment that does. setToolbarButtons resets the toolbar to a
 * centred title showing the chosen buttons.
 */
package app.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.core.ToolbarListener;

import com.evnovio.dectonehearingtest.R;

public abstract class ToolbarActivity extends FragmentHostActivity {

    /**
     * These fields are set in onCreate, so the setters must not run before it.
     */
    private ImageButton closeButton;
    private ImageButton okButton;
    private ImageButton trashButton;
    private TextView titleView;
    private TextView descriptionView;

    /**
     * setToolbarButtons resets this icon, so call setOkIcon after it.
     */
    public void setOkIcon(int iconId) {
        okButton.setImageResource(iconId);
    }

    public void setTrashIcon(int iconId) {
        trashButton.setImageResource(iconId);
    }

    /**
     * Hidden close and ok buttons are made INVISIBLE and keep their layout space, while a hidden
     * trash button is GONE and gives its space up. The description is always hidden and the
     * default icons are restored.
     */
    public void setToolbarButtons(boolean showClose, boolean showTrash, boolean showOk) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        descriptionView.setVisibility(View.GONE);
        okButton.setVisibility(showOk ? View.VISIBLE : View.INVISIBLE);
        closeButton.setVisibility(showClose ? View.VISIBLE : View.INVISIBLE);
        trashButton.setVisibility(showTrash ? View.VISIBLE : View.GONE);
        okButton.setImageResource(R.drawable.ic_ok_white);
        closeButton.setImageResource(R.drawable.ic_close_white);
    }

    public void setToolbarTitleText(int stringId) {
        titleView.setText(getString(stringId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar must already be in the content view when this runs, so a subclass has to set
        // its layout before calling super.onCreate. Otherwise the lookup returns null and an
        // exception is thrown.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) throw new NullPointerException("Dont find a toolbar");
        closeButton = toolbar.findViewById(R.id.button_close);
        if (closeButton == null) throw new NullPointerException("Dont find a button close");
        okButton = toolbar.findViewById(R.id.button_ok);
        if (okButton == null) throw new NullPointerException("Dont find a button ok");
        trashButton = toolbar.findViewById(R.id.button_trash);
        if (trashButton == null) throw new NullPointerException("Dont find a button trash");
        titleView = toolbar.findViewById(R.id.toolbar_title);
        if (titleView == null) throw new NullPointerException("Dont find a textView title");
        descriptionView = toolbar.findViewById(R.id.toolbar_description);
        if (descriptionView == null) throw new NullPointerException("Dont find a textView Description");

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the button's context implements ToolbarListener, it alone gets the click.
                // Otherwise every attached fragment implementing ToolbarListener is called, not
                // only the one on screen.
                if (v.getContext() instanceof ToolbarListener) {
                    ((ToolbarListener) v.getContext()).onCloseClicked();
                } else {
                    for (Fragment f : getSupportFragmentManager().getFragments()) {
                        if (f instanceof ToolbarListener) {
                            ((ToolbarListener) f).onCloseClicked();
                        }
                    }
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing as the close button.
                if (v.getContext() instanceof ToolbarListener) {
                    ((ToolbarListener) v.getContext()).onOkClicked();
                } else {
                    for (Fragment f : getSupportFragmentManager().getFragments()) {
                        if (f instanceof ToolbarListener) {
                            ((ToolbarListener) f).onOkClicked();
                        }
                    }
                }
            }
        });

        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing as the close button.
                if (v.getContext() instanceof ToolbarListener) {
                    ((ToolbarListener) v.getContext()).onTrashClicked();
                } else {
                    for (Fragment f : getSupportFragmentManager().getFragments()) {
                        if (f instanceof ToolbarListener) {
                            ((ToolbarListener) f).onTrashClicked();
                        }
                    }
                }
            }
        });
    }
}
