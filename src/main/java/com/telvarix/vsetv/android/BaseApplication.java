package com.telvarix.vsetv.android;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Базовая реализация приложения
  */
public class BaseApplication extends Application {
    /**
     * Contexts are held by weak reference, keyed by name, so a stored activity can still be
     * garbage-collected.
     */
    private HashMap<String, WeakReference<Context>> contexts = new HashMap<String, WeakReference<Context>>();

    /**
     * Получить контекст для activity
     *
     * @param className использыемое имя контекста
     * @return контекст
     */
    public final synchronized Context getContext(String className) {
        WeakReference<Context> reference = contexts.get(className);
        Context context = null;
        if (reference != null) {
            context = reference.get();
            // A cleared reference is removed from the map and null is returned, so callers must
            // handle null.
            if (context == null) {
                contexts.remove(className);
            }
        }
        
        return context;
    }

    /**
     * Сохранение ссылки на контекст для последующего использования
     *
     * @param className использыемое имя контекста
     * @param context  контекст
     */
    public final synchronized void putContext(String className, Context context) {
        // A later put under the same name replaces the earlier reference.
        contexts.put(className, new WeakReference<Context>(context));
    }

    /**
     * Подготовка к выходу (ничего не делает)
     */
    public static void prepareExit() {
    }
}
