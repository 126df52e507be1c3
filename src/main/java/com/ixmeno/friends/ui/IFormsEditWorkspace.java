package com.ixmeno.friends.ui;

/**
 * Интерфейс рабочего экрана редактирования форм
 *
 */
public interface IFormsEditWorkspace
{
    /** закрыть все слои активити и вернуть на список форм */
    void closeAllAndShowList();
}
