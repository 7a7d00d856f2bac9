/*
 * Snapshot of a device's runtime state: identity and versions, uptime and memory, Ethernet
 * addressing, per-UART status, Wi-Fi, socket and Modbus status lists, cellular details, GPS
 * position and 4G fields. copy refreshes part of these from another snapshot and leaves the rest
 * as they were.
 */
package iotservice.device.setup;

import iotservice.device.setup.modbus.ModbusStatus;

import java.util.ArrayList;

public class Status {
    public String productID; // product ID
    public String custID = ""; // vendor ID
    public String swVer = ""; // firmware version
    public String appVer = ""; // server application version
    public String upTime = "";
    public String systemTime;
    public int freeMemory;
    public int maxBlockSize;

    // jcmd状态
    public String jcmdState = "";
    // 系统所在时区
    public String zone = "";

    // ETH
    public String hostName = "";
    public boolean dhcpEn;
    public String ipAddress = ""; // ipv4 address
    public String mask = ""; // ipv4 mask
    public String gateWay = ""; // ipv4 gateway
    public String dns = ""; // ipv4 dns
    public String mac = "";
    
    public String position = "Local";

    // UART
    public UartStatus[] uartStatus;

    // WIFI
    public String wifiMode = "";
    public String wifiStatus = "";
    public int wifiRssi;

    public boolean cfgProtected = false;

    // SOCK
    public ArrayList<SockStatus> sockStatusList = new ArrayList<>();

    // MODBUS
    public ArrayList<ModbusStatus> modbusStatusList = new ArrayList<>();
    
    // cellular GSM/3G/4G
    public boolean gsmConnect = false; // 连接状态
    public int gslq; // gsm-singal-level
    public boolean sleepEn = false;
    public String moduleSN = "";
    public String iccid = "";
    public String imei = "";
    public String imsi = "";
    public String cNum = "";
    
    // GPS
    public double longitude;
    public double latitude;
    
    public int _4GEnable = 0;
    public boolean simReady = false;
    public String radio = "UNKNOWN";
    public int _4GSignal;
    public String gver = "";

    public Status() {
    }
    
    /**
     * Copies the version, time, memory, Ethernet, UART, socket, Modbus and cellular fields.
     * productID, custID, appVer, jcmdState, zone, position, the Wi-Fi fields, cfgProtected, GPS
     * and the 4G fields other than gver keep this object's values.
     */
    public void copy(Status sta) {
        swVer = sta.swVer;
        systemTime = sta.systemTime;
        upTime = sta.upTime;
        freeMemory = sta.freeMemory;
        maxBlockSize = sta.maxBlockSize;

        hostName = sta.hostName;
        dhcpEn = sta.dhcpEn;
        ipAddress = sta.ipAddress;
        gateWay = sta.gateWay;
        mask = sta.mask;
        dns = sta.dns;
        mac = sta.mac;

        // Loops over this object's array length and copies into each existing element. Both arrays
        // must be non-null, and sta's must have at least as many entries; the element objects here
        // keep their identity.
        for(int i=0; i<uartStatus.length; i++) {
            uartStatus[i].copy(sta.uartStatus[i]);
        }
        
        // sockStatusList
        sockStatusList = new ArrayList<>();
        int num = sta.sockStatusList.size();
        for(int i=0; i<num; i++) {
            SockStatus sock = sta.sockStatusList.get(i);
            SockStatus cln = SockStatus.clone(sock);
            sockStatusList.add(cln);
        }
        
        // modbusStatusList
        modbusStatusList = new ArrayList<>();
        num = sta.modbusStatusList.size();
        for(int i=0; i<num; i++) {
            ModbusStatus ms = sta.modbusStatusList.get(i);
            modbusStatusList.add(ms);
        }
        
        // gsm
        gsmConnect = sta.gsmConnect;
        gslq = sta.gslq;
        sleepEn = sta.sleepEn;
        moduleSN = sta.moduleSN;
        iccid = sta.iccid;
        imei = sta.imei;
        imsi = sta.imsi;
        cNum = sta.cNum;
        gver = sta.gver;
    }

}
