/*
 * Expandable-list activity base that tracks its own lifecycle flags, keeps the latest intent and
 * registers itself with BaseApplication under its canonical class name when created. Any dialog it
 * is asked to create is an indeterminate progress dialog. The dialog's title and message come from
 * ids set beforehand by the search setters or, failing that, from string resources looked up by
 * name. Keys pressed in that dialog are forwarded to this activity's onKeyDown. There, a Back
 * press in a task started directly from the launcher first calls BaseApplication.prepareExit.
 */
package com.telvarix.vsetv.android;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

/**
 * Базовая реализация activity
 */
public class BaseExpandableListActivity  extends ExpandableListActivity implements ProgressHost {
    /**
     * True from onCreate until the next onPause; no resume handler sets it again.
     */
    private boolean active;
    /**
     * Set only by onRestoreInstanceState and cleared on every pause.
     */
    private boolean restored;

    /**
     * Последний полученный интент
     */
    private Intent intent;

    private int titleResId;

    private int messageResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        intent = getIntent();
        BaseApplication application = (BaseApplication) getApplication();
        // The application holds only a weak reference, so this registration does not keep the
        // activity alive, and a later instance of the same class replaces it.
        application.putContext(this.getClass().getCanonicalName(), this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle onInstanceState) {
        super.onRestoreInstanceState(onInstanceState);
        restored = true;
    }

    /**
     * Приостановка
     */
    @Override
    protected void onPause() {
        super.onPause();
        restored = false;
        active = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.intent = intent;
    }

    /**
     * Вывод диалога
     * @param id вляется заглушкой
     * @return диалог
     *
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Zero means no id was set by setTitleToSearch or setMessageToSearch, so the named
        // fallback resource is used instead.
        int titleId = this.titleResId;
        int messageId = this.messageResId;
        ProgressDialog dialog = new ProgressDialog(this);
        if (titleId <= 0) {
            titleId = this.getResources().getIdentifier( "droidfu_progress_dialog_title", "string", this.getPackageName());
        }
        dialog.setTitle(titleId);
        if (messageId <= 0) {
            messageId = this.getResources().getIdentifier("droidfu_progress_dialog_message", "string", this.getPackageName());
        }
        dialog.setMessage(getString(messageId));
        dialog.setIndeterminate(true);
        dialog.setOnKeyListener(new ActivityKeyListener(this));
        return dialog;
    }

    /**
     * Установка названия диалога соответствœующим поиску
     */
    public final void setTitleToSearch() {
        titleResId = R.string.search;
    }

    /**
     * Установка соответствукщего сообщения о поиске
     */
    public final void setMessageToSearch() {
        messageResId =  R.string.search;
    }

    /**
     * @return ProgressDialog.STYLE_SPINNER
     */
    @Override
    public final int getProgressStyle() {
        return ProgressDialog.STYLE_SPINNER;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is still passed to super afterwards, so the activity finishes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(2);
            if (taskList.size() >= 2) {
                ActivityManager.RunningTaskInfo topInfo = taskList.get(0);
                ActivityManager.RunningTaskInfo preInfo = taskList.get(1);
                if (topInfo.topActivity.equals(topInfo.baseActivity) && preInfo.baseActivity.getPackageName().startsWith("com.android.launcher")) {
                    BaseApplication.prepareExit();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
