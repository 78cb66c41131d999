// Stand-in for play-services-tasks' Tasks (com.google.android.gms.tasks): await() and the two factories the
// wearable stand-in uses to hand out completed tasks.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }

    /** Returns the task's result, or throws ExecutionException wrapping the task's failure. */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        if (task == null)
            throw new IllegalArgumentException("Task must not be null");
        if (!task.isSuccessful())
            throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
