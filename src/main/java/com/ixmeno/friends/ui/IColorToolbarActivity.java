package com.ixmeno.friends.ui;

/**
 * Implemented by host activities so fragments can tint the toolbar.
 */
public interface IColorToolbarActivity
{
    /** установит цвет тулбара */
    public void setToolbarColor(int nColor);

    /** установит на тулбар градиент из двух цветов, слева направо */
    void setToolbarColor(int nColor1, int nColor2);

}
