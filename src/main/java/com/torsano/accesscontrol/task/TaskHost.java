/*
 * Contract a task exposes to the code it drives: queuing actions, delayed or not, or ScanTasks for
 * its worker, logging, result reporting, user notices, and access to its context, cache, config
 * and notifier.
 */
package com.torsano.accesscontrol.task;

import android.content.Context;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.strategy.BaseStrategy;
import com.torsano.accesscontrol.model.BaseConfig;

public interface TaskHost {
    void sendAction(int action);

    void sendActionDelayed(int action, int delay);

    void notifyUser(AccessControlManager.Notice notice);

    void addTask(ScanTask task);

    void log(String msg);

    void reportResult(int errCode);

    Context getContext();

    long getElapsedTime();

    void onIdle();

    BaseStrategy getNotifier();

    ScanCache getCache();

    BaseConfig getConfig();
}
