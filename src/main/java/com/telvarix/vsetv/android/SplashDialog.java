/*
 * A full-screen splash dialog with a progress bar that an update task advances one step at a time,
 * capped below the full bar. For users who are not premium, a cached ad.png becomes the window
 * background if it decodes. TaskCancelListener cancels a set of AsyncTasks when a dialog is
 * cancelled.
 */
package com.telvarix.vsetv.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import java.io.File;

final class SplashDialog extends Dialog {
	private final ProgressBar progressBar;
	private int maxProgress = 0;

	SplashDialog(Context context) {
		super(context, R.style.splashscreen);
		setContentView(R.layout.splashscreen);
		boolean premium = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("premium", false);

		if (!premium) {
			File file = new File(context.getCacheDir(), "ad.png");
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			// A missing or unreadable file decodes to null and leaves the style's background.
			Drawable landingImage = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);

			if (landingImage != null) {
				getWindow().setBackgroundDrawable(landingImage);
			}
		}

		// The back key and outside touches cannot cancel it; it closes only through dismiss or
		// cancel calls from code.
		setCancelable(false);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
	}

	public void advanceProgress() {
		// stop advancing once the 95% mark is reached
		if (progressBar.getProgress() < maxProgress) {
			progressBar.incrementProgressBy(1);
		}
	}

	public void setProgressMax(int steps) {
		// For steps of zero or less maxProgress keeps its old value, so advanceProgress keeps using
		// the previous cap.
		if (steps > 0) {
			// if we know how many steps, set maxProgress to 95% of it
			maxProgress = steps * 95 / 100;
		}
		// Example: steps=20 gives a bar of 20 and a cap of 19; steps=7 gives 665/100, so 6.
		progressBar.setMax(steps);
	}

	public static final class TaskCancelListener implements DialogInterface.OnCancelListener {
		private final AsyncTask[] tasks;

		public TaskCancelListener(AsyncTask ...tasks) {
			this.tasks = tasks;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			for (AsyncTask task : tasks) {
				if (task != null)
					task.cancel(false);
			}
		}
	}
}
