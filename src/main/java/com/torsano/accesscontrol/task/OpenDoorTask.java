/*
 * Drives one door-opening attempt through numbered actions handled on the BaseTask worker thread.
 * Action 0 either starts a scan control or, when the cached target has no key, goes straight to
 * action 1; action 1 starts a connect control, action 4 an operate control, and actions 2, 5, 6, 7
 * and 9 end the task, with 5 and 7 broadcasting failure and 6 success. Each obtain helper switches
 * the single control slot in BaseTask to the needed kind, built by StrategyFactory. A static
 * last-open time spaces attempts across instances by at least one second, and onError restarts the
 * run once.
 */
package com.torsano.accesscontrol.task;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.util.AccessBroadcaster;
import com.torsano.accesscontrol.strategy.BaseStrategy;
import com.torsano.accesscontrol.model.BaseConfig;

import java.util.List;

public class OpenDoorTask extends BaseTask {
    /**
     * Same object passed to the base class; read by the factory calls, the repeat-scan delay and
     * getTriggerMode.
     */
    private BaseConfig config;
    /**
     * Static, so shared by every OpenDoorTask; written in onTaskEnd and read by action 0 to space
     * attempts.
     */
    private static long lastOpenTime = 0;
    /**
     * Number of scans this task has started; it drives the resume and retry flags and the
     * repeat-scan delay.
     */
    private int openCount = 0;
    private int lastAction = -1;
    private boolean restarted = false;

    public OpenDoorTask(Context context, BaseConfig config, ScanCache cache, ScanDoorTask fallbackTask) {
        super(context, config, cache);
        this.config = config;
    }

    /**
     * Reuses the current control if it is already a ScanControl; otherwise releases it and
     * installs one from createLiftControl. resume is false on the first scan because openCount is
     * incremented only after start.
     */
    private ScanControl obtainScanControl(Object payload) {
        TaskControl control = getControl();
        if (control != null && control instanceof ScanControl) {
            return (ScanControl) control;
        }
        releaseControl();
        boolean resume = openCount > 0;
        control = StrategyFactory.createLiftControl(this.config, payload, resume, this);
        control.attach(this);
        setControl(control);
        return (ScanControl) control;
    }

    private ConnectStrategy obtainOpenControl(Object payload) {
        TaskControl control = getControl();
        if (control != null && control instanceof ConnectStrategy) {
            return (ConnectStrategy) control;
        }
        releaseControl();
        // retry is true only after at least two scans, when openCount has reached 2.
        control = StrategyFactory.createOpenControl(this.config, payload, this, openCount > 1);
        control.attach(this);
        setControl(control);
        return (ConnectStrategy) control;
    }

    private OperateControl obtainOperate(Object payload) {
        TaskControl control = getControl();
        if (control != null && control instanceof OperateControl) {
            return (OperateControl) control;
        }
        releaseControl();
        control = StrategyFactory.createOperate(this.config, payload, this);
        control.attach(this);
        setControl(control);
        return (OperateControl) control;
    }


    private void stopTask() {
        endTask();
    }


    @Override
    protected long getTimeout() {
        // Five minutes in milliseconds; shouldStop ends the task once elapsed time exceeds it.
        return 300000;
    }

    @Override
    protected void handleAction(int action, Object data) {
        log("handleDefaultAction " + action);
        // Recorded before dispatch so onTaskEnd can tell whether the task ended through action 2.
        lastAction = action;
        // Every action, including numbers with no case below, is reported to the notifier first.
        getNotifier().onProgressChanged(this, action);
        ScanControl scanControl;
        switch (action) {
            case 0: {
                boolean hasNet = getCache().getTarget().hasKey();
                // Without a key the scan is skipped and action 1 runs inline on this thread with
                // the cache as data, not through the queue.
                if (!hasNet) {
                    handleAction(1, getCache());
                    AccessControlManager.enabled = false;
                    break;
                }

                scanControl = obtainScanControl(data);
                onIdle();
                AccessControlManager.enabled = true;

                // A lastOpenTime of 0 gives a huge delta and no wait. Example: the previous task
                // ended 400 ms ago, so this sleeps 600 ms before scanning.
                long timeDelta = System.currentTimeMillis() - lastOpenTime;

                if (timeDelta > 0 && timeDelta < 1000) {
                    log("waitTime " + (1000 - timeDelta));
                    SystemClock.sleep(1000 - timeDelta);
                }
                // Repeat scans within this task wait a further 300 ms when useDevice is 2, 200 ms
                // otherwise.
                if (openCount > 0) {
                    int sleep;
                    if (config.getUseDevice() == 2) {
                        sleep = 300;
                    } else {
                        sleep = 200;
                    }
                    SystemClock.sleep(sleep);
                }

                scanControl.start();
                openCount++;
                break;
            }
            case 1: {
                ConnectStrategy connectControl = obtainOpenControl(data);
                onIdle();
                Log.d("openDoor","openDoor 333 == "+System.currentTimeMillis());
                // Fixed 40 ms pause before the connect control starts.
                SystemClock.sleep(40);
                connectControl.start();
                break;
            }
            case 2: {
                stopTask();
                break;
            }
            case 4: {
                OperateControl operateControl = obtainOperate(data);
                onIdle();
                Log.d("openDoor","openDoor 444 == "+System.currentTimeMillis());
                operateControl.start();
                break;
            }
            case 5: {
                AccessBroadcaster.broadcastOpenFailed(getContext(), null);
                stopTask();
                break;
            }
            case 6: {
                Log.d("openDoor","openDoor 555 == "+System.currentTimeMillis());
                AccessBroadcaster.broadcastOpenSuccess(getContext(), (List) null);
                endTask();
                break;
            }
            case 7: {
                AccessBroadcaster.broadcastOpenFailed(getContext(), null);
                stopTask();
                break;
            }
            case 9: {
                endTask();
                break;
            }
        }
    }


    @Override
    public void notifyUser(AccessControlManager.Notice notice) {
        // In trigger mode 4 only VIBRATE notices reach the notifier; a null config counts as mode
        // 1, so every notice passes.
        if (getTriggerMode() != 4 || notice == AccessControlManager.Notice.VIBRATE) {
            super.notifyUser(notice);
        }
    }

    @Override
    public void setNotifier(BaseStrategy notifier) {
        super.setNotifier(notifier);
        // The notifier must be non-null here; it is given this task as its state.
        notifier.setState(this);
    }

    @Override
    public void onError(Throwable te) {
        // Clears pending actions under the same lock as enqueue and dequeue, so none queued by the
        // failed run execute after the restart.
        synchronized (this) {
            taskQueue.clear();
        }
        // The task restarts once; an error in the restarted run ends it.
        if (restarted) {
            super.onError(te);
            return;
        }
        restarted = true;
        // Re-dispatches action 0 and re-enters the run loop on this same thread, which also resets
        // startTime and so the five-minute clock.
        handleAction(0, null);
        run();
    }

    @Override
    public void onTaskEnd() {
        super.onTaskEnd();
        // Short pause before the final progress report of 9.
        SystemClock.sleep(30);
        getNotifier().onProgressChanged(this, 9);
        // A task stopped through action 2 leaves lastOpenTime unchanged, so it imposes no
        // one-second wait on the next task.
        if (getLastAction() != 2) {
            lastOpenTime = System.currentTimeMillis();
        }

    }

    public int getTriggerMode() {
        return config != null ? config.getTriggerMode() : 1;
    }

    public int getLastAction() {
        return lastAction;
    }

}
