/*
 * Keeps a static reference to the running Application so code without an Activity can reach a
 * Context, and at startup fetches the profile manager, noise meter, noise source and user session
 * singletons, holding them in fields for the process's lifetime.
 */
package com.evnovio.dectonehearingtest.extended;

import android.app.Application;
import android.content.Context;

import noise.NoiseMeter;
import sound.NoiseSource;
import app.hearing.ProfileManager;
import session.UserSession;

public class ExtApplication extends Application
{
   private static Application application = null;
   private ProfileManager profileManager;
   private NoiseMeter noiseMeter;
   private NoiseSource noiseSource;
   private UserSession userSession;

   public static Application getApplication()
   {
       return application;
   }

   /**
    * getApplication returns null until onCreate has assigned it, so calling this earlier throws a
    * NullPointerException.
    */
   public static Context getContext()
   {
       return getApplication().getApplicationContext();
   }

   @Override
   public void onCreate()
   {
       super.onCreate();
       application = this;

       profileManager = ProfileManager.getInstance();
       noiseMeter = NoiseMeter.getInstance();
       noiseSource = NoiseSource.getInstance();
       userSession = UserSession.getInstance();
   }

}
