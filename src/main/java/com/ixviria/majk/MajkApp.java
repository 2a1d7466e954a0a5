/*
 * Gives the shared audio guide application its own splash image, a fixed client identifier and the
 * server address its requests go to.
 */
package com.ixviria.majk;

import android.view.View;

import com.ixviria.AudioGuideApp;

public class MajkApp extends AudioGuideApp
{
    @Override
    protected View createSplashView() { View v=new View(this); v.setBackgroundResource(R.drawable.splashmajk); return v; }

    @Override
    public int getClientId() { return 9; }

    @Override
    public String getServerUrl() { return "http://tour.example"; }
}
