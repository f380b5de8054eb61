/*
 * Runs a single worker thread that first dispatches action 0 to the subclass, then repeatedly
 * drains a FIFO of ScanTask objects guarded by the monitor of this, sleeping 30 ms whenever the
 * queue is empty. Actions posted through sendAction, sendActionDelayed or postAction become
 * ScanTasks on that same queue, so they are handled on the worker thread in posting order. After
 * each task the loop calls shouldStop, which ends the task on timeout or, after cancelling it,
 * when the current control reports active. endTask is the shutdown path: it sets stopped under the
 * monitor, releases the control, interrupts the thread and then runs the listener and onTaskEnd
 * hooks.
 */
package com.torsano.accesscontrol.task;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.strategy.BaseStrategy;
import com.torsano.accesscontrol.model.BaseConfig;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseTask extends Thread implements TaskHost {

    /**
     * Receives progress, notices and results; setNotifier must run before any notice or report,
     * since those calls dereference it.
     */
    private BaseStrategy notifier;
    /**
     * Current control slot, replaced by subclasses, cleared by releaseControl and consulted by
     * shouldStop on every loop pass.
     */
    private TaskControl control;
    private Context context;
    private ScanCache cache;
    private BaseConfig config;
    private OperationCallback listener;
    private long startTime;
    private boolean finished;
    /**
     * Set once by endTask under the monitor of this; later endTask calls return early, and both
     * the run loop and queued actions check it.
     */
    private boolean stopped = false;
    /**
     * Handed to the notifier by reportResult as a snapshot and cleared at the same moment.
     */
    private List<Long> timestamps = new ArrayList<>();
    /**
     * Package-visible so subclasses can clear it while holding the monitor of this, the same lock
     * enqueue and dequeue take.
     */
    LinkedList<ScanTask> taskQueue = new LinkedList<>();
    private Object lock = new Object();

    public BaseTask(Context context, BaseConfig config, ScanCache cache) {
        this.context = context;
        this.config = config;
        this.cache = cache;
    }

    @Override
    public void run() {
        super.run();
        log("--------------------------------------------------------");
        try {
            // Elapsed time and the timeout check are measured from here, so calling run again
            // restarts the clock.
            startTime = System.currentTimeMillis();
            ScanTask task;
            // Action 0 is handled directly on this thread before any queued work runs.
            handleAction(0, null);
            while (!stopped && !shouldStop()) {
                task = dequeue();
                while (task != null) {
                    task.run();
                    // Checked after every task, so a task that ends the run stops the drain at
                    // once instead of running the rest of the queue.
                    if (shouldStop())
                        return;
                    task = dequeue();
                }
                // Idle poll interval while the queue is empty.
                SystemClock.sleep(30);
            }

        } catch (Throwable te) {
            log("throwable:" + te.getMessage());
            te.printStackTrace();
            // A failure raised after endTask has already run is only logged and never reaches
            // onError.
            if (!stopped)
                onError(te);
        }
    }

    /**
     * Returns true if already stopped; ends the task and returns true when the control is active
     * (after cancelling it) or when a non-negative timeout is exceeded; otherwise false. Example:
     * timeout 300000 with 300001 ms elapsed ends the task.
     */
    private boolean shouldStop() {
        boolean stop; // 超过某一个时间就停止扫描
        if (stopped) {
            return true;
        }
        if (control != null && control.isActive()) {
            control.cancel();
            endTask();
            stop = true;
        } else {
            // -1 means no time limit; the base implementation returns -1.
            long timeout = getTimeout();
            if (timeout == -1) {
                stop = false;
            } else {
                long delta = getElapsedTime();
                if (delta > timeout) {
                    this.endTask();
                    stop = true;
                } else {
                    stop = false;
                }
            }
        }

        return stop;
    }

    protected long getTimeout() {
        return -1;
    }

    @Override
    public void sendAction(int action) {
        sendActionDelayed(action, 0);
    }

    @Override
    public void sendActionDelayed(int action, int delay) {
        postAction(action, null, delay);
    }

    protected abstract void handleAction(int action, Object data);

    /**
     * Wraps the action in a ScanTask queued behind existing work; the delay is slept on the worker
     * thread, so it also holds back every task queued after it.
     */
    public void postAction(final int action, Object payload, final int delay) {
        ScanTask task = new ScanTask() {
            public void run() {
                if (delay > 0) {
                    SystemClock.sleep(delay);
                }
                // Re-checked after the delay so an action posted before endTask is dropped rather
                // than handled.
                if (!stopped)
                    handleAction(action, getPayload());
            }
        };
        task.setPayload(payload);
        enqueue(task);
    }

    @Override
    public void notifyUser(AccessControlManager.Notice notice) {
        getNotifier().showNotice(getContext(), notice);
    }

    @Override
    public void addTask(ScanTask task) {
        enqueue(task);
    }

    public void setControl(TaskControl control) {
        this.control = control;
    }

    public void setListener(OperationCallback listener) {
        this.listener = listener;
    }

    public void setNotifier(BaseStrategy notifier) {
        this.notifier = notifier;
    }

    @Override
    public void log(String msg) {
        Log.i("haha", msg + "  " + getElapsedTime());
    }

    public void onError(Throwable te) {
        endTask();
    }

    public TaskControl getControl() {
        return this.control;
    }

    @Override
    public void reportResult(int errCode) {
        // Copies then clears, so later additions never reach the list the notifier received.
        List<Long> tmp = new ArrayList<>();
        tmp.addAll(timestamps);
        timestamps.clear();
        getNotifier().startOpen(getContext(), errCode, cache, tmp, startTime);
    }

    public void enqueue(ScanTask task) {
        synchronized (this) {
            taskQueue.add(task);
        }
    }

    /**
     * Returns the oldest queued task, or null when the queue is empty.
     */
    public ScanTask dequeue() {
        synchronized (this) {
            try {
                if (taskQueue.isEmpty()) {
                    return null;
                } else {
                    return taskQueue.pollFirst();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    protected void releaseControl() {
        if (control != null) {
            control.release();
            control = null;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Callable from the worker thread inside handleAction or from another thread; finished is set
     * on every call, but only the first call gets past the stopped check.
     */
    public void endTask() {
        log("endMainTask");
        synchronized (this) {
            finished = true;
            if (isStopped()) {
                return;
            }
            stopped = true;
        }

        // Releases the control and interrupts only when the interrupt flag is not already set;
        // SystemClock.sleep keeps sleeping through interrupts, so the loop ends by seeing stopped.
        if (!isInterrupted()) {
            releaseControl();
            this.interrupt();
        }

        // The listener and onTaskEnd run on whichever thread called endTask, after stopped is set.
        if (listener != null) {
            listener.onFinished();
        }
        onTaskEnd();
    }

    public void onTaskEnd() {

    }

    public boolean isStopped() {
        return stopped;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public long getElapsedTime() {
        // Before run sets startTime this returns the full wall-clock time in milliseconds.
        return System.currentTimeMillis() - startTime;
    }

    public void onIdle() {

    }

    @Override
    public BaseStrategy getNotifier() {
        return notifier;
    }

    @Override
    public ScanCache getCache() {
        return cache;
    }

    @Override
    public BaseConfig getConfig() {
        return config;
    }
}
