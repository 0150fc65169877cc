/*
 * Fragment base that calls the subclass's initViews once its view exists and gives the toolbar
 * callbacks do-nothing defaults to override.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;

import app.core.ToolbarListener;

public abstract class ToolbarFragment extends PermissionFragment implements ToolbarListener {

    public abstract void initViews();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after the view exists, so initViews can look up child views.
        initViews();
    }

    @Override
    public void onTrashClicked() {
        //Per default do nothing
    }

    @Override
    public void onOkClicked() {
        //Per default do nothing
    }

    @Override
    public void onCloseClicked() {
        //Per default do nothing
    }
}
