package my.gov.zalnelor.myALUMNI.util;

import android.app.Dialog;
import android.os.AsyncTask;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Ties a screen's server call to the screen that started it. When that activity or fragment is
 * destroyed (closed, or rotated and recreated) while the call runs, the task is cancelled, so its
 * onPostExecute never reaches the dead screen, and its progress dialog closes with the screen's
 * window instead of leaking. Once the task has finished, the screen's next lifecycle event lets go
 * of it.
 */
public final class TaskLifecycle {

    private TaskLifecycle() {
    }

    public static void cancelOnDestroy(LifecycleOwner screen, final AsyncTask<?, ?, ?> task, final Dialog dialog) {
        screen.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (task.getStatus() == AsyncTask.Status.FINISHED) {
                    source.getLifecycle().removeObserver(this);
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    task.cancel(true);
                    dialog.dismiss();
                }
            }
        });
    }
}
