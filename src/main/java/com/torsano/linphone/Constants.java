/*
 * Holds app-wide values: server hosts and ports kept as strings, version labels, SIP transport
 * codes, schedule times as "HH:mm" text, broadcast action names, preference defaults, dialing
 * prompt text and numeric status codes. The static final fields are compile-time constants, so
 * changing one means rebuilding every class that reads it. The two volatile booleans are mutable
 * flags, and a write to one from any thread is seen by all others.
 */
package com.torsano.linphone;

public class Constants {

	public static final String VERSION_NAME = "1.2.5";

	public static final String NEW_VERSION_NAME = "2.0.1.0";
	public static final String DOOR_VERSION_NAME = "1.0.3";

	public static final String TID_ANDROID = "1";

	/**
	 * Transport codes are strings, "1" for UDP and "0" for TCP.
	 */
	public static final String SIP_TYPE_UDP = "1";

	public static final String SIP_TYPE_TCP = "0";

	public static final boolean isTest = false;

	public static final String SIP_SERVERIP = "203.0.113.130";

	public static final String PHONE_SERVERIP = "203.0.113.28";

	public static final String SIP_SERVER_PORT = "16060";
	
	public static final String PHONE_SERVER_PORT = "25260";

	// 服务器地址及端口
	public static final String RED_PACKAGE_SERVER_IP = "203.0.113.27";
	public static final String RED_PACKAGE_SERVER_PORT = "80";

	// 获取紧急联系人及分机号
	public static final String GET_ONDUTY_INFO_PORT = "80";

	// 闹钟执行时的间隔时间（单位分钟）
	public static final String ALARM_TIME_INTERVAL = "30";
	// 闹钟执行开始时间
	public static final String ALARM_STARTTIME = "22:30";
	// 闹钟执行结束时间
	public static final String ALARM_ENDTTIME = "06:30";

	// 服务器地址及端口
	public static final String YW_SERVERIP = "203.0.113.27";
	public static final String YW_SERVER_PORT = "80";

	// 开关量服务器端口
	public static final String YW_SWITCH_API_SERVER_PORT = "80";

	// 风扇开启 的 温度值
	public static final String FAN_START_TEMPERATURE = "60";

	// 楼栋门口机烟感报警状态
	public static final String IS_ALARM_OPEN = "0";
	/**
	 * Stored as the string "0", like the other defaults here, so readers parse it themselves.
	 */
	public static final String PREF_DEFAULT_MC_ALARM_TIME = "0";

	// 门口机烟感报警广播
	public static final String DOOR_MC_ALARM_ACTION = "com.talleno.door.mc.alarm";

	// 门口机烟感报警解除广播
	public static final String DOOR_MC_CLOSE_ACTION = "com.talleno.door.mc.close";

	// 门口机烟感报警开始广播
	public static final String DOOR_MC_OPEN_ACTION = "com.talleno.door.mc.open";

	// 门口机红外感应报警解除广播
	public static final String INFRARED_AWAY_ACTION = "com.talleno.door.infrared.away";

	// 门口机红外感应启动广播
	public static final String INFRARED_START_ACTION = "com.talleno.door.infrared.start";

	// 服务器升级地址
	public static final String UPDATE_IP = "203.0.113.48";
	public static final String UPDATE_PORT = "7777";

	// 运用新紧急呼叫
	public static volatile boolean mDoorMcOpen = false;
	// 运用新烟感报警提示
	public static volatile boolean mDoorMcAlarm = false;

	public static final String DEFAULT_DOMAIN_FLAG = "0";

	public static final String PREF_DEFAULT_RLSB_SERVER = "192.168.0.105";
	public static final String PREF_DEFAULT_RLSB_SERVER_PORT = "12301";
	public static final String PREF_DEFAULT_HOST_TALKBACK = "https://sapp.talkback.example";
	public static final String PREF_DEFAULT_HOST_TALKBACK_VOIP = "voip.talkback.example";
	public static final String PREF_DEFAULT_HOST_TALKBACK_VOIP1 = "voip1.talkback.example";
	/**
	 * These VoIP port defaults equal PHONE_SERVER_PORT and SIP_SERVER_PORT respectively.
	 */
	public static final String PREF_DEFAULT_HOST_TALKBACK_VOIP_PORT = "25260";
	public static final String PREF_DEFAULT_HOST_TALKBACK_VOIP_PORT1 = "16060";

	public static final String DEV_TYPE_ENTRANCE = "door";
	public static final String DEV_TYPE_WALL = "wall";

	/**
	 * Each prompt ends just after an opening quotation mark, so it reads as unfinished until more
	 * text is appended.
	 */
	public static final String Call_door_hint = "请先按“#”键切换呼叫方式，输入手机号码然后按“";
	/**
	 * A door call uses four digits (floor, room) and a wall call uses eight (building, unit,
	 * floor, room), two digits per level.
	 */
	public static final String Call_desc_door = "呼1层1室，请按“0101”,再按 “";
	public static final String Call_desc_wall = "呼1栋1单元1层1室，请按“01010101”,再按“";
	public static final String IS_AWAY = "1";
	
	/*** 
	 * 灯光开关
	 */
	public static final String LAMPLIGHT_START_TIME = "18:30";
	/**
	 * 灯光开关 结束
	 */
	public static final String LAMPLIGHT_END_TIME = "06:30";

	/**
	 * The epoch start as Chinese date text, matching the pattern "yyyy年MM月dd日 HH:mm:ss".
	 */
	public static final String START_TIME = "1970年01月01日 00:00:00";

	/**
	 * Call failure codes start at 1000, apart from the 0 and 1 capture status codes in
	 * AndroidVideoWindowImpl2.
	 */
	public static final int STATUS_CODE_NEW_CALL_FAIL = 1000;
	public static final int STATUS_CODE_NEW_CALL_PHONE_FAIL = 1001;
	public static final int STATUS_CODE_CAN_NOT_CALL_SELF = 1002;
	public static final int STATUS_CODE_NETWORK_NOT_AVAILABLE = 1003;
}
