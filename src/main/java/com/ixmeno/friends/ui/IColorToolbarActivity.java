package com.ixmeno.friends.ui;

/**
 * Implemented by host activities so fragments can tint the toolbar.
 */
public interface IColorToolbarActivity
{
    /** установит цвет тулбара */
    public void setToolbarColor(int nColor);

    /** установит цвет тулбара и статус-бара */
    void setToolbarColor(int nToolbarColor, int nStatusBarColor);

}
