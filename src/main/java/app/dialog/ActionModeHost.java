package app.dialog;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.view.ActionMode;

/**
 * ActionMode 호스트를 위한 인터페이스
 *
 * 이 인터페이스는 ActionMode 관련 기능을 제공합니다.
 */
public interface ActionModeHost extends AppCompatCallback {
    /**
     * Support ActionMode 시작
     *
     * @param callback ActionMode 콜백
     * @return 생성된 ActionMode 또는 null
     */
    ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback);

    /**
     * Support ActionMode 시작 후 호출되는 콜백
     */
    void onSupportActionModeStarted(ActionMode mode);

    /**
     * Support ActionMode 종료 후 호출되는 콜백
     */
    void onSupportActionModeFinished(ActionMode mode);
}
