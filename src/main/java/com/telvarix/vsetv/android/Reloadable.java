package com.telvarix.vsetv.android;

/**
 * Объект, данные которого можно перезагрузить
 */
public interface Reloadable {
    /**
     * Called to load the object's data again.
     */
    void reload();
}
