package com.evnovio.dectonehearingtest.extended;

import android.app.Application;
import android.content.Context;

import cache.AppCacheManager;
import data.DataStore;
import app.hearing.ProfileManager;
import session.UserSession;

public class ExtApplication extends Application
{
   private static Application application = null;
   private ProfileManager hearingTestComponent;
   private AppCacheManager appComponent;
   private DataStore dataComponent;
   private UserSession audioComponent;

   public static Application getApplication()
   {
       return application;
   }

   public static Context getContext()
   {
       // Returns null if called before onCreate has run, so getContext must not be called earlier
       // than that.
       return getApplication().getApplicationContext();
   }

   @Override
   public void onCreate()
   {
       super.onCreate();
       // Set before the instances below are fetched, so anything they do during getInstance can
       // already reach getApplication.
       application = this;

       // The fields keep these instances referenced for as long as the application object lives.
       hearingTestComponent = ProfileManager.getInstance();
       appComponent = AppCacheManager.getInstance();
       dataComponent = DataStore.getInstance();
       audioComponent = UserSession.getInstance();
   }

}
