/*
 * Holds a device's system configuration: login, IPv4 and IPv6 addressing, NTP, telnet and web
 * access, Wi-Fi AP and STA settings, LAN, APN, SMS, PPTP VPN, port forwarding, roaming thresholds,
 * MQTT, sleep, GPS, SIM PIN, outbound MAC rules and several mode flags. copy brings one instance
 * in line with another. Most fields are plain assignments, while the port-forward list and the
 * MAC-rule array get their own containers when the source has them.
 */
package iotservice.device.setup;

import java.util.ArrayList;

public class SysSetup {
    public String user = ""; // web include telnet usename
    public String password = ""; // web include telnet password
    public String hostName = "";
    public boolean dhcpEn; 
    public String ipAddress = ""; // ipv4 address
    /**
     * Starts as a /24 mask, while the other address strings start empty.
     */
    public String mask = "255.255.255.0"; // ipv4 mask
    public String gateWay = ""; // ipv4 gateway
    public String dns = ""; // ipv4 dns
    public boolean ntpEn;
    public String ntpServer = "";
    public int ntpPort = 0;
    public int ntpGmt = 0;

    public boolean telnetEn; 
    public int telnetPort;
    public boolean telnetEcho;
    public boolean webEn;
    public int webPort;
    public boolean ipv6En;
    public String ipv6Addr = "";
    public boolean ipv6DhcpEn;
    
    public String networkMode = "Router";
    
    public String wifiMode = ""; // 热点模式或者STA模式
    public String wifiAPSSID = ""; // 热点 SSID
    public String wifiAPKey = ""; // 热点密码
    public int wifiAPCh = 6; // 热点 channel
    public String wifiStaSSID = ""; // STA模式需要连接的 SSID
    public String wifiStaKey = ""; // STA模式连接密码

    public String lanIpAddr = ""; // 下级设备ip
    public String lanMarsk = ""; // 下级设备mask
    public boolean lanDhcpEn = true; // 下级设备是否可获得ip

    public String apn = ""; // 上级设备apn
    public int apnAuth = 0; // 上级设备apnAuth
    public String apnUser = ""; // 上级设备apnUser
    public String apnPasswrod = ""; // 上级设备apnPassword
    
    public String smsId = "";
    public String smsPhone = "";
    public int smsStatus = 1;
    
    public boolean vpnEn = false; // 启动/停止 VPN
    public String pptpServer = "";
    public String pptpUser = "";
    public String pptpPassword = "";
    
    public boolean hideSsid =  false; // 隐藏/显示 热点SSID

    public int ethWan = 0; // eth作为wan接入
    public boolean portForwardEn = false; // 端口重映射
    
    /**
     * copy sets this to null when the source list is null, so readers should allow for null even
     * though it starts as an empty list.
     */
    public ArrayList<PortForwardInfo> portForwardList = new ArrayList<>(); // 端口重映射表
    
    public boolean wifiRoadmingEn;
    public int scanRssiThreshold = 50; // scan rssi threshold
    public int connectRssiThreshold = 70; // roam rssi threshold

    public boolean mqttEn = false;
    public String mqttServer = "";
    /**
     * 1883 is the standard unencrypted MQTT port.
     */
    public int mqttServerPort = 1883;
    public String mqttUserName = "";
    public String mqttPassword = "";
    public String mqttAccount = "";
    public String mqttGateWayId = "";
    public String welCome = "";
    public boolean sleepEn = false;
    public int sleepTime;
    public boolean ioten = true; // 默认总是true
    public String iotStart = ""; // IOT启动时间
    public String iotEnd = ""; // IOT停止时间
    
    public double longitude; // 经度
    public double latitude; // 纬度
    public int gpsInterval = 1; // gps时间间隔
    public String gpsHead = "";
    
    public boolean simPinEn = false;
    public String simPinCode = "";
    
    public String webLang = "CN";
    
    public boolean didoctrl1 = false;
    public boolean didoctrl2 = false;
    
    
    public int outRuleType = 0;
    /**
     * Null until assigned, or until copied from a setup that has a non-null array.
     */
    public String outRuleMacList[];
    

    public boolean _4G_Only = false; // 4g only
    
    public boolean offlineBuffer = false;
    public int modbusTime = 0;
    
    public String smartConfig = "Off";

    public SysSetup() {
    }
    
    /**
     * Scalar and string fields are plain assignments. The exceptions are portForwardList and
     * outRuleMacList, handled below, and wifiAPCh, ioten, iotStart and iotEnd, which are not
     * copied at all, so the target keeps its own values for them.
     */
    public void copy(SysSetup setup) {
        user = setup.user;
        password = setup.password;
        hostName = setup.hostName;
        dhcpEn = setup.dhcpEn;
        ipAddress = setup.ipAddress;
        mask = setup.mask;
        gateWay = setup.gateWay;
        dns = setup.dns;

        telnetEn = setup.telnetEn;
        telnetPort = setup.telnetPort;
        telnetEcho = setup.telnetEcho;
        webEn = setup.webEn;
        webPort = setup.webPort;
        ipv6En = setup.ipv6En;
        ipv6Addr = setup.ipv6Addr;
        ipv6DhcpEn = setup.ipv6DhcpEn;
        ntpEn = setup.ntpEn;
        ntpServer = setup.ntpServer;
        ntpPort = setup.ntpPort;
        ntpGmt = setup.ntpGmt;
        
        networkMode = setup.networkMode;

        wifiMode = setup.wifiMode;
        wifiAPSSID = setup.wifiAPSSID;
        wifiAPKey = setup.wifiAPKey;
        wifiStaSSID = setup.wifiStaSSID;
        wifiStaKey = setup.wifiStaKey;
        
        lanIpAddr = setup.lanIpAddr;
        lanMarsk = setup.lanMarsk;
        lanDhcpEn = setup.lanDhcpEn;
        
        apn = setup.apn;
        apnAuth = setup.apnAuth;
        apnUser = setup.apnUser;
        apnPasswrod = setup.apnPasswrod;
        smsId = setup.smsId;
        smsPhone = setup.smsPhone;
        smsStatus = setup.smsStatus;
        
        vpnEn = setup.vpnEn;
        pptpServer = setup.pptpServer;
        pptpUser = setup.pptpUser;
        pptpPassword = setup.pptpPassword;
        
        hideSsid = setup.hideSsid;
        ethWan = setup.ethWan;
        portForwardEn = setup.portForwardEn;
        // A new list is built, but it holds the source's PortForwardInfo objects. Editing an entry
        // therefore changes both setups, while adding or removing entries affects only one.
        if (setup.portForwardList != null) {
            portForwardList = new ArrayList<>();
            for(int i=0; i<setup.portForwardList.size(); i++) {
                PortForwardInfo info = setup.portForwardList.get(i);
                portForwardList.add(info);
            }
        }
        else {
            // A null source list makes this setup's list null too, replacing whatever list it
            // held.
            portForwardList = null;
        }
                
        wifiRoadmingEn = setup.wifiRoadmingEn;
        scanRssiThreshold = setup.scanRssiThreshold;
        connectRssiThreshold = setup.connectRssiThreshold;
        
        mqttEn = setup.mqttEn;
        mqttServer = setup.mqttServer;
        mqttServerPort = setup.mqttServerPort;
        mqttUserName = setup.mqttUserName;
        mqttPassword = setup.mqttPassword;
        mqttAccount = setup.mqttAccount;
        mqttGateWayId = setup.mqttGateWayId;
        welCome = setup.welCome;
        sleepEn = setup.sleepEn;
        sleepTime = setup.sleepTime;
        longitude = setup.longitude;
        latitude = setup.latitude;
        gpsInterval = setup.gpsInterval;
        gpsHead = setup.gpsHead;
        webLang = setup.webLang;
        simPinEn = setup.simPinEn;
        simPinCode = setup.simPinCode;
        didoctrl1 = setup.didoctrl1;
        didoctrl2 = setup.didoctrl2;
        
        outRuleType = setup.outRuleType;
        // The array is duplicated element by element, so later edits to elements stay separate.
        // When the source array is null, this branch is skipped and the target keeps the array it
        // had rather than becoming null. Example: a target holding ["a"] and a source holding null
        // leaves the target with ["a"].
        if (setup.outRuleMacList != null) {
            outRuleMacList = new String[setup.outRuleMacList.length];
            for(int i=0; i<outRuleMacList.length; i++) {
                outRuleMacList[i] = setup.outRuleMacList[i];
            }
        }

        // These four trailing fields are plain assignments like the rest; smartConfig keeps its
        // "Off" default only if the source also never changed it.
        _4G_Only = setup._4G_Only;
        modbusTime = setup.modbusTime;
        offlineBuffer = setup.offlineBuffer;
        smartConfig= setup.smartConfig;
    }

}
