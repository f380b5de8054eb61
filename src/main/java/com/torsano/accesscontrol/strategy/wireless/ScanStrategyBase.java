/*
 * Base for scan consumers that keep a config and the attached TaskHost, exposing the host's cache
 * as the session and its notifier as the distance checker. attach must run before the accessors or
 * notifyOperateOvertime, since host starts as null. checkOvertime returns false and destroy and
 * onTimeout do nothing here.
 */
package com.torsano.accesscontrol.strategy.wireless;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.strategy.BaseStrategy;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.ScanControl;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.wifi.ListUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class ScanStrategyBase <T extends ListUtils.ScanData> implements ScanControl {
    protected BaseConfig config;
    private TaskHost host = null;

    public ScanStrategyBase(BaseConfig config) {
        this.config = config;
    }

    public String formatTime(long time) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads; it formats epoch milliseconds in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        return sdf.format(new Date(time));
    }

    @Override
    public void attach(TaskHost host) {
        this.host = host;
    }

    @Override
    public boolean checkOvertime() {
        return false;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void onTimeout() {

    }

    public void notifyOperateOvertime(boolean printWarning) {
        // Sends action 2, then OPERATE_OVERTIME; printWarning is not read here.
        host.sendAction(2);
        host.notifyUser(AccessControlManager.Notice.OPERATE_OVERTIME);
    }

    public TaskHost getHost() {
        return host;
    }

    public BaseStrategy getDistanceChecker() {
        return host.getNotifier();
    }

    public ScanCache getSession() {
        return host.getCache();
    }
}
