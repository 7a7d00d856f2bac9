/*
 * Describes one socket channel's configuration: server address and ports, protocol, security,
 * serial framing, heartbeat, registration and data-tag options, plus separate blocks for HTTP,
 * WebSocket, MQTT and aliiot. The constructor fills device-type defaults through defualt, and
 * DevType decides which branch applies. copy then overwrites every field from another instance,
 * and clone combines the two steps. The copyHttp, copyWebsocket, copyMqtt and copyAliiot methods
 * each copy a single block and leave the rest untouched.
 */
package iotservice.device.setup;

import iotservice.device.DevType;

public class SockSetup {
    public String name = "";
    public String vpTag = "";
    public String protocol = "";
    public String servAddress = "";
    public int servPort;
    public int localPort;
    public int keepAlive;
    public int timeOut;
    public String rout = "";
    public int bufSize;
    public int vcomEn;
    public boolean vcomTcp = false;
    /**
     * The constructor and defualt leave this null; only copy assigns it, from the source's array.
     */
    public String[] vpMacList;
    public String security = "";
    public String secuKey = "";

    public String connectMode = "";
    public String stopSerial = "";

    public boolean heartBeatEn = false;
    public int heartBeatTime = 0;
    public String heartBeatSerial = "";

    /**
     * Unlike most string fields here, the HTTP fields start null rather than empty, so readers
     * must allow for null until a value is copied in.
     */
    public String httpType = null;
    public String httpPath = null;
    public String httpVersion = null;
    public String httpOther = null;

    /**
     * Shared by the WebSocket and MQTT blocks: both copyWebsocket and copyMqtt overwrite it, so
     * whichever runs last decides the value.
     */
    public int pingTime = 60;

    public String wsPath = "";
    public String wsProtocol = "";

    public int mqVersion = 4;
    public String mqClientID = "";
    public String mqUser = "";
    public String mqPasswd = "";
    public String mqSubscribeTopic = "";
    public int mqSubscribeQos = 0;
    public String mqPublishTopic = "";
    public int mqPublishQos = 0;

    public String domainAddr = "";
    public String productKey = "";
    public String productSecret = "";
    public String deviceName = "";
    public String deviceSecret = "";
    public int accessMode = 0;
    public String uploadTopic = "";
    public String downTopic = "";

    public int maxClientNum = 5;
    public int registMode = 0;
    public String registCode = "";
    
    public boolean dataTagEn = false;
    public String dataTag = "";
    public boolean gpioEn = false;
    public int prefixLen = 0;
    public String prefixCode = "";
    public int suffixLen = 0;
    public String suffixCode = "";
    
    public String vnetMac = "";
    
    public SockSetup(String name, String devType) {
        this.name = name;
        defualt(devType);
    }
    
    /**
     * Starts from devType defaults, then copy overwrites them with sock's values.
     */
    public static SockSetup clone(SockSetup sock, String devType) {
        SockSetup cln = new SockSetup(sock.name, devType);
        cln.copy(sock);
        return cln;
    }
    
    /**
     * Copies only the four HTTP fields; protocol and every other field keep their current values.
     */
    public void copyHttp(SockSetup sock) {
        httpType = sock.httpType;
        httpPath = sock.httpPath;
        httpVersion = sock.httpVersion;
        httpOther = sock.httpOther;
    }
    
    /**
     * Copies the two WebSocket paths and also pingTime, which copyMqtt writes as well.
     */
    public void copyWebsocket(SockSetup sock) {
        pingTime = sock.pingTime;
        wsPath = sock.wsPath;
        wsProtocol = sock.wsProtocol;
    }
    
    /**
     * Copies the MQTT block, including pingTime, so running it after copyWebsocket replaces the
     * ping interval that call set.
     */
    public void copyMqtt(SockSetup sock) {
        pingTime = sock.pingTime;
        mqVersion = sock.mqVersion;
        mqClientID = sock.mqClientID;
        mqUser = sock.mqUser;
        mqPasswd = sock.mqPasswd;
        mqSubscribeTopic = sock.mqSubscribeTopic;
        mqSubscribeQos = sock.mqSubscribeQos;
        mqPublishTopic = sock.mqPublishTopic;
        mqPublishQos = sock.mqPublishQos;
    }
    
    /**
     * Copies only the eight aliiot fields; string fields end up pointing at the source's string
     * objects.
     */
    public void copyAliiot(SockSetup sock) {
        domainAddr = sock.domainAddr;
        productKey = sock.productKey;
        productSecret = sock.productSecret;
        deviceName = sock.deviceName;
        deviceSecret = sock.deviceSecret;
        accessMode = sock.accessMode;
        uploadTopic = sock.uploadTopic;
        downTopic = sock.downTopic;
    }
    
    /**
     * Copies every setting, vpTag and vcomTcp included. vpMacList is
     * assigned by reference, so both objects share one array and edits to its elements show in
     * both.
     */
    public void copy(SockSetup sock) {
        name = sock.name;
        vpTag = sock.vpTag;
        vcomTcp = sock.vcomTcp;
        protocol = sock.protocol;
        servAddress = sock.servAddress;
        servPort = sock.servPort;
        localPort = sock.localPort;
        keepAlive = sock.keepAlive;
        timeOut = sock.timeOut;
        rout = sock.rout;
        bufSize = sock.bufSize;

        security = sock.security;
        secuKey = sock.secuKey;

        connectMode = sock.connectMode;
        stopSerial = sock.stopSerial;

        vcomEn = sock.vcomEn;
        vpMacList = sock.vpMacList;
        
        // http
        httpType = sock.httpType;
        httpPath = sock.httpPath;
        httpVersion = sock.httpVersion;
        httpOther = sock.httpOther;
        
        // websocket
        pingTime = sock.pingTime;
        wsPath = sock.wsPath;
        wsProtocol = sock.wsProtocol;
        
        // mqtt
        mqVersion = sock.mqVersion;
        mqClientID = sock.mqClientID;
        mqUser = sock.mqUser;
        mqPasswd = sock.mqPasswd;
        mqSubscribeTopic = sock.mqSubscribeTopic;
        mqSubscribeQos = sock.mqSubscribeQos;
        mqPublishTopic = sock.mqPublishTopic;
        mqPublishQos = sock.mqPublishQos;
        
        // aliiot
        domainAddr = sock.domainAddr;
        productKey = sock.productKey;
        productSecret = sock.productSecret;
        deviceName = sock.deviceName;
        deviceSecret = sock.deviceSecret;
        accessMode = sock.accessMode;
        uploadTopic = sock.uploadTopic;
        downTopic = sock.downTopic;

        // heartbeat
        heartBeatEn = sock.heartBeatEn;
        heartBeatSerial = sock.heartBeatSerial;
        heartBeatTime = sock.heartBeatTime;
        
        registMode = sock.registMode;
        registCode = sock.registCode;
        
        dataTagEn = sock.dataTagEn;
        dataTag = sock.dataTag;
        gpioEn = sock.gpioEn;
        prefixLen = sock.prefixLen;
        prefixCode = sock.prefixCode;
        suffixLen = sock.suffixLen;
        suffixCode = sock.suffixCode;
        
        maxClientNum = sock.maxClientNum;
        vnetMac = sock.vnetMac;
    }
    
    /**
     * Only the non-GPort branch sets servPort, localPort, keepAlive, rout, bufSize, secuKey,
     * stopSerial and vcomEn. The GPort branch leaves those at their current values, which are the
     * zero or empty field initializers when called from the constructor. Calling this on an object
     * already in use therefore resets different fields depending on devType.
     */
    public void defualt(String devType) {
        if (DevType.isGPort(devType)) {
            protocol = "OFF";
            servAddress = "";
            security = "Disable";
            connectMode = "Always";
            // GPort types get a client limit of zero here, while other types take their limit from
            // DevType.maxSockClientNum.
            maxClientNum = 0;
            timeOut = 300;
        } else {
            protocol = "TCP-SERVER";
            servAddress = "10.10.100.103";
            servPort = 10004;
            localPort = 0;
            keepAlive = 60;
            timeOut = 0;
            rout = "uart";
            bufSize = 512;
            security = "Disable";
            secuKey = "";
            connectMode = "Always";
            stopSerial = "";
            vcomEn = 0;
            maxClientNum = DevType.maxSockClientNum(devType);
        }
    }
    
}
