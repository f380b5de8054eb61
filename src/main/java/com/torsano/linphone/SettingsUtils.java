/*
 * Stores device configuration as string key/value pairs in one private SharedPreferences file,
 * with a setter and getter for each key. Most getters fall back to a Constants value when the key
 * was never written. Every typed accessor goes through setProp and getProp, so all keys share that
 * one file and a value written by one accessor is seen by all the others. The class also runs
 * shell commands to read kernel sysfs values and derives a device identifier from network
 * interface hardware addresses, caching it in the same file. It builds room and display names from
 * the stored room number and device type, and holds a few string checks for password input.
 */
package com.torsano.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;

public class SettingsUtils {

	/**
	 * Sentinel meaning "no usable MAC". getMac treats a stored value equal to this as absent. The
	 * same string is the getProp default, so an unwritten key also reads as absent.
	 */
	private static final String DEAFULT_MAC_ADDRESS = "02:00:00:00:00:00";
	/**
	 * Keys under which values are stored in the preferences file; each setter and getter below is
	 * tied to one of them.
	 */
	public static final String PROP_DOOR_VERSION = "door_version";
	public static final String PROP_DEV_TYPE = "devtype";
	public static final String PROP_DOMAIN_FLAG = "domain_flag";
	public static final String PROP_ISCALL = "iscall";
	public static final String PROP_NAME = "name";
	public static final String PROP_NEW_VERSION = "new_version";
	public static final String PROP_PHONE_SERVER = "phone_server";
	public static final String PROP_PHONE_SERVER_PORT = "phone_server_port";
	public static final String PROP_ROOM_NO = "roomno";
	public static final String PROP_SIP_SERVER = "sip_server";
	public static final String PROP_SIP_SERVER_PORT = "sip_server_port";
	public static final String PROP_SIP_TYPE = "sip_server_type";
	public static final String PROP_STUN_SERVER = "stun_server";
	public static final String PROP_STUN_SERVER_PORT = "stun_server_port";
	public static final String PROP_UNITID = "unitId";
	public static final String PROP_VERSION = "version";
	public static final String PROP_YW_SERVER = "yw_server";
	public static final String PROP_YW_SERVER_PORT = "yw_server_port";
	public static final String PROP_YW_SWITCH_API_SERVER_PORT = "yw_switch_api_server_port";
	/**
	 * Name of the preferences file that every accessor opens; changing it leaves all previously
	 * stored settings unread.
	 */
	private static final String file_name = "settings";
	
    /**
     * Runs the command, blocks until the process exits, then reads standard output line by line
     * and joins the lines with no separator, so output "12\n34" comes back as "1234". A non-zero
     * exit code is only logged; the output is still read and returned. IOException from starting
     * the process propagates to the caller, and the finally block destroys the process on every
     * path.
     */
    public static String execCommand(String cmd) throws IOException{  
    	Process process = Runtime.getRuntime().exec(cmd);
    	try{
    		int ret = process.waitFor();
    		if(ret != 0) {
    			Log.e("cmd", "execCommand exit value = " + process.exitValue());
    		}
    		BufferedReader   in = new BufferedReader(new InputStreamReader(process.getInputStream()));

    		StringBuffer   sb   = new StringBuffer();
    		String   line   = null;
    		while ((line = in.readLine() ) != null) 	{
    			sb.append(line);
    		}

    		Log.i("cmd", "execCommand result:"+sb.toString());

    		return sb.toString();
    	}catch(InterruptedException e){
    		System.err.println(e);
    		// Restores the interrupt flag so code further up the thread can still see the
    		// interruption; control then falls through to return the empty string.
    		Thread.currentThread().interrupt();
    	}
    	finally{
    		try{
    			process.destroy();
    		}catch(Exception e){
    		}
    	}

    	return "";
    }
    
    /**
     * Reads the first thermal zone's temperature file through execCommand and parses the output as
     * an int. If the command throws IOException, s stays empty and parseInt throws
     * NumberFormatException; any non-numeric output fails the same way.
     */
    private static int getCpuTemp() {
    	String s = "";
    	try {
    		s = execCommand("cat /sys/class/thermal/thermal_zone0/temp");
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	return Integer.parseInt(s);
    }
    
    /**
     * Same pattern as getCpuTemp, applied to the mc switch state file: the joined command output
     * must be a plain integer or parseInt throws NumberFormatException.
     */
    public static int getMcState() {
    	String s = "";
    	try {
    		s = execCommand("cat /sys/class/switch/mc/state");
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	return Integer.parseInt(s);
    }
    
   
	
	/**
	 * commit writes synchronously, so the value is stored before the method returns. The boolean
	 * result of commit is ignored and true is always returned.
	 */
	public static boolean setProp(Context context, String key, String value){
		SharedPreferences sp = context.getSharedPreferences(file_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
		return true;
	}
	
	/**
	 * Unset keys read as the empty string, so callers such as getDevType and getRoomNo get ""
	 * rather than null for an absent key.
	 */
	public static String getProp(Context context, String key){
		return getProp(context, key, "");
	}
	
	/**
	 * def is returned only when the key has never been written; a stored empty string is returned
	 * as it is and does not fall back to def.
	 */
	public static String getProp(Context context, String key, String def){
		SharedPreferences sp = context.getSharedPreferences(file_name, Context.MODE_PRIVATE);
		return sp.getString(key, def);
	}
	public static void setSipServer(Context context, String value) {
		setProp(context, PROP_SIP_SERVER, value);
	}
	public static void setSipServerPort(Context context, String value) {
		setProp(context, PROP_SIP_SERVER_PORT, value);
	}
	public static void setSipType(Context context, String value) {
		setProp(context, PROP_SIP_TYPE, value);
	}
	/**
	 * Writes under PREF_DEFAULT_SIP_SERVER_PORT, a key separate from PROP_SIP_SERVER_PORT, so the
	 * default and the active SIP port are stored independently.
	 */
	public static void setDefaultSipPort(Context context, String value) {
		setProp(context, PREF_DEFAULT_SIP_SERVER_PORT, value);
	}
	public static void setDefaultSipServer(Context context, String value) {
		setProp(context, PREF_DEFAULT_SIP_SERVER, value);
	}
	public static void setPhoneServer(Context context, String value) {
		setProp(context, PROP_PHONE_SERVER, value);
	}
	public static void setPhoneServerPort(Context context, String value) {
		setProp(context, PROP_PHONE_SERVER_PORT, value);
	}
	public static void setPROP_DOOR_VERSION(Context context, String value) {
		setProp(context, PROP_DOOR_VERSION, value);
	}
	public static void setPROP_VERSION(Context context, String value) {
		setProp(context, PROP_VERSION, value);
	}
	public static void setPROP_NEW_VERSION(Context context, String value) {
		setProp(context, PROP_NEW_VERSION, value);
	}
	public static void setDevType(Context context, String value) {
		setProp(context, PROP_DEV_TYPE, value);
	}
	public static void setName(Context context, String value) {
		setProp(context, PROP_NAME, value);
	}
	public static void setYwServer(Context context, String value) {
		setProp(context, PROP_YW_SERVER, value);
	}
	public static void setYwSwitchApiServerPort(Context context, String value) {
		setProp(context, PROP_YW_SWITCH_API_SERVER_PORT, value);
	}
	public static String getPropYwSwitchApiServerPort(Context context) {
		return getProp(context, PROP_YW_SWITCH_API_SERVER_PORT, Constants.YW_SWITCH_API_SERVER_PORT);
	}
	
	public static void setPropIsAWAY(Context context, String value) {
		setProp(context, PROP_IS_AWAY, value);
	}
	
	public static void setUnitId(Context context, String value) {
		setProp(context, PROP_UNITID, value);
	}
	/**
	 * No default is passed, so an unset device type reads as the empty string, which isDoor then
	 * treats as a door.
	 */
	public static String getDevType(Context context) {
		return getProp(context, PROP_DEV_TYPE);
	}
	public static String getName(Context context) {
		return getProp(context, PROP_NAME);
	}
	public static void setRoomNo(Context context, String value) {
		setProp(context, PROP_ROOM_NO, value);
	}
	public static String getRoomNo(Context context) {
		return getProp(context, PROP_ROOM_NO);
	}
	public static String getUnitId(Context context) {
		return getProp(context, PROP_UNITID);
	}
	/**
	 * The fallback host is a literal rather than a Constants value, and getDefaultSipServer
	 * repeats the same literal.
	 */
	public static String getSipServer(Context context) {
		return getProp(context, PROP_SIP_SERVER, "203.0.113.10");
	}
	public static String getSipServerPort(Context context) {
		return getProp(context, PROP_SIP_SERVER_PORT, Constants.SIP_SERVER_PORT);
	}
	/**
	 * When no transport has been stored, the default comes from getDefaultSipType, which returns
	 * the TCP constant.
	 */
	public static String getSipType(Context context) {
		return getProp(context, PROP_SIP_TYPE, getDefaultSipType());
	}
	public static String getDefaultSipPort(Context context) {
		return getProp(context, PREF_DEFAULT_SIP_SERVER_PORT, Constants.SIP_SERVER_PORT);
	}
	public static String getDefaultSipServer(Context context) {
		return getProp(context, PREF_DEFAULT_SIP_SERVER, "203.0.113.10");
	}
	public static String getDefaultSipType(){
		return Constants.SIP_TYPE_TCP;
	}
	public static String getPhoneServer(Context context) {
		return getProp(context, PROP_PHONE_SERVER, Constants.PHONE_SERVERIP);
	}
	public static String getPhoneServerPort(Context context) {
		return getProp(context, PROP_PHONE_SERVER_PORT, Constants.PHONE_SERVER_PORT);
	}
	public static String getPROP_DOOR_VERSION(Context context) {
		return getProp(context, PROP_DOOR_VERSION, Constants.DOOR_VERSION_NAME);
	}
	
	public static String getPROP_VERSION(Context context) {
		return getProp(context, PROP_VERSION, Constants.VERSION_NAME);
	}
	
	public static String getPROP_NEW_VERSION(Context context) {
		return getProp(context, PROP_NEW_VERSION, Constants.NEW_VERSION_NAME);
	}
	
	/**
	 * Returns the Constants value directly and never reads preferences, unlike the getters around
	 * it.
	 */
	public static String getDefaultYwPort() {
		return Constants.YW_SERVER_PORT;
	}

	/**
	 * Reads the installed package's versionName. If the package lookup fails, the fixed literal
	 * assigned before the try is returned.
	 */
	public static String getVersionName(Context context) {
		PackageManager manager = context.getPackageManager();  
        String name = "V1.0.0";
		try {
			name = manager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
        return name;  
	}
	/**
	 * Any value other than the wall type counts as a door, including an unset type, because that
	 * reads as the empty string.
	 */
	public static boolean isDoor(Context context) {
		return !(Constants.DEV_TYPE_WALL.equals(getProp(context, PROP_DEV_TYPE)));
	}
	
	/**
	 * Unlike the keys above, these are not final, so code anywhere can reassign them at runtime
	 * and change which preference entry the accessors below read and write.
	 */
	public static String PROP_RLSB_SERVER 					= "rlsb_server";
	public static String PROP_RLSB_SERVER_PORT 				= "rlsb_server_port";
	public static String PROP_MC_ALARM_TIME             	= "mc_alarm_time";
	public static String PROP_IS_ALARM_OPEN             	= "is_alarm_open";
	public static String PROP_ALARM_TIME_INTERVAL       	= "alarm_time_interval";
	public static String PROP_ALARM_STARTTIME           	= "alarm_starttime";
	public static String PROP_ALARM_ENDTTIME            	= "is_alarm_endttime";
	public static String PROP_IS_AWAY						= "is_away";
	public static String PROP_START_TIME					= "start_time";
	
	public static String PROP_LAMPLIGHT_START_TIME				= "lamplight_start_time";
	public static String PROP_LAMPLIGHT_END_TIME				= "lamplight_end_time";
	
	public static String PROP_RED_PACKAGE_SERVER_IP				= "red_package_server_ip";
	public static String PROP_RED_PACKAGE_SERVER_PORT			= "red_package_server_port";
	public static String PROP_FAN_START_TEMPERATURE				= "fan_start_temperature";
	
	/**
	 * Keys for the talkback host settings; the plain and "1" variants are separate entries with
	 * their own setters.
	 */
	public static String PREF_DEFAULT_HOST_TALKBACK = "pref_default_host_talkback";
	public static String PREF_DEFAULT_HOST_TALKBACK_VOIP = "pref_default_host_talkback_voip";
	public static String PREF_DEFAULT_HOST_TALKBACK_VOIP_PORT= "pref_default_host_talkback_voip_port";
	
	
	public static String PREF_DEFAULT_HOST_TALKBACK_VOIP1 = "pref_default_host_talkback_voip1";
	public static String PREF_DEFAULT_HOST_TALKBACK_VOIP_PORT1= "pref_default_host_talkback_voip_port1";
	
	public static String PREF_DEFAULT_SIP_SERVER_PORT = "pref_default_sip_port";
	public static String PREF_DEFAULT_SIP_SERVER = "pref_default_sip_server";
	
	/**
	 * The current call id and image keys have getters with no Constants default, so they read as
	 * the empty string until set.
	 */
	public static String PREF_CURCALLID = "cur_call_id";
	public static String PREF_CURCALL_IMAGE = "cur_call_image";
	public static String PREF_QINIU_DOMAIN = "qiniu_domain";
	public static String PREF_MAC_ADDRESS = "mac_address";
	
	public static void setPrefDefaultHostTalkback(Context context, String value) {
		setProp(context, PREF_DEFAULT_HOST_TALKBACK, value);
	}
	
	public static void setPrefDefaultHostTalkbackVoip(Context context, String value) {
		setProp(context, PREF_DEFAULT_HOST_TALKBACK_VOIP, value);
	}
	
	public static void setPrefDefaultHostTalkbackVoip1(Context context, String value) {
		setProp(context, PREF_DEFAULT_HOST_TALKBACK_VOIP1, value);
	}
	
	public static void setPrefDefaultHostTalkbackVoipPort(Context context, String value) {
		setProp(context, PREF_DEFAULT_HOST_TALKBACK_VOIP_PORT, value);
	}
	
	public static void setPrefDefaultHostTalkbackVoipPort1(Context context, String value) {
		setProp(context, PREF_DEFAULT_HOST_TALKBACK_VOIP_PORT1, value);
	}
	
	/**
	 * Each of the two VoIP host keys has its own fixed host-name default that is returned while
	 * the key is unset.
	 */
	public static String getPrefDefaultHostTalkbackVoip(Context context) {
		return getProp(context, PREF_DEFAULT_HOST_TALKBACK_VOIP, "voip.vendor.example");
	}
	
	public static String getPrefDefaultHostTalkbackVoip1(Context context) {
		return getProp(context, PREF_DEFAULT_HOST_TALKBACK_VOIP1, "voip1.vendor.example");
	}
	
	public static void setIsCall(Context context, String value) {
		setProp(context, PROP_ISCALL, value);
	}
	
	/**
	 * The caller supplies the default here, unlike most getters in this class, which take it from
	 * Constants.
	 */
	public static String getIsCall(Context context, String defString) {
		return getProp(context, PROP_ISCALL, defString);
	}
	
	public static void setPROP_RED_PACKAGE_SERVER_IP(Context context, String value) {
		setProp(context, PROP_RED_PACKAGE_SERVER_IP, value);
	}
	
	public static String getPROP_RED_PACKAGE_SERVER_IP(Context context) {
		return getProp(context, PROP_RED_PACKAGE_SERVER_IP, Constants.RED_PACKAGE_SERVER_IP);
	}
	
	public static void setPROP_RED_PACKAGE_SERVER_PORT(Context context, String value) {
		setProp(context, PROP_RED_PACKAGE_SERVER_PORT, value);
	}
	
	public static String getPROP_RED_PACKAGE_SERVER_PORT(Context context) {
		return getProp(context, PROP_RED_PACKAGE_SERVER_PORT, Constants.RED_PACKAGE_SERVER_PORT);
	}
	
	public static void setPROP_FAN_START_TEMPERATURE(Context context, String value) {
		setProp(context, PROP_FAN_START_TEMPERATURE, value);
	}
	
	public static String getPROP_FAN_START_TEMPERATURE(Context context) {
		return getProp(context, PROP_FAN_START_TEMPERATURE, Constants.FAN_START_TEMPERATURE);
	}
	
	
	public static void setPREF_CURCALLID(Context context, String value) {
		setProp(context, PREF_CURCALLID, value);
	}
	
	public static String getPREF_CURCALLID(Context context) {
		return getProp(context, PREF_CURCALLID);
	}
	
	public static void setPREF_CURCALL_IMAGE(Context context, String value) {
		setProp(context, PREF_CURCALL_IMAGE, value);
	}
	
	public static String getPREF_CURCALL_IMAGE(Context context) {
		return getProp(context, PREF_CURCALL_IMAGE);
	}
	
	public static void setPREF_QINIU_DOMAIN(Context context, String value) {
		setProp(context, PREF_QINIU_DOMAIN, value);
	}
	
	public static String getPREF_QINIU_DOMAIN(Context context) {
		return getProp(context, PREF_QINIU_DOMAIN);
	}
	
	public static void setMac(Context context, String value) {
		setProp(context, PREF_MAC_ADDRESS, value);
	}


	public static void setPropRlsbServer(Context context, String value) {
		setProp(context, PROP_RLSB_SERVER, value);
	}
	
	public static String getPropRlsbServer(Context context) {
		return getProp(context, PROP_RLSB_SERVER, Constants.PREF_DEFAULT_RLSB_SERVER);
	}
	
	public static void setPropRlsbServerPort(Context context, String value) {
		setProp(context, PROP_RLSB_SERVER_PORT, value);
	}
	
	public static String getPropRlsbServerPort(Context context) {
		return getProp(context, PROP_RLSB_SERVER_PORT, Constants.PREF_DEFAULT_RLSB_SERVER_PORT);
	}
	
	
	public static void setPROP_MC_ALARM_TIME(Context context, String value) {
		setProp(context, PROP_MC_ALARM_TIME, value);
	}
	
	public static String getPROP_MC_ALARM_TIME(Context context) {
		return getProp(context, PROP_MC_ALARM_TIME, Constants.PREF_DEFAULT_MC_ALARM_TIME);
	}
	
	public static void setPropIsAlarmOpen(Context context, String value) {
		setProp(context, PROP_IS_ALARM_OPEN, value);
	}
	
	public static String getPropIsAlarmOpen(Context context) {
		return getProp(context, PROP_IS_ALARM_OPEN, Constants.IS_ALARM_OPEN);
	}
	
	public static void setPropAlarmTimeInterval(Context context, String value) {
		setProp(context, PROP_ALARM_TIME_INTERVAL, value);
	}
	
	public static String getPropAlarmTimeInterval(Context context) {
		return getProp(context, PROP_ALARM_TIME_INTERVAL, Constants.ALARM_TIME_INTERVAL);
	}
	
	public static void setPropAlarmStarttime(Context context, String value) {
		setProp(context, PROP_ALARM_STARTTIME, value);
	}
	
	public static String getPropAlarmStarttime(Context context) {
		return getProp(context, PROP_ALARM_STARTTIME, Constants.ALARM_STARTTIME);
	}
	
	public static void setPropAlarmEndttime(Context context, String value) {
		setProp(context, PROP_ALARM_ENDTTIME, value);
	}
	
	public static String getPropAlarmEndttime(Context context) {
		return getProp(context, PROP_ALARM_ENDTTIME, Constants.ALARM_ENDTTIME);
	}
	
	public static String getPropIsAWAY(Context context) {
		return getProp(context, PROP_IS_AWAY, Constants.IS_AWAY);
	}
	
	
	public static void setPROP_LAMPLIGHT_START_TIME(Context context, String value) {
		setProp(context, PROP_LAMPLIGHT_START_TIME, value);
	}
	
	public static void setPROP_LAMPLIGHT_END_TIME(Context context, String value) {
		setProp(context, PROP_LAMPLIGHT_END_TIME, value);
	}
	
	public static String getPROP_LAMPLIGHT_START_TIME(Context context) {
		return getProp(context, PROP_LAMPLIGHT_START_TIME, Constants.LAMPLIGHT_START_TIME);
	}
	
	public static String getPROP_LAMPLIGHT_END_TIME(Context context) {
		return getProp(context, PROP_LAMPLIGHT_END_TIME, Constants.LAMPLIGHT_END_TIME);
	}

	public static String getPROP_START_TIME(Context context) {
		return getProp(context, PROP_START_TIME, Constants.START_TIME);
	}
	
	public static void setPROP_START_TIME(Context context, String value) {
		setProp(context, PROP_START_TIME, value);
	}
	
	
	/**
	 * Reads "android_id" from Settings.System through the content resolver; getMac uses this value
	 * as its identifier when the device has no wlan0 interface.
	 */
	private static String getAndroidId(Context context) {
		return Settings.System.getString(context.getContentResolver(), "android_id");
	}
	
	// Cached MAC first, then eth0, then wlan0; falls back to the Android ID when there is no wlan0.
	public static String getMac(Context context) {
		Log.d("SettingsUtils", "getMac() enter.");
		String macAddress = null;
		// getProp is given the sentinel as its default, so both an unset key and a stored sentinel
		// fail this test and fall through to reading the interfaces. Any other stored value is
		// returned without querying the network.
		if(!DEAFULT_MAC_ADDRESS.equals(getProp(context, PREF_MAC_ADDRESS, DEAFULT_MAC_ADDRESS))) {
			return getProp(context, PREF_MAC_ADDRESS, DEAFULT_MAC_ADDRESS);
		}
        try {
        	Log.d("SettingsUtils", "getMac() enter try.");
            NetworkInterface eth0 = NetworkInterface.getByName("eth0");
            if (eth0 != null) {
            	// getHardwareAddress can return null, in which case the eth0 block is skipped and
            	// wlan0 is tried next.
            	byte[] macBytes = eth0.getHardwareAddress();
            	StringBuffer hex = new StringBuffer();
            	if (macBytes != null && macBytes.length > 1) {  
                    // Each byte becomes two lowercase hex digits with no separators, so bytes 00
                    // 1A 2B 3C 4D 5E produce "001a2b3c4d5e".
                    hex.append(parseByte(macBytes[0]));  
                    hex.append(parseByte(macBytes[1]));  
                    hex.append(parseByte(macBytes[2]));  
                    hex.append(parseByte(macBytes[3]));  
                    hex.append(parseByte(macBytes[4]));  
                    hex.append(parseByte(macBytes[5]));  
                    macAddress = hex.toString();
                    Log.e("SettingsUtils", "getMac() eth0. = " + macAddress);
                    // The address read from the interface is cached only when it differs from the
                    // sentinel, so later calls take the early return above instead of querying the
                    // interface again.
                    if(!DEAFULT_MAC_ADDRESS.equals(macAddress)) {
                   	 setMac(context, macAddress);
                    }
                    return macAddress;
                 } 
            }
           // Reached when eth0 is missing or reports no hardware address; this branch uses the
           // same formatting and caching as the eth0 branch.
           NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
           if(wlan0 != null) {
        	   byte[] macBytes = wlan0.getHardwareAddress();
               StringBuffer hex = new StringBuffer();
               if (macBytes != null && macBytes.length > 1) {  
                   hex.append(parseByte(macBytes[0]));  
                   hex.append(parseByte(macBytes[1]));  
                   hex.append(parseByte(macBytes[2]));  
                   hex.append(parseByte(macBytes[3]));  
                   hex.append(parseByte(macBytes[4]));  
                   hex.append(parseByte(macBytes[5]));  
                   macAddress = hex.toString();
                   Log.e("SettingsUtils", "getMac() wlan0. = " + macAddress);
                   if(!DEAFULT_MAC_ADDRESS.equals(macAddress)) {
                	   setMac(context, macAddress);
                   }
                   return macAddress;
               }
           }
            // The Android ID is used only when wlan0 does not exist. If wlan0 exists but yields no
            // address, or a SocketException was caught, macAddress is still null and null is
            // returned.
            if(wlan0 == null) {
            	macAddress = getAndroidId(context);
            	Log.d("SettingsUtils", "getMac() macAddress = " + macAddress);
        	}
        } catch (SocketException e) {
            Log.e("SettingsUtils", "Get MacAddress has error, the msg is: "+e.toString());
        } 
        return macAddress;
	}
	
	
	 /**
	  * Integer.toHexString sign-extends negative bytes, so (byte)0xAB, which is -85, gives
	  * "ffffffab"; adding the "00" prefix and keeping the last two characters yields "ab". A small
	  * positive byte such as 5 gives "5", padded to "005" and cut to "05".
	  */
	 private static String parseByte(byte b) {  
	        String hexval = "00" + Integer.toHexString(b);  
	        return hexval.substring(hexval.length() - 2);  
	    }  
	 
	 
	/**
	 * Doors expect a 4-digit room as floor then room, so "0302" becomes "03层02室". Other devices
	 * expect 8 digits as building, unit, floor and room, so "01020302" becomes "01栋02单元03层02室".
	 * Any other length, or null, gives the empty string.
	 */
	public static String getCallRoomNo(Context context, String roomNo) {
		String formatted = "";
		if(isDoor(context)) {
			if (roomNo != null && roomNo.length() == 4) {
				formatted = roomNo.substring(0, 2) + "层"
						+ roomNo.substring(2, 4) + "室";
			}
		} else {
			if (roomNo != null && roomNo.length() == 8) {
				formatted = roomNo.substring(0, 2) + "栋"
						+ roomNo.substring(2, 4) + "单元"
						+ roomNo.substring(4, 6) + "层"
						+ roomNo.substring(6, 8) + "室";
			}
		}
		return formatted;
	}
	
	/**
	 * Splits the stored room number on underscores and requires more than six fields. The fifth
	 * and sixth fields become floor and room, so "20_33_05_01_03_02_00" yields "03层02房"; shorter
	 * or unset values give the empty string.
	 */
	public static String getFormatRoomNo(Context context) {
		String roomNo = getProp(context, PROP_ROOM_NO);
		String formatted = "";
		if(roomNo != null) {
			String[] fields = roomNo.split("_");
			if(fields.length > 6) {
				formatted = fields[4] + "层" + fields[5] + "房";
			}
		}
		
		return formatted;
	}
	
	/**
	 * Returns null for a null context before touching preferences; otherwise the stored room
	 * number is passed on as the room argument.
	 */
	public static String getDisplayName(Context context) {
		if(context == null) {
			return null;
		}
		String room = SettingsUtils.getRoomNo(context);
		return getDisplayName(context, room);
	}
	
	/**
	 * Builds an underscore-joined identifier from a prefix of the stored room number plus digit
	 * pairs cut from room. For a door, with a stored value starting "20_33_05_01" and room "0302",
	 * the 11-character prefix gives "20_33_05_01_03_02_00". For other devices the 5-character
	 * prefix "20_33" is followed by the four pairs of an 8-digit room. The literal "callManager"
	 * puts 99 pairs in place of room digits.
	 */
	public static String getDisplayName(Context context, String room) {
		if(context == null || TextUtils.isEmpty(room)) {
			return null;
		}
		String name = null;
		try {
			if(SettingsUtils.isDoor(context)) {
				if("callManager".equals(room)) {
					name = SettingsUtils.getRoomNo(context).substring(0, 11) + "_99_99_00";
				} else {
					name = SettingsUtils.getRoomNo(context).substring(0, 11) + "_" + room.substring(0, 2)  + "_" + room.substring(2, 4) + "_00"; 
				}
			} else {
				if("callManager".equals(room)) {
					name = SettingsUtils.getRoomNo(context).substring(0, 5) + "_99_99_99_99_00";
				} else {
					name = SettingsUtils.getRoomNo(context).substring(0, 5) + "_" + room.substring(0, 2) + "_" + room.substring(2, 4) + "_"
							+ room.substring(4, 6) + "_" + room.substring(6, 8) + "_00";
				}
			}
		} catch (Exception e) {
			// Any failure here, such as a stored value or room too short for substring, is printed
			// and leaves name null, which the fallback below replaces.
			e.printStackTrace();
		}
		
		// A fixed identifier is used whenever construction failed, so a call with a non-null
		// context and non-empty room never returns null.
		if(TextUtils.isEmpty(name)) {
			name = "20_33_05_01_88_88_00";
		}
		return name;
	}
	
	/**
	 * Counts non-overlapping occurrences recursively: each match adds one and the search continues
	 * on the text after that match, so "a**b*" with "*" returns 3. text must be non-null and
	 * lookMark non-null and non-empty.
	 */
	public static int countStr(String text, String lookMark){
		if((text.indexOf(lookMark)!=-1)){
			return 1+countStr(text.substring(text.indexOf(lookMark)+lookMark.length()), lookMark);
		}
		return 0;
	}
	
	/**
	 * True when pwd contains any asterisk or exactly equals one of the listed six-digit strings.
	 * Because the comparison is exact equality, a longer string that contains a listed sequence is
	 * not flagged.
	 */
	public static boolean isImproper(String pwd) {
		return countStr(pwd, "*")>0 || isWeakPassword(pwd);
	}
	
	private static boolean isWeakPassword(String pwd){
        // Fifteen fixed six-digit strings, each compared with equals against pwd; the loop returns
        // on the first match and false after checking all of them.
        String[] pwds = {"123456","456789","123789","111111","222222","333333","444444","555555","666666","777777",
                "888888","999999","147258","258369","000000"};

        for(int i=0;i<pwds.length;i++){
            if(pwds[i].equals(pwd)){
                return true;
            }
        }
        return false;
    }

}
