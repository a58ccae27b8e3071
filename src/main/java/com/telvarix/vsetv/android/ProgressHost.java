package com.telvarix.vsetv.android;

/**
 * Определение способа индикации загрузки
  */
public interface ProgressHost {
    /**
     * Получение варианта отображения индикатора загрузки
     *
     * @return ProgressDialog.STYLE_HORIZONTAL или ProgressDialog.STYLE_SPINNER
     */
    int getProgressStyle();
}
