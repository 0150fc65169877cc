package app.core;

/**
 * Receives the clicks on the toolbar's trash, ok and close buttons.
 */
public interface ToolbarListener {
    void onTrashClicked();

    void onOkClicked();

    void onCloseClicked();
}
