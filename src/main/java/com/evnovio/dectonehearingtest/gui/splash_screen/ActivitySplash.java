/*
 * Shows the system splash screen at launch and then forwards to ActivityMain. On a first start, as
 * read from sp_first_start, the splash is held for 3 seconds and a handler opens the main screen
 * after the same delay. Otherwise the main screen opens straight away. Only ActivityMain clears
 * sp_first_start, so every launch before it has run takes the delayed path.
 */
package com.evnovio.dectonehearingtest.gui.splash_screen;

import app.ui.FragmentHostActivity;
import android.preference.PreferenceManager;
import androidx.core.splashscreen.SplashScreen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.evnovio.dectonehearingtest.extended.ExtApplication;
import com.evnovio.dectonehearingtest.gui.main_screen.ActivityMain;

/**
 * Splash screen shown at launch before the main screen is opened.
 */
public class ActivitySplash extends FragmentHostActivity
{
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ExtApplication.getContext());

    /**
     * Posts the first start's delayed opening; onDestroy drops it.
     */
    private final Handler handler = new Handler();

    /**
     * Static entry point the delayed runnable uses to call openMainScreen on the given activity.
     */
    static void onDelayElapsed(ActivitySplash activity)
    {
        activity.openMainScreen();
    }

    private void openMainScreen()
    {
        // Set before starting ActivityMain, which resets it to false in its onCreate.
        prefs.edit().putBoolean("sp_first_current_start", true).apply();
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from the main screen does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // 读取首次启动标志，判断是否第一次运行
        boolean firstStart = prefs.getBoolean("sp_first_start", true);

        // 在 super.onCreate 之前初始化 splash
        SplashScreen splash = SplashScreen.installSplashScreen(this);

        // installSplashScreen has to run before super.onCreate, as done above. The keep-on-screen
        // condition is polled and holds the splash until 3000 ms have passed since startTime.
        if (firstStart)
        {
            // 第一次启动时，为 splash 添加一个延迟条件
            // 使用闭包记录开始时间
            final long startTime = System.currentTimeMillis();
            final long delay = 3000;
            splash.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition()
            {
                @Override
                public boolean shouldKeepOnScreen()
                {
                    // 当当前时间小于启动时间 + 延迟时间时，返回 true，保持显示；否则返回 false 以关闭 splash
                    return (System.currentTimeMillis() - startTime) < delay;
                }
            });
        }

        super.onCreate(savedInstanceState);

        // The 3000 ms post matches the keep-on-screen delay, so the splash stays visible until the
        // main screen is opened.
        if (firstStart)
        {
            // 第一次启动时，延迟 3 秒后进入主界面
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    onDelayElapsed(ActivitySplash.this);
                }
            }, 3000);
        }
        else
        {
            // 非首次启动，直接进入主界面
            openMainScreen();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dropping pending posts stops a splash destroyed within the 3 seconds from starting the
        // main screen later.
        handler.removeCallbacksAndMessages(null);
    }
}
