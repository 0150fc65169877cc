package app.core;

/**
 * Implemented by fragments that want the back press before their activity handles it.
 */
public interface BackInterceptor {
    /** Returns true when the press is consumed. */
    boolean interceptBackPress();
}
