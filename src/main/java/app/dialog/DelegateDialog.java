/*
 * Routes a dialog's content views, titles, window features, view lookups, menu invalidation and
 * lifecycle callbacks into an AppCompatDelegate, so a plain platform Dialog can host
 * AppCompat-styled content. The delegate is created lazily by getDelegate. The constructor calls
 * getDelegate first to set the delegate's theme and run its onCreate, and every override then
 * reaches that same instance through it. Key events pass through KeyEventDispatcher, whose
 * callback falls back to the platform dispatch.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.KeyEventDispatcher;

/**
 * delegate에 작업을 위임하는 Dialog 기반 클래스
 */
public abstract class DelegateDialog extends Dialog implements AppCompatCallback {
    /**
     * Created on the first getDelegate call; every forwarding method goes through that call, so
     * none of them reads a null field.
     */
    private AppCompatDelegate delegate;

    /**
     * Gives KeyEventDispatcher a way back to the platform Dialog dispatch; calling
     * dispatchKeyEvent here instead would re-enter the override below and recurse.
     */
    private final KeyEventDispatcher.Component keyEventCallback = new KeyEventDispatcher.Component() {
        @Override
        public boolean superDispatchKeyEvent(KeyEvent event) {
            return DelegateDialog.this.superDispatchKeyEvent(event);
        }
    };

    public DelegateDialog(Context context, int themeResId) {
        // The resolved id goes to both the platform Dialog and the delegate, so a zero argument
        // gives both the same dialogTheme from the context.
        super(context, resolveThemeId(context, themeResId));
        // 생성자에서 delegate 즉시 초기화
        AppCompatDelegate delegate = getDelegate();
        delegate.setTheme(resolveThemeId(context, themeResId));
        delegate.onCreate(null);
    }

    private static int resolveThemeId(Context context, int themeResId) {
        // Zero means no theme was chosen, so the id is looked up from the dialogTheme attribute of
        // the context's theme; any other value is returned unchanged.
        if (themeResId == 0) {
            // 값이 0이면 속성값에서 가져옴
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(
                    androidx.appcompat.R.attr.dialogTheme, outValue, true);
            themeResId = outValue.resourceId;
        }
        return themeResId;
    }

    public AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, this);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    /**
     * 키 이벤트의 기본 디스패치 처리
     */
    boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public boolean requestFeature(int featureId) {
        return getDelegate().requestWindowFeature(featureId);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        getDelegate().onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        return KeyEventDispatcher.dispatchKeyEvent(keyEventCallback, decor, this, event);
    }

    @Override
    public View findViewById(int id) {
        // Content is placed through the delegate by setContentView, so lookups go through it as
        // well.
        return getDelegate().findViewById(id);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // 기본 구현은 ActionMode를 만들지 않음
        return null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        // 기본 구현은 아무것도 하지 않음
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // 기본 구현은 아무것도 하지 않음
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 부모 클래스 호출 전에 delegate.installViewFactory() 호출
        AppCompatDelegate delegate = getDelegate();
        // Installed before super.onCreate so that AppCompat's inflater factory is in place before
        // any layout is inflated for this dialog's window.
        delegate.installViewFactory();
        super.onCreate(savedInstanceState);
        delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // The delegate takes text, so the resource id is first resolved with the dialog's context;
        // the platform title is still set from the id itself.
        getDelegate().setTitle(getContext().getString(titleId));
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
