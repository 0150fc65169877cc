package app.dialog;

/**
 * ActionMode 호스트를 위한 인터페이스
 *
 * 이 인터페이스는 ActionMode 관련 기능을 제공합니다.
 */
public interface ActionModeHost {
    /**
     * Support ActionMode 시작
     *
     * @param callback ActionMode 콜백
     * @return 생성된 ActionMode 또는 null
     */
    m.b_2 startSupportActionMode(m.b_2.a_2 callback);

    /**
     * Support ActionMode 시작 후 호출되는 콜백
     */
    void onSupportActionModeStarted(m.b_2 mode);

    /**
     * Support ActionMode 종료 후 호출되는 콜백
     */
    void onSupportActionModeFinished(m.b_2 mode);
}
