package com.telvarix.vsetv.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 *  Передача нажатий клавиш в диалоге активити
  */
public final class ActivityKeyListener implements DialogInterface.OnKeyListener {
    final Activity activity;

    /**
     * Создание ссылки на активити, в контектсте которого происходит обработка
     * @param activity  главное активити
     */
    public ActivityKeyListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every dialog key is passed to the activity; returning false leaves the event unconsumed,
        // so the dialog's default key handling still runs.
        activity.onKeyDown(keyCode, event);
        return false;
    }
}
