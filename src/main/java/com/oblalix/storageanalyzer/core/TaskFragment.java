/*
 * Keeps a retained fragment holding a FIFO queue of tasks. enqueue adds a task and starts the head
 * of the queue, and every finished task starts the next. process runs on an AsyncTask background
 * thread and deliver on the UI thread.
 */
package com.oblalix.storageanalyzer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.oblalix.storageanalyzer.ActivityMain;

import java.util.ArrayDeque;
import java.util.Queue;

// this class is used to run queued tasks off of the UI thread, one after the other, and deliver the results to a fragment found by tag
public class TaskFragment extends Fragment {

    public interface TaskCallback {
        Object process(Object data);
        void deliver(Fragment fragment, Object result);
    }

    private static class PendingTask {
        private Object data;
        private TaskCallback callback;
        private String tag;
    }

    private final Queue<PendingTask> pendingTasks = new ArrayDeque<>();

    public TaskFragment() {
        // Retained, so the queue and running tasks survive activity recreation.
        setRetainInstance(true);
    }

    /**
     * The task is dropped without any call when the activity is not ActivityMain or no _tasks
     * fragment is attached.
     */
    public static void enqueue(Activity activity, String tag, TaskCallback callback, Object data) {
        PendingTask task = new PendingTask();

        task.tag = tag;
        task.callback = callback;
        task.data = data;

        if (activity instanceof ActivityMain) {
            TaskFragment fragment = (TaskFragment) ActivityMain.findFragment(((ActivityMain) activity).getSupportFragmentManager(), "_tasks");
            if (fragment != null) {
                fragment.pendingTasks.add(task);
                fragment.startNext();
            }
        }
    }

    private void startNext() {
        if (!pendingTasks.isEmpty()) {
            PendingTask task = pendingTasks.poll();
            TaskRunner runner = new TaskRunner(task);
            runner.execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class TaskRunner extends AsyncTask<Void, Void, Object> {
        private final PendingTask task;

        private TaskRunner(PendingTask task) {
            this.task = task;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return task.callback.process(task.data);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The target is looked up only when the result arrives, so a recreated fragment with
            // the same tag receives it. If none is found, the result is discarded and the queue
            // still moves on.
            Fragment fragment = ActivityMain.findFragment(getFragmentManager(), task.tag);
            if (fragment != null) {
                task.callback.deliver(fragment, result);
            }
            startNext();
        }
    }
}
