package com.telvarix.vsetv.android;

import android.database.sqlite.SQLiteDatabase;

/**
 * Задание на закачку информации по пакетам
 *
 */
public final class PackageInfoTask extends ProgramImporter {
    /**
     * Создание задания по id пакета
     *
     * @param packageQuery id пакета
     */
    public PackageInfoTask(String packageQuery) {
        super(packageQuery);
    }

    @Override
    public final String getUrl() {
        // The title is the localized one-package label with the package id appended directly, with
        // no separator.
        return context.getString(R.string.rest_tv_one_package).concat(packageQuery);
    }

    @Override
    public final void clear(SQLiteDatabase database) {
        // Deletes every row of "programs", whatever the package id.
        database.delete("programs", null, null);
    }

}
