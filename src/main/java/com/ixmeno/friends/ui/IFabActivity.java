package com.ixmeno.friends.ui;

import android.support.design.widget.FloatingActionButton;

/**
 * Host activity shares its floating action button with fragments.
 */
public interface IFabActivity
{
    /** выдает фрагменту плавающую кнопку */
    public FloatingActionButton getFab();
}
