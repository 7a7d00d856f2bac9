/*
 * Numeric command IDs for server messages, plus result codes. Most requests pair with a response
 * whose ID is the request plus one, such as 20010 and 20011; the virtual-path connect series does
 * not follow this. Result codes use 0 for success, -1 for a general failure and values from -10001
 * down for specific errors.
 */
package common;

public class ServCID {
	public static final int CID_DEVLOGIN_REQ= 10010;// 发送设备SID给服务器
	public static final int CID_DEVLOGIN_RSP = 10011;// 服务器返回

	public static final int CID_SERVLOGIN_REQ= 20010;// 发送SID给服务器
	public static final int CID_SERVLOGIN_RSP= 20011;// 服务器返回

	public static final int CID_HTTPLOGIN_REQ= 28010;// 发送SID给服务器
	public static final int CID_HTTPLOGIN_RSP= 28011;// 服务器返回

	public static final int CID_GETDEVLIST_REQ = 20012;// 发送SID给服务器
	public static final int CID_GETDEVLIST_RSP = 20013;// 服务器返回

	/**
	 * The V3 list pair is the 20012/20013 pair offset by 100.
	 */
	public static final int CID_GETDEVLISTV3_REQ = 20112;// 发送SID给服务器
	public static final int CID_GETDEVLISTV3_RSP = 20113;// 服务器返回

	public static final int CID_ADDDEVICE_REQ = 20014;// 发送手机添加的设备给服务器
	public static final int CID_ADDDEVICE_RSP = 20015;// 服务器返回

	public static final int CID_DELDEVICE_REQ = 20016;// 发送删除设备给服务器
	public static final int CID_DELDEVICE_RSP = 20017;// 服务器返回

	public static final int CID_EDITDEVICE_REQ = 20018;// 发送修改设备给服务器
	public static final int CID_EDITDEVICE_RSP = 20019;// 服务器返回

	public static final int CID_GETVERLIST_REQ= 20020;// 获取设备的升级包的下载路径
	public static final int CID_GETVERLIST_RSP= 20021;// 服务器返回

	public static final int CID_DEVUPGRADE_REQ= 20022;// 发送升级命令给服务器
	public static final int CID_DEVUPGRADE_RSP= 20023;// 升级命令的结果
	/**
	 * Has no response ID of its own; it follows the 20022/20023 pair in the same 200xx range.
	 */
	public static final int CID_DEVUPGRADE_TRANS= 20024;

	public static final int CID_DEVSTATEIND_REQ= 20026;// 发送服务器
	public static final int CID_DEVSTATEIND_RSP= 20027;// 服务器返回

	public static final int CID_LOGOUT_REQ= 20040;// 上报登出
	public static final int CID_LOGOUT_RSP= 20041;// 同意登出

	/**
	 * Here IDs are not request-plus-one: the request is 22020 and the transfer 22022, while the
	 * response and confirm are 22010 and 22011.
	 */
	public static final int CID_VPATHCONNECT_REQ= 22020;// 手机连接服务器
	public static final int CID_VPATHCONNECT_TRANS= 22022;// 服务器与设备连接

	public static final int CID_VPATHCONNECT_RSP= 22010;

	public static final int CID_VPATHCONNECT_CFM= 22011;// 同意连接
	
	/**
	 * The try and try-ok IDs differ by two, 22026 and 22028.
	 */
	public static final int CID_VPATHCONNECT_TRY= 22026;// 要求其它设备尝试连接服务器
	public static final int CID_VPATHCONNECT_TRYOK= 22028;// 其它设备连接服务器成功

	public static final int CID_VPATHDELETE_REQ= 22024;// 接修其中一个连接点,服务器返回0，表示成功
	public static final int CID_VPATHDELETE_RSP= 22025;

	/**
	 * Group and service IDs run as request/response pairs from 30000, each request even and its
	 * response odd.
	 */
	public static final int CID_ADDGROUP_REQ= 30000;// 手机app发送添加群的功能给服务器
	public static final int CID_ADDGROUP_RSP= 30001;// 服务器返回添加群的结果给手机

	public static final int CID_LISTGROUP_REQ= 30002;// 手机app发送列出群的功能给服务器
	public static final int CID_LISTGROUP_RSP= 30003;// 服务器返回列出群的结果以及群列表给到手机app

	public static final int CID_DELGROUP_REQ= 30004;// 手机app发送删除已经存在的群到服务器
	public static final int CID_DELGROUP_RSP= 30005;// 服务器返回删除群的结果给手机

	public static final int CID_EDITGROUP_REQ = 30006;// 发送修改部分群属性给服务器
	public static final int CID_EDITGROUP_RSP= 30007;// 服务器返回修改的结果给手机

	public static final int CID_GROUPADDDEV_REQ= 30008;// 发送添加设备到指定群给服务器
	public static final int CID_GROUPADDDEV_RSP= 30009;// 服务器返回添加设备到指定群结果

	public static final int CID_GROUPDELDEV_REQ = 30010;// 发送删除设备从指定群给服务器
	public static final int CID_GROUPDELDEV_RSP= 30011;// 服务器返回添加设备到指定群结果

	public static final int CID_GROUPLISTDEV_REQ = 30012;// 手机App发送请求列出指定群的设备给服务器
	public static final int CID_GROUPLISTDEV_RSP = 30013;// 服务器返回列出指定群的设备列表给手机App

	public static final int CID_DELSERVICE_REQ= 30016;// 手机app发送删除已存在的服务器给服务器
	public static final int CID_DELSERVICE_RSP = 30017;// 服务器返回删除服务器的结果给手机app

	public static final int CID_RECREATEGROUP_REQ= 30018;// 手机app发送重新创建群的数据
	public static final int CID_RECREATEGROUP_RSP = 30019;// 服务器返回创建结果给手机app

	/**
	 * Failure can be tested by sign, since every code other than RC_SUCCESS is negative.
	 */
	public static final int RC_SUCCESS = 0;
	public static final int RC_FAILED = -1;
	public static final int RC_NODEV = -10001;
	public static final int RC_WRONGUSERID = -10002;
	public static final int RC_WRONGSID = -10003;
	public static final int RC_NOSERV = -10004;
	public static final int RC_NOUSERKEY = -10005;
	public static final int RC_WRONGGID = -10006;
	public static final int RC_WRONGGPWD = -10007;
}
