package com.telvarix.vsetv.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

/**
 * Класс манипулятора для обработки bitmap
 */
public class BitmapHandler extends Handler {
    private ImageView imageView;
    private Drawable def;
    private String tag;

    // вспомогательный конструктор
    private BitmapHandler(final ImageView imageView, String tag) {
        this.imageView = imageView;
        this.tag = tag;
    }

    /**
     * Конструктор манипулятора
     *
     * @param imageView в который загружается изображение
     * @param tag  которая содержит название «запроса» на загрузку
     * @param def изображение по умолчанию при размещении placeholder подставляется это
     */
    public BitmapHandler(ImageView imageView, String tag, Drawable def) {
        this(imageView, tag);
        this.def = def;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            // Only message code 0 is handled; the bitmap is read from the bundle under
            // "droidfu:extra_bitmap", and other codes are ignored.
            case 0:
                Bundle bundle = msg.getData();
                Bitmap bmImg = bundle.getParcelable("droidfu:extra_bitmap");
                applyBitmap(bmImg, msg);
                break;
        }
    }

    /**
     * Установка bitmap как фона
     * @param bmImg  фоновый рисунок
     * @param msg используйтся в дочерних классах при переопределении метода
     * @return true, если тег imageView совпадает с ожидаемым тегом
     */
    public boolean applyBitmap(Bitmap bmImg, Message msg) {
        // The view's tag must still equal this handler's tag, so a view reused for another request
        // is left untouched.
        boolean applied = tag.equals(imageView.getTag());
        if (applied) {
            // при отсутствии картинки подставляется изображение по умолчанию, см. this#def
            if (bmImg == null && def != null) {
                // def must be a BitmapDrawable, otherwise this cast throws ClassCastException.
                bmImg = ((BitmapDrawable)def).getBitmap();
            }

            // With no bitmap and no default image, the view keeps its current image.
            if (bmImg != null ) {
                imageView.setImageBitmap(bmImg);
            }
        }
        return applied;
    }

    /**
     * Получение imageView, на котором устанавливается новое изображение
     *
     * @return imageView, на котором устанавливается новое изображение
     */
    public final ImageView getImageView() {
        return imageView;
    }
}
