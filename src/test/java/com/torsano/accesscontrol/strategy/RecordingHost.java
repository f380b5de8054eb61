package com.torsano.accesscontrol.strategy;

import android.content.Context;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.ScanTask;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.wifi.BluetoothHelper;
import com.torsano.accesscontrol.wifi.WifiHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The task a single strategy runs in, for its tests: it keeps the actions, notices and queued work. */
public class RecordingHost implements TaskHost {
    public final List<Integer> actions = new ArrayList<>();
    public final List<AccessControlManager.Notice> notices = new ArrayList<>();
    public final List<ScanTask> tasks = new ArrayList<>();
    public final ScanCache cache = new ScanCache();
    private final BaseStrategy notifier;
    private final BaseConfig config;

    /** A fresh host: the library's Bluetooth and Wi-Fi helpers are made anew and the scan list is empty. */
    public RecordingHost(BaseConfig config, BaseStrategy notifier) {
        this.config = config;
        this.notifier = notifier;
        ReflectionHelpers.setStaticField(BluetoothHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(WifiHelper.class, "instance", null);
        cache.clearResults();
    }

    /** Runs the queued work in order, with what it queues in turn. */
    public void runTasks() {
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
    }

    @Override public void sendAction(int action) { actions.add(action); }
    @Override public void sendActionDelayed(int action, int delay) { actions.add(action); }
    @Override public void notifyUser(AccessControlManager.Notice notice) { notices.add(notice); }
    @Override public void addTask(ScanTask task) { tasks.add(task); }
    @Override public void log(String msg) { }
    @Override public void reportResult(int errCode) { }
    @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
    @Override public long getElapsedTime() { return 0; }
    @Override public void onIdle() { }
    @Override public BaseStrategy getNotifier() { return notifier; }
    @Override public ScanCache getCache() { return cache; }
    @Override public BaseConfig getConfig() { return config; }
}
