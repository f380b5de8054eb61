/*
 * Resolves server hosts, IPs and ports from Android string resources through the context returned
 * by App.getAppContext(), and can copy them into SettingsUtils. Each getter reads its resource
 * again on every call, so nothing is cached. applySettings needs that app context to be available,
 * because every getter it calls goes through resolveString.
 */
package com.torsano.visitor.model.config;

import android.content.Context;

import com.torsano.linphone.SettingsUtils;
import com.torsano.visitor.App;
import com.torsano.visitor.R;

/**
 * 服务配置
 */
public class ServerConfig {
    /**
     * 服务域名/资源文件路径, 服务URL
     */
    public static String getAppApiUrl() {
        // Appends a fixed path to the host resource, so a host value with no trailing slash gives
        // that value followed by /yihao01-app-api/app; a trailing slash would give a double slash.
        return resolveString(R.string.pref_default_host_yihao01_app_api) + "/yihao01-app-api/app";
    }

    /**
     * Resources.getString throws NotFoundException for an id that is not a string resource.
     */
    private static String resolveString(int id) {
        return  getAppContext().getString(id);
    }

    // 将默认的服务配置写入SettingsUtils
    public static void applySettings(Context context) {
        // Writes eight settings; the talkback host resource is written twice, once as the server
        // and once as the default talkback host.
        SettingsUtils.setYwServer(context, getTalkbackHost());
        SettingsUtils.setDefaultSipServer(context, getSipServerIp());
        SettingsUtils.setDefaultSipPort(context, getSipServerPort());
        SettingsUtils.setPhoneServer(context, getPhoneServerIp());
        SettingsUtils.setPhoneServerPort(context, getPhoneServerPort());
        SettingsUtils.setPrefDefaultHostTalkback(context, getSettingsTalkbackHost());
        SettingsUtils.setPrefDefaultHostTalkbackVoip(context, getTalkbackVoipHost());
        SettingsUtils.setPrefDefaultHostTalkbackVoip1(context, getTalkbackVoip1Host());
    }

    /**
     * 物业服务域名/资源文件路径
     */
    public static String getWuyeHost() {
        return resolveString(R.string.pref_default_host_wuye);
    }

    /**
     * 对讲服务域名/资源文件路径
     */
    public static String getTalkbackHost() {
        return resolveString(R.string.pref_default_host_talkback);
    }

    /**
     * SIP服务IP
     */
    public static String getSipServerIp() {
        return resolveString(R.string.pref_default_sip_serverip);
    }

    /**
     * SIP服务端口
     */
    public static String getSipServerPort() {
        return resolveString(R.string.pref_default_sip_server_port);
    }

    /**
     * 话机SIP服务IP
     */
    public static String getPhoneServerIp() {
        return resolveString(R.string.pref_default_phone_serverip);
    }

    /**
     * 话机SIP服务端口
     */
    public static String getPhoneServerPort() {
        return resolveString(R.string.pref_default_phone_server_port);
    }

    /**
     * 写入设置项的对讲服务域名，与对讲服务域名使用同一资源
     */
    public static String getSettingsTalkbackHost() {
        // Reads the same resource as getTalkbackHost, so the two always return equal strings.
        return resolveString(R.string.pref_default_host_talkback);
    }

    /**
     * 对讲VOIP服务域名/资源文件路径
     */
    public static String getTalkbackVoipHost() {
        return resolveString(R.string.pref_default_host_talkback_voip);
    }

    /**
     * 对讲VOIP1服务域名/资源文件路径
     */
    public static String getTalkbackVoip1Host() {
        return resolveString(R.string.pref_default_host_talkback_voip1);
    }

    /**
     * 停车服务域名/资源文件路径
     */
    public static String getParkHost() {
        return resolveString(R.string.pref_default_host_park);
    }

    private static Context getAppContext() {
        return App.getAppContext();
    }
}
