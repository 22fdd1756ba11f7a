package com.quavomex.brid.windows;

/**
 * all application level constants in one place
 *
 */
public class Constants {

	public static final String MQTT_START_SERVICE = "START_SERVICE";  // 开始调度
	public static final String MQTT_STOP_SERVICE = "STOP_SERVICE";	// 关闭服务
	public static final String MQTT_PUBLISH = "PUBLISH";

	public static final String SWITCH_SERVICE_WORK_ON_SYSTEM_WINDOW = "SWITCH_SERVICE_WORK_ON_SYSTEM_WINDOW";
	// Account
	public static final String ACCOUNT = "account";

	// Permission
	public static final int PERMISSIONS_MAIN_CODE = 0x1cf; //主要权限
	public static final int PERMISSIONS_CREATE_FILE = 0x1d0; //文件创建移动权限

}
