package za.co.lannelor.util;

/**
 * Receives the outcome of a background task.
 */
public interface OnTaskCompleted {

    /**
     * Called when the task has finished.
     *
     * @param object the task's result
     */
    void onTaskCompleted(Object object);

    /**
     * Called when the task was cancelled.
     */
    void onTaskCancelled();
}
