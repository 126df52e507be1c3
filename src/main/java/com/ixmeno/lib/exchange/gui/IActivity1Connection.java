package com.ixmeno.lib.exchange.gui;

import com.ixmeno.lib.exchange.files.ImageCollection;

/**
 * Интерфейс коннектора, общего для всех BaseActivity1 приложений
 */
public interface IActivity1Connection {

    /**
     * Called when the connection is established; onNotConnected reports that it failed.
     */
    public void onConnected();
    public void onNotConnected();
    public void onImagesReceived(ImageCollection aImages);
}
