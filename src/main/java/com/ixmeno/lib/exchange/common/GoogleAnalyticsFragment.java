/*
 * On start, sends an EventCollector event named by the host activity and concrete fragment
 * classes; any exception, such as from a null activity, is printed and super.onStart still runs.
 */
package com.ixmeno.lib.exchange.common;

import android.support.v4.app.Fragment;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;

/**
 * базовая фрагмента, внутри которой происходит сбор данных для аналитики
 */
abstract public class GoogleAnalyticsFragment extends Fragment
{
    @Override
    public void onStart()
    {
        try
        {
            EventCollector.createGAEvent(getActivity().getClass().getSimpleName(), getClass().getSimpleName());
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        super.onStart();
    }
}
