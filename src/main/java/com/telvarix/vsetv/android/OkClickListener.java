package com.telvarix.vsetv.android;

import android.content.DialogInterface;

/**
 * Обрабода нажатия ОК для диалога
 *
 */
public final class OkClickListener implements DialogInterface.OnClickListener {
    /**
     * {@inheritDoc}
     *
     * @param dialog диалог, в рамках которого обрабатывается обыти
     * @param which  код кнопки
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
         // The button code is ignored, so one instance works for any dialog button.
         dialog.dismiss();
    }
}
