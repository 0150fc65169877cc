package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.d_2;
import androidx.core.view.KeyEventDispatcher;

/**
 * delegate에 작업을 위임하는 Dialog 기반 클래스
 */
public abstract class DelegateDialog extends Dialog implements ActionModeHost {
    private d_2 delegate;

    /**
     * Routes back to Dialog's own dispatch. Sending it to this class's dispatchKeyEvent override
     * would loop through KeyEventDispatcher forever.
     */
    private final KeyEventDispatcher.Component keyEventCallback = new KeyEventDispatcher.Component() {
        @Override
        public boolean superDispatchKeyEvent(KeyEvent event) {
            return DelegateDialog.this.superDispatchKeyEvent(event);
        }
    };

    public DelegateDialog(Context context, int themeResId) {
        // A theme id of 0 is resolved from the theme attribute. The same resolution runs again
        // below, so the Dialog and the delegate get the same id.
        super(context, resolveThemeId(context, themeResId));
        // 생성자에서 delegate 즉시 초기화
        d_2 delegate = getDelegate();
        delegate.D(resolveThemeId(context, themeResId));
        delegate.q(null);
    }

    private static int resolveThemeId(Context context, int themeResId) {
        if (themeResId == 0) {
            // 값이 0이면 속성값에서 가져옴
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(
                    g.a_2.w, outValue, true);
            themeResId = outValue.resourceId;
        }
        return themeResId;
    }

    public d_2 getDelegate() {
        // Created on the first call and then reused. The field has no initializer, so a delegate
        // made while the superclass constructor runs is not overwritten afterwards.
        if (delegate == null) {
            delegate = d_2.h(this, this);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().d(view, params);
    }

    /**
     * 키 이벤트의 기본 디스패치 처리
     */
    boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public boolean requestFeature(int featureId) {
        return getDelegate().z(featureId);
    }

    @Override
    public void dismiss() {
        // The Dialog is dismissed first, then the delegate is notified.
        super.dismiss();
        getDelegate().r();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        return KeyEventDispatcher.dispatchKeyEvent(keyEventCallback, decor, this, event);
    }

    @Override
    public View findViewById(int id) {
        return getDelegate().i(id);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().o();
    }

    @Override
    public m.b_2 startSupportActionMode(m.b_2.a_2 callback) {
        // 기본 구현은 ActionMode를 만들지 않음
        return null;
    }

    @Override
    public void onSupportActionModeStarted(m.b_2 mode) {
        // 기본 구현은 아무것도 하지 않음
    }

    @Override
    public void onSupportActionModeFinished(m.b_2 mode) {
        // 기본 구현은 아무것도 하지 않음
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 부모 클래스 호출 전에 delegate.n() 호출
        d_2 delegate = getDelegate();
        delegate.n();
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the Dialog has finished its own creation before the
        // delegate gets the saved state.
        delegate.q(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().w();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().A(layoutResID);
    }

    @Override
    public void setTitle(int titleId) {
        // The title goes to both the Dialog and the delegate. The delegate gets the resolved
        // string, not the resource id.
        super.setTitle(titleId);
        getDelegate().E(getContext().getString(titleId));
    }

    @Override
    public void setContentView(View view) {
        getDelegate().B(view);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getDelegate().E(title);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().C(view, params);
    }
}
