/*
 * Base activity that reports to EventCollector: on start it records the activity start and an
 * event named by the concrete subclass, and on stop it records the stop.
 */
package com.ixmeno.lib.exchange.common;

import android.support.v7.app.AppCompatActivity;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;

/**
 * базовая активити, внутри которой происходит сбор данных для аналитики
 */
public class GoogleAnalyticsActivity extends AppCompatActivity
{
    @Override
    public void onStart()
    {
        super.onStart();
        EventCollector.createGAEventActivityStart(GoogleAnalyticsActivity.this);
        EventCollector.createGAEvent(this.getClass().getSimpleName(), "");
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
        EventCollector.createGAEventActivityStop(GoogleAnalyticsActivity.this);
    }
}
