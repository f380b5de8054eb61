/*
 * Wraps the Android WifiManager in one shared helper that joins a network described by a
 * BaseConfig, saves the network the device was on, and later restores it. connect reuses a saved
 * configuration or adds one from buildConfiguration, stores the id in pendingNetworkId and enables
 * it. rememberCurrentNetwork stores the previous network id, and restoreConnection removes the
 * pending network and re-enables that stored id. buildConfiguration also gives the network a
 * static IPv4 setup by reflection on hidden framework classes, with one path from API 21 and
 * another for API 11 to 20. scan fills the cached scan results and saved networks that two getters
 * return.
 */
package com.torsano.accesscontrol.wifi;

import android.content.Context;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.torsano.accesscontrol.model.BaseConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Created lazily by getInstance; the WifiManager sits in a static field, so every call works
 * through the manager taken from the first Context passed in.
 */
public class WifiHelper {
    private static WifiHelper instance;
    /**
     * Static and set only in the constructor, so it outlives any Context passed to later
     * getInstance calls.
     */
    private static WifiManager wifiManager;
    /**
     * Set in the constructor and refreshed by getCurrentSsid and getCurrentNetworkId; other
     * methods query the manager directly.
     */
    private WifiInfo connectionInfo;
    /**
     * Filled only by scan, so it stays null until scan has run once.
     */
    private List<ScanResult> scanResults;
    /**
     * Filled only by scan and read by getConfiguredNetworks and findConfigurationBySsid, so it can
     * be older than the manager's live list.
     */
    private List<WifiConfiguration> configuredNetworks;
    private WifiManager.WifiLock wifiLock;
    /**
     * Id of the network to restore later, or -1 when there is none; written by
     * rememberCurrentNetwork through setNetworkId.
     */
    private int networkId;

    /**
     * The Context is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static WifiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHelper(context);
        }
        return instance;
    }

    private WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectionInfo = wifiManager.getConnectionInfo();
        createWifiLock();
    }

    /**
     * getField finds public fields, including inherited ones, so it reaches the public
     * linkProperties field on older WifiConfiguration classes.
     */
    private static Object getPublicField(Object obj, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        return obj.getClass().getField(fieldName).get(obj);
    }

    /**
     * getDeclaredField sees only fields declared by the object's own class; the cast throws
     * ClassCastException if the value is not of fieldType.
     */
    private static <T> T getTypedField(Object obj, String fieldName, Class<T> fieldType) throws IllegalAccessException, NoSuchFieldException {
        return fieldType.cast(obj.getClass().getDeclaredField(fieldName).get(obj));
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the enum has no constant with that name.
     */
    private static Object getEnumConstant(String className, String enumName) throws ClassNotFoundException {
        return Enum.valueOf((Class<Enum>) Class.forName(className), enumName);
    }

    /**
     * getConstructor matches public constructors by exact parameter types, so primitive parameters
     * must be passed as int.class and not Integer.class.
     */
    private static Object createObject(String className, Class<?>[] parameterClasses, Object[] parameterVals) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return Class.forName(className).getConstructor(parameterClasses).newInstance(parameterVals);
    }


    /**
     * Sets ipAssignment to STATIC, then builds a StaticIpConfiguration that holds the address with
     * its prefix, the gateway and the DNS list, and hands it to the configuration. Any missing
     * hidden class, field or method throws, and buildConfiguration catches it.
     */
    private static void setStaticIp(WifiConfiguration config, InetAddress ipv4Address, int cidrPrefix, InetAddress gateway, InetAddress[] dns) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Object ipAssignment = getEnumConstant("android.net.IpConfiguration$IpAssignment", "STATIC");
        invokeDeclaredMethod(config, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{ipAssignment});

        Object linkAddress = createObject("android.net.LinkAddress", new Class[]{InetAddress.class, int.class}, new Object[]{ipv4Address, cidrPrefix});
        Object linkProperties = createInstance("android.net.StaticIpConfiguration");
        setDeclaredField(linkProperties, "ipAddress", linkAddress);
        setDeclaredField(linkProperties, "gateway", gateway);
        // Clearing first leaves only the servers passed in; the same list object is fetched again
        // for each add.
        getTypedField(linkProperties, "dnsServers", ArrayList.class).clear();

        for (int i = 0; i < dns.length; i++) {
            getTypedField(linkProperties, "dnsServers", ArrayList.class).add(dns[i]);
        }

        invokeDeclaredMethod(config, "setStaticIpConfiguration", new String[]{"android.net.StaticIpConfiguration"}, new Object[]{linkProperties});
    }

    private static void setDeclaredField(Object obj, String fieldName, Object val) throws IllegalAccessException, NoSuchFieldException {
        obj.getClass().getDeclaredField(fieldName).set(obj, val);
    }

    /**
     * The string is turned into a constant of the field's declared enum type, e.g. "STATIC" for
     * ipAssignment.
     */
    private static void setEnumField(Object obj, String val, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field f = obj.getClass().getField(fieldName);
        f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), val));
    }

    /**
     * Parameter types are given by name and loaded with Class.forName; getDeclaredMethod searches
     * only the object's own class, not its superclasses.
     */
    private static void invokeDeclaredMethod(Object obj, String methodName, String[] parameterTypes, Object[] parameterVals) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?>[] parameterClasses = new Class<?>[parameterTypes.length];

        for (int i = 0; i < parameterTypes.length; i++) {
            parameterClasses[i] = Class.forName(parameterTypes[i]);
        }

        obj.getClass().getDeclaredMethod(methodName, parameterClasses).invoke(obj, parameterVals);
    }

    private static void setIpAssignment(String assign, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
        setEnumField(wifiConf, assign, "ipAssignment");
    }


    /**
     * Does nothing when the configuration has no linkProperties; otherwise the whole address list
     * is replaced by the single new address.
     */
    private static void setLinkAddress(InetAddress ipAddress, int prefixLength, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException {
        Object linkProperties = getPublicField(wifiConf, "linkProperties");
        if (linkProperties == null) {
            return;
        }
        Class laClass = Class.forName("android.net.LinkAddress");
        Constructor laConstructor = laClass.getConstructor(new Class[]{InetAddress.class, int.class});
        Object linkAddress = laConstructor.newInstance(ipAddress, prefixLength);

        ArrayList mLinkAddresses = (ArrayList) readDeclaredField(linkProperties, "mLinkAddresses");
        mLinkAddresses.clear();
        mLinkAddresses.add(linkAddress);
    }

    private static void setRoute(InetAddress gateway, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException {

        Object linkProperties = getPublicField(wifiConf, "linkProperties");
        if (linkProperties == null) {
            return;
        }
        // From API 14 the gateway is stored as a route; before that it goes into a plain gateway
        // list. Only the API 11 to 20 path of buildConfiguration calls this, so API 11 to 13 use
        // the else branch.
        if (Build.VERSION.SDK_INT >= 14) {
            Class routeInfoClass = Class.forName("android.net.RouteInfo");
            Constructor routeInfoConstructor = routeInfoClass.getConstructor(new Class[]{InetAddress.class});
            Object routeInfo = routeInfoConstructor.newInstance(gateway);

            ArrayList mRoutes = (ArrayList) readDeclaredField(linkProperties, "mRoutes");
            mRoutes.clear();
            mRoutes.add(routeInfo);
        } else {
            ArrayList mGateways = (ArrayList) readDeclaredField(linkProperties, "mGateways");
            mGateways.clear();
            mGateways.add(gateway);
        }
    }

    /**
     * setAccessible lets private fields such as mLinkAddresses, mRoutes and mDnses be read.
     */
    private static Object readDeclaredField(Object obj, String fieldName) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
        Field f = obj.getClass().getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(obj);
    }

    /**
     * Null gives an empty string; 34 is the double quote character. For example, a quoted SSID of
     * Office becomes Office, while a lone quote stays as it is because length must exceed 1.
     */
    public static String stripQuotes(String value) {
        if (value == null) {
            return "";
        } else {
            int len = value.length();
            return len > 1 && value.charAt(0) == 34 && value.charAt(len - 1) == 34 ? value.substring(1, len-1) : value;
        }
    }

    /**
     * Returns quietly when linkProperties is absent; otherwise the DNS list ends up holding only
     * the given server.
     */
    private static void setDnsServer(InetAddress dnsServer, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {

        Object linkProperties = getPublicField(wifiConf, "linkProperties");
        if (linkProperties == null) {
            return;
        }

        ArrayList mDnses = (ArrayList) readDeclaredField(linkProperties, "mDnses");
        mDnses.clear();
        mDnses.add(dnsServer);
    }

    /**
     * A null string is wrapped as the text null in quotes.
     */
    public static String quote(String str){
        return "\""+str+"\"";
    }

    private static Object createInstance(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return createObject(className, new Class[0], new Object[0]);
    }


    /**
     * Builds a new configuration without adding it. Before API 21, or when isUtf8 is set, the SSID
     * is wrapped in quotes; from API 21 with isUtf8 false it is used as given.
     */
    public WifiConfiguration buildConfiguration(BaseConfig config, String ssid, boolean isUtf8){
        String wifiPwd=config.getPassword();

        WifiConfiguration wifiConf = new WifiConfiguration();

        if (isUtf8 || Build.VERSION.SDK_INT < 21){
            wifiConf.SSID = quote(ssid);
        }else{
            wifiConf.SSID = ssid;
        }

        wifiConf.priority=1000000;
        // A password shorter than 8 characters, e.g. one of 7, makes an open network and its text
        // is not used at all.
        if (TextUtils.isEmpty(wifiPwd) || wifiPwd.length()<8){
            wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }else{
            wifiConf.preSharedKey = quote(wifiPwd);
            // Only the password branch marks the network hidden and sets the TKIP and CCMP
            // ciphers.
            wifiConf.hiddenSSID = true;
            wifiConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConf.status = WifiConfiguration.Status.CURRENT;
        }

        // One value from 50 to 194, since Math.random() times 145 is truncated and 50 is added; it
        // becomes the last part of the 192.168.1.x address.
        int[] random = randomUniqueInts(50, 195, 1);

        // On failure the error is logged and the configuration is still returned without the
        // static settings; finally logs it in both cases.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                setStaticIp(wifiConf,
                        InetAddress.getByName("192.168.1." + random[0]),
                        24,
                        InetAddress.getByName(config.getGatewayIp()),
                        new InetAddress[]{InetAddress.getByName("192.168.1.200")});

            } catch (Exception e) {
                Log.e("AccessControl", "配置静态IP失败.");
            }finally {
                Log.d("AccessControl", "\n添加配置:\n" + wifiConf.toString());
            }
        }else if (Build.VERSION.SDK_INT > 10){

            try {
                setIpAssignment("STATIC", wifiConf);
                setLinkAddress(
                        InetAddress.getByName("192.168.1." + random[0]),
                        24,
                        wifiConf);
                setRoute(InetAddress.getByName(config.getGatewayIp()), wifiConf);

                setDnsServer(InetAddress.getByName("192.168.1.200"), wifiConf);

            } catch (Exception e) {
                Log.e("AccessControl", "配置静态IP失败.");
            }finally {
                Log.d("AccessControl", "\n添加配置:\n" + wifiConf.toString());
            }
        }

        return wifiConf;
    }

    /**
     * Uses the list cached by scan, so it returns null until scan has run; unlike
     * findConfiguredNetwork it does not skip empty SSIDs.
     */
    public WifiConfiguration findConfigurationBySsid(String ssid){
        List<WifiConfiguration> configurations=getConfiguredNetworks();
        if (configurations==null || configurations.isEmpty()){
            return null;
        }

        for(WifiConfiguration item:configurations){
            if(stripQuotes(item.SSID).equals(ssid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * With allowPrefix true a connected SSID of Gate-01 matches Gate; otherwise the match must be
     * exact. Null when there is no connection info or the SSID is empty.
     */
    public WifiInfo findConnectionInfo(Context context, String ssid, boolean allowPrefix){
        WifiManager wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info=wifiManager.getConnectionInfo();

        if (info==null || TextUtils.isEmpty(info.getSSID())){
            return null;
        }

        String connectedSsid=stripQuotes(info.getSSID());
        if (allowPrefix==false && !connectedSsid.equals(ssid)){
            return null;
        }else if (allowPrefix==true && !connectedSsid.startsWith(ssid)){
            return null;
        }

        return info;
    }

    /**
     * Returns the SSID as reported, quotes included, and a placeholder when the manager gives no
     * info.
     */
    public String getCurrentSsid(){
        connectionInfo =wifiManager.getConnectionInfo();
        return connectionInfo ==null ? "<unknown ssid>": connectionInfo.getSSID();
    }

    public boolean enableNetwork(int networkId){
        return wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Looks up a saved network by the config's SSID but builds a new one with the ssid argument.
     * If addNetwork returns a negative id for the quoted form, the unquoted form is tried.
     */
    public boolean connect(BaseConfig config, String ssid){
        WifiConfiguration wifiConf=findConfiguredNetwork(config.getSsid());
        int conNetId=-1;
        if (wifiConf==null) {
            conNetId=wifiManager.addNetwork(buildConfiguration(config, ssid, true));
            if (conNetId<0){
                conNetId=wifiManager.addNetwork(buildConfiguration(config, ssid, false));
            }
        }else{
            conNetId=wifiConf.networkId;
        }

        // Stored even when both adds failed and the id is -1, so reconnectPending and
        // restoreConnection act on whatever was last tried.
        pendingNetworkId=conNetId;

        return wifiManager.enableNetwork(conNetId, true);
    }

    /**
     * Returns null when count exceeds the range size or bound is below origin. Draws values from
     * origin up to bound minus 1 and repeats a draw whenever it is already in result.
     */
    public int[] randomUniqueInts(int origin, int bound, int count) {
        if (count > bound - origin + 1 || bound < origin)
            return null;

        int[] result = new int[count];
        for (int i = 0; i < count; i++) {//i - number of generated nums
            int newRand = (int) (Math.random() * (bound - origin)) + origin;
            boolean exist = false;
            for (int j = 0; j < count; j++){
                if (newRand == result[j]) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                // Undoing the increment retries the same slot, so the loop ends only when count
                // distinct values are stored.
                i--;
            } else {
                result[i] = newRand;
            }
        }
        return result;
    }

    /**
     * Calls the manager's hidden getCurrentNetwork by reflection; any failure prints the stack
     * trace and returns null.
     */
    public Network getCurrentNetwork(Context context){
        Network network=null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getDeclaredMethod("getCurrentNetwork");
            method.setAccessible(true);
            network = (Network) method.invoke(wifiManager);
        }catch (Exception e){
            e.printStackTrace();
        }

        return network;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public boolean removeNetwork(int netId) {
        // The network is disabled before removal, and the result of removal alone is returned.
        wifiManager.disableNetwork(netId);
        return wifiManager.removeNetwork(netId);
    }

    /**
     * Returns this so calls can be chained.
     */
    public WifiHelper setNetworkId(int networkId) {
        this.networkId = networkId;
        return this;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void createWifiLock(){
        wifiLock = wifiManager.createWifiLock("ACCESSLOCK");
    }

    // Remembers the current network so it can be restored later, unless it is the target or a device network
    public void rememberCurrentNetwork(String ssid) {
        WifiInfo info=getConnectionInfo();
        int networkId=-1;
        if (info!=null){
            String connectedSsid=stripQuotes(info.getSSID());
            // The target, the placeholder, 0x, park and SSIDs with either of two fixed prefixes
            // all store -1, so nothing is restored for them.
            if (connectedSsid.equals(ssid) || connectedSsid.equals("<unknown ssid>") || connectedSsid.equals("0x") || connectedSsid.startsWith("TallenoACS") || connectedSsid.startsWith("TallenoLIFT") || connectedSsid.equals("park")){
                networkId=-1;
            }else{
                networkId=info.getNetworkId();
            }
        }

        setNetworkId(networkId);

    }

    /**
     * Reads the manager's live list each time and skips entries with an empty SSID before
     * comparing unquoted names.
     */
    public WifiConfiguration findConfiguredNetwork(String ssid){
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Null while Wi-Fi is off or the saved networks may not be read.
        if (configuredNetworks==null){
            return null;
        }
        for(WifiConfiguration existingConfig:configuredNetworks){
            if (!TextUtils.isEmpty(existingConfig.SSID) && stripQuotes(existingConfig.SSID).equals(ssid)){
                return existingConfig;
            }
        }

        return null;
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return configuredNetworks;
    }

    /**
     * startScan only requests a scan; getScanResults gives the latest finished results, so the
     * cached lists can predate this request.
     */
    public boolean scan(){
        boolean ret=wifiManager.startScan();
        scanResults=wifiManager.getScanResults();
        configuredNetworks = wifiManager.getConfiguredNetworks();

        return ret;
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    /**
     * Refreshes the cached connection info and gives -1 when there is none.
     */
    public int getCurrentNetworkId() {
        connectionInfo=wifiManager.getConnectionInfo();
        return connectionInfo==null ? -1: connectionInfo.getNetworkId();
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public String getCurrentSsidUnquoted() {
        return stripQuotes(wifiManager.getConnectionInfo().getSSID());
    }

    /**
     * Id set by connect, or -1 before any connect; used by reconnectPending and restoreConnection.
     */
    private int pendingNetworkId=-1;

    /**
     * Re-enables the last network that connect tried, disabling others; false when connect has not
     * run.
     */
    public boolean reconnectPending(){
        if (pendingNetworkId!=-1) {
            return wifiManager.enableNetwork(pendingNetworkId, true);
        }

        return false;
    }

    /**
     * DhcpInfo.gateway is an int address that Formatter turns into dotted text.
     */
    public String getGatewayAddress(){
        return Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
    }

    public void restoreConnection(){
        // The network connect joined is removed before the remembered one is enabled.
        removeNetwork(pendingNetworkId);

        // After the removal, waits 500 ms before enabling the remembered network; nothing is
        // enabled when no id was remembered.
        int netId=getNetworkId();
        if (netId!=-1){
            SystemClock.sleep(500);
            Log.d("AccessControl", "恢复连接->"+netId);
            enableNetwork(netId);
        }
    }

    public int getNetworkId() {
        return networkId;
    }
}
