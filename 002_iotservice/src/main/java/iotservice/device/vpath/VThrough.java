/*
 * Joins one device socket's virtual path to a local socket (VThSock) so that data passes straight
 * through in both directions, driven by a state value. doConnect asks DalnoVelHelper for the path
 * (state 1), didConfirmed sends a Hello (state 2), and didConnected marks it connected (state 3).
 * In didRecv, a "moduleConfirm" opens the local socket (state 4). checkTimeout must be called
 * regularly: it drops stalled states, resends Hello, sends heartbeats and retries from state 0. On
 * PLC links, outgoing frames get an "hfvcom" sequence header and incoming frames are filtered by
 * SN with ack/nak replies.
 */
package iotservice.device.vpath;

import iotservice.device.DevManager;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.vpath.vthsock.VThSock;
import iotservice.itf.DalnoVelHelper;
import iotservice.itf.ItfManager;
import iotservice.main.Prof;
import iotservice.protocol.BridgeProto;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

//虚拟通道 透传
//  连接类型分为 TCPServer TCPClient UDP 三种
//  确认后先发送 Hello 消息，等待模块确认后完成连接建立
public class VThrough extends VPath {
    private static Logger logger = Logger.getLogger(VThrough.class);

    /**
     * Values for connType, handed with the addresses to VThSock.create.
     */
    public static final int CONNTYPE_TCP_SERVER = 0;
    public static final int CONNTYPE_TCP_CLIENT = 1;
    public static final int CONNTYPE_UDP = 2;

    public int connType;    // 连接类型：TCP Server TCP Client, UDP
    public String servAddr; // 远端服务器 or 本地端口
    public int servPort;
    public int localPort;
    /**
     * Set to true only by checkPLCKey after the key passes _checkPLCKey, and never reset here;
     * once true, _doSend wraps non-command frames and didRecv filters incoming frames by SN.
     */
    public boolean supportPLC = false; // 是否支持PLC

    private VThSock vthSock = null;
    /**
     * Written as two big-endian bytes after "hfvcom" and increased once per wrapped frame, not
     * once per copy sent; it is not masked, so bits above 16 are lost, e.g. 65536 goes out as 0x00
     * 0x00.
     */
    private int vcomSN = 0; // 发送回路的 SN ，在 PLC 通道使用
    /**
     * Set in didRecv when a moduleConfirm reports localHFVCOM; from then on, local non-command
     * data goes through VComTcpServer instead of ItfManager.
     */
    private boolean localHFVCOM = false; // PLC over LocalNet

    /**
     * Recently accepted incoming SNs in arrival order, kept to at most 25 and cleared once the
     * newest entry is 1 s old.
     */
    private ArrayList<VPSN> snList = new ArrayList<VPSN>();

    /**
     * Leaves vpTag empty, so the name used for connect and Hello is just sockName.
     */
    public VThrough(String devMac, String sockName, int connType, String destAddr, int destPort, int localPort,
                    String srcAddr, int srcPort, boolean isLocal, String rout, int vpIdx, boolean plcSupport) {
        type = 1;
        this.devMac = devMac;
        this.sockName = sockName;
        this.vpTag = "";
        this.connType = connType;
        this.servAddr = destAddr;
        this.servPort = destPort;
        this.localPort = localPort;
        this.peerIp = srcAddr;
        this.peerPort = srcPort;
        this.isLocal = isLocal;
        this.rout = rout;
        this.vpIdx = vpIdx;

        // Local paths start in state 3, where doConnect does nothing and the timeouts for states 1
        // to 3 are skipped.
        if (isLocal) {
            state = 3; //直接已经连接好了
        } else {
            state = 0;
        }
        this.plcSupport = plcSupport;
        // The socket is only created here; it is connected when a moduleConfirm arrives in
        // didRecv.
        vthSock = VThSock.create(connType, servAddr, servPort, localPort, this);
    }

    public VThrough(String devMac, String sockName, String vpTag, int connType, String destAddr, int destPort,
                    int localPort, String srcAddr, int srcPort, boolean isLocal, String rout, int vpIdx, boolean plcSupport) {
        type = 1;
        this.devMac = devMac;
        this.sockName = sockName;
        this.vpTag = vpTag;
        this.connType = connType;
        this.servAddr = destAddr;
        this.servPort = destPort;
        this.localPort = localPort;
        this.peerIp = srcAddr;
        this.peerPort = srcPort;
        this.isLocal = isLocal;
        this.rout = rout;
        this.vpIdx = vpIdx;
        if (isLocal) {
            state = 3; //直接已经连接好了
        } else {
            state = 0;
        }
        this.plcSupport = plcSupport;
        vthSock = VThSock.create(connType, servAddr, servPort, localPort, this);
    }

    public boolean isVthSockOK() {
        return vthSock.sockConned();
    }

    /**
     * Copied into SockSetup.vcomTcp by doVPathAdd.
     */
    public boolean vpTcpSupport = false;

    @Override
    public void doVPathAdd(Device dev, String sockName, final JcmdCB cb) {
        Prof prof = Prof.sharedInstance();
        SockSetup sock = dev.findSockSetup(sockName);
        if (sock == null) {
            sock = new SockSetup(sockName, dev.status.productID);
        }
        String servIp = null;
        if (dev.localIp != null && !dev.localIp.equals("")) {
            servIp = EUtil.getServerIp(dev.localIp);
        } else {
            servIp = EUtil.getServerIp(dev.status.ipAddress);
        }
        // Remote devices, and local ones whose server address can't be resolved, get 0.0.0.0.
        if (servIp == null || dev.isLocal == false) {
            servIp = "0.0.0.0";
        }
        sock.vpTag = vpTag;
        sock.protocol = "UDP-CLIENT";
        sock.servAddress = servIp;
        sock.servPort = prof.vcomDataUdpPort;
        sock.bufSize = 1400;
        sock.vcomEn = 1;
        sock.vcomTcp = vpTcpSupport;
        sock.localPort = peerPort;
        sock.rout = rout;
        dev.doAddSock(5000, cb, sock);
    }

    @Override
    public void setCallback(VPathCB cb) {
        this.callback = cb;
    }

    @Override
    public void doConnect() {
        // Acts only for remote paths not yet connected (states 0 to 2), and only if the device is
        // known; lastTime starts the connect timeout that checkTimeout applies in state 1.
        if (state < 3 && isLocal == false) {
            DevManager devMan = DevManager.sharedInstance();
            Device dev = devMan.findDeviceByMac(devMac);
            if (dev != null) {
                String nameTag = sockName; //默认直接用 sockName
                // Sockets A, B and C with a non-blank vpTag are named "A-tag" and so on, e.g. "B"
                // with vpTag "x" becomes "B-x", while "D" stays "D"; the same rule is repeated in
                // didConfirmed, didRecv and checkTimeout, so all must change together.
                if (!EUtil.isBlank(vpTag)
                        && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B")
                            || sockName.equalsIgnoreCase("C"))) {
                    nameTag = new StringBuilder(nameTag).append("-").append(vpTag).toString();
                }
                DalnoVelHelper.doVpathConnect(devMac, nameTag, null);
                state = 1;
                lastTime = EUtil.getNowMillis();
            }
        }
    }

    @Override
    public void didConfirmed() {
        logger.info("VTh SID:" + sid + ",Confirmed!");
        String nameTag = sockName;
        if (!EUtil.isBlank(vpTag)
                && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B")
                    || sockName.equalsIgnoreCase("C"))) {
            nameTag = new StringBuilder(nameTag).append("-").append(vpTag).toString();
        }
        String cmd = BridgeProto.packVpathHello(nameTag);
        ItfManager itfMan = ItfManager.sharedInstance();
        itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
        // In state 2, checkTimeout resends this Hello on each call until 10 s pass, and then
        // disconnects.
        state = 2;
        lastTime = EUtil.getNowMillis();
    }

    @Override
    public void didConnected() {
        logger.info("VTh SID:" + sid + ",connected!");
        state = 3;
        lastTime = EUtil.getNowMillis();
    }

    @Override
    public void didDisconnect() {
        if (vthSock != null) {
            vthSock.doDisconnect();
        }
        logger.info("VTh SID:" + sid + ",disconnected!");
        if (isLocal) {
            state = 3; //直接已经连接好了
            if (callback != null) {
                callback.cb(0, null);
            }
        } else {
            state = 0;
            if (callback != null) {
                callback.cb(0, null);
            }
        }
    }

    /**
     * Picks one of three routes: a remote PLC link with data that is not a command, a local PLC
     * link with data that is not a command, or a plain send for everything else.
     */
    private void _doSend(byte[] data) {
        ItfManager itfMan = ItfManager.sharedInstance();
        boolean isCmd = VPathProto.cmdModuleIsCmd(data);
        // Frame layout: 6 bytes of "hfvcom", 2 bytes of SN, then the payload, so 10 payload bytes
        // make an 18-byte frame; all three copies carry the same SN, so the receiver can drop the
        // repeats.
        if (!isLocal && supportPLC == true && isCmd == false) { //非 Local 且支持PLC
            String str = "hfvcom";
            byte[] b = new byte[data.length + 2 + str.length()];
            byte[] bstr = str.getBytes();
            int pos = 0;
            System.arraycopy(bstr, 0, b, pos, bstr.length);
            pos += bstr.length;
            b[pos++] = (byte)((vcomSN & 0xFF00) >> 8);
            b[pos++] = (byte)(vcomSN & 0xFF);
            System.arraycopy(data, 0, b, pos, data.length);
            itfMan.sendVPath(isLocal, b, this);
            //再发2次，共3次
            itfMan.sendVPath(isLocal, b, this);
            itfMan.sendVPath(isLocal, b, this);

            vcomSN++;
        } else if (isLocal && localHFVCOM && isCmd == false) { //Local PLC
            //直接通过 VComTcpServer 发送给带 PLC 的模块
            VComTcpServer vcomTcp = VComTcpServer.sharedInstance();
            // Uses peerPort + 1, the same port that didRecv checks with isClientConnected before
            // it enters state 4.
            vcomTcp.send(data, peerIp, peerPort + 1);
        } else { //直接发送
            itfMan.sendVPath(isLocal, data, this);
        }
    }

    @Override
    public void doSend(byte[] data) {
        _doSend(data);
        // Counts only non-command bytes, and the payload length without the 8-byte hfvcom header.
        if (VPathProto.cmdModuleIsCmd(data) == false) {
            statisSend += data.length;
        }
    }

    //如果有PLCKey字段时，且校验通过，则说明支持PLC
    private String checkPLCKey(String str) {
        // Expects an object "PL" with a string "PLCKey"; if "PL" is missing, a JSONException is
        // thrown and null is returned, and a key that fails _checkPLCKey also gives null.
        try {
            JSONObject json = new JSONObject(str);
            JSONObject jsonPL = json.getJSONObject("PL");
            if (jsonPL.has("PLCKey")) {
                String plcKey = jsonPL.getString("PLCKey");
                if (_checkPLCKey(plcKey, devMac)) {
                    supportPLC = true;
                    System.out.println("Check PLCKey ok:" + plcKey);
                    return plcKey;
                } else {
                    System.out.println("_checkPLCKey NOT OK!");
                }
            } else {
                System.out.println("Check Has no PLCKey!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("Check PLCKey failed!");
        return null;
    }

    //最后一个超过1秒则清空列表
    private void vpsnCheckTimeout() {
        long now = EUtil.getNowMillis();
        // Measured from the newest entry's time, so a gap of 1 s between frames restarts SN
        // tracking.
        if (snList.size() > 0 && (now - snList.get(snList.size() - 1).time >= 1000)) {
            snList = new ArrayList<VPSN>();
        }
    }

    //返回 -1 已经发送过， -2 加入到列表中， others 为最后一个连续
    private int finishedSN(int sn) {
        // Traced with a list of [5, 6]: sn 6 gives -1 (a repeat), sn 7 is added and gives -2, and
        // sn 9 gives 6 without being added. 0xFF followed by 0 counts as consecutive, and an empty
        // list accepts any sn.
        vpsnCheckTimeout();
        for (int i = 0; i < snList.size(); i++) {
            if (snList.get(i).sn == sn) {
                return -1;
            }
        }

        if (snList.size() > 0) {
            int lastsn = snList.get(snList.size() - 1).sn;
            System.out.println("finishedSN lastsn:" + lastsn);
            if ((lastsn + 1 != sn) && !(lastsn == 0XFF && sn == 0)) {
                System.out.println("finishedSN lost:lastsn=" + lastsn);
                return lastsn;
            } else {
                System.out.println("finishedSN add:" + sn);
                snList.add(new VPSN(sn));
                if (snList.size() > 25) { //最长持续25个
                    System.out.println("finishedSN remove:");
                    snList.remove(0);
                }
                return -2;
            }
        } else {
            System.out.println("finishedSN add:" + sn);
            snList.add(new VPSN(sn));
            return -2;
        }
    }

    //回传 ack / nak
    private void sendFrameCmf(int sn, boolean ack) {
        String hd = null;
        if (ack) {
            System.out.println("hfvack:" + sn);
            hd = "hfvack";
        } else {
            System.out.println("hfvnak:" + sn);
            hd = "hfvnak";
        }
        // The header is 6 bytes, so data[6] and data[7] hold a zero high byte and the low byte of
        // sn.
        byte[]b = EUtil.stringToByte(hd, "utf-8");
        byte[]data = new byte[b.length + 2];

        System.arraycopy(b, 0, data, 0, b.length);
        data[6] = 0;
        data[7] = (byte)(sn & 0xFF);

        ItfManager itfMan = ItfManager.sharedInstance();
        itfMan.sendVPath(isLocal, data, this);
    }

    //收到 Hello 指令时直接回复 HelloOk
    @Override
    public void didRecv(byte[] data, int sn) {
        // Text with "CID", "SN" and 22026 is answered with HelloOk, with plcKey possibly null.
        // Text with 22028 gets HelloOk only when the key is valid, then moves to state 3. Anything
        // else is parsed as a binary module frame.
        String str = EUtil.byteToString(data, "utf-8");
        if (str != null
                && str.indexOf("\"CID\"") >= 0 && str.indexOf("22026") >= 0 && str.indexOf("\"SN\"") >= 0) {
            //收到指令，直接回复 HelloOk
            String nameTag = sockName; //A B C D E
            if (!EUtil.isBlank(vpTag)
                   && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B")
                       || sockName.equalsIgnoreCase("C"))) {
                nameTag = new StringBuilder(nameTag).append("-").append(vpTag).toString();
            }
            String plcKey = checkPLCKey(str);
            String cmd = BridgeProto.packVpathHelloOk(nameTag, plcKey);
            ItfManager itfMan = ItfManager.sharedInstance();
            itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
        } else if (str != null
                          && str.indexOf("\"CID\"") >= 0 && str.indexOf("22028") >= 0 && str.indexOf("\"SN\"") >= 0) {
            System.out.println("didRecv str:" + str);
            //收到指令，有 PLCKey 时回复 HelloOk
            String nameTag = sockName;
            if (!EUtil.isBlank(vpTag)
                    && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B")
                        || sockName.equalsIgnoreCase("C"))) {
                nameTag = new StringBuilder(nameTag).append("-").append(vpTag).toString();
            }
            String plcKey = checkPLCKey(str);
            if (!EUtil.isBlank(plcKey)) {
                String cmd = BridgeProto.packVpathHelloOk(nameTag, plcKey);
                ItfManager itfMan = ItfManager.sharedInstance();
                itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
            }
            didConnected();
        } else { //扔给模块二进制解析
            VPathProto proto = VPathProto.dataFromModule(ByteBuffer.wrap(data), 0);
            if (proto != null) {
                if (proto.dataSend != null && proto.dataSend.length > 0) {
                    //有数据，直接用于 发送
                    if (vthSock != null) {
                        //非本地连接且支持PLC，则进行重复帧过滤
                        if (!isLocal && supportPLC) {
                            // This local state holds the result of finishedSN and shadows the
                            // field, so the path state is not changed here.
                            int state = finishedSN(sn);
                            if (state == -1) {
                                return;
                            }
                            //要求 SN 严格连续
                            if (state >= 0) {
                                //最少间隙丢失
                                int lostsn = state + 1;
                                if (lostsn > 0xff) {
                                    lostsn = 0;
                                }
                                sendFrameCmf(lostsn, false);
                                return;
                            } else {
                                //无丢包
                                sendFrameCmf(sn, true);
                            }
                        }

                        vthSock.doSend(data);
                        statisRecv += data.length;
                    }
                } else {
                    // A moduleConfirm without data refreshes lastTime as a heartbeat in state 4;
                    // in any other state it finishes the connection.
                    if (proto.method.equals("moduleConfirm")) {
                        if (state == 4) {
                            logger.info("VTh SID:" + sid + ",Recv HeartBeat!");
                            lastTime = EUtil.getNowMillis();
                        } else {
                            logger.info("VTh SID:" + sid + ",connected_2!");
                            // With localHFVCOM, the path enters state 4 only if the PLC module is
                            // already connected on peerPort + 1; if not, it stays as it is until a
                            // later confirm.
                            if (proto.localHFVCOM == true) {
                                //以localHFVCOM 进行检测是否可以PLC，
                                localHFVCOM = true;
                                VComTcpServer vcomTcp = VComTcpServer.sharedInstance();
                                if (vcomTcp.isClientConnected(peerIp, peerPort + 1)) {
                                    state = 4;
                                    if (vthSock != null) {
                                        vthSock.doConnect();
                                    }
                                    lastTime = EUtil.getNowMillis();
                                    if (callback != null) {
                                        callback.cb(4, null);
                                    }
                                }
                            } else {
                                state = 4;
                                if (vthSock != null) {
                                    vthSock.doConnect();
                                }
                                lastTime = EUtil.getNowMillis();
                                if (callback != null) {
                                    callback.cb(4, null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void checkTimeout() {
        long now = EUtil.getNowMillis();
        if (state == 1 && (now - lastTime > VPath.getConnectTimeout(devMac)) && isLocal == false) {
            didDisconnect();
        } else if (state == 2 && (now - lastTime > 10000) && isLocal == false) {
            didDisconnect();
        } else if (state == 3 && (now - lastTime > VPath.getHeatBeatTimeout(devMac)) && isLocal == false) {
            didDisconnect();
        } else if (state == 4 && (now - lastTime > VPath.getHeatBeatTimeout(devMac))) {
            didDisconnect();
        } else if (state == 2) {
            if (now - lastTime < 10000) {
                //10秒内重发 HELLO
                String nameTag = sockName;
                if (!EUtil.isBlank(vpTag)
                        && (sockName.equalsIgnoreCase("A") || sockName.equalsIgnoreCase("B")
                            || sockName.equalsIgnoreCase("C"))) {
                    nameTag = new StringBuilder(nameTag).append("-").append(vpTag).toString();
                }
                String cmd = BridgeProto.packVpathHello(nameTag);
                ItfManager itfMan = ItfManager.sharedInstance();
                itfMan.sendVPath(isLocal, EUtil.stringToByte(cmd, "utf-8"), this);
            }
        } else if (state == 3 || state == 4) {
            // State 3 sends a heartbeat on every call; state 4 sends one only when lastTime,
            // refreshed by heartbeat confirms, is over 30 s old.
            if (state == 3 || (state == 4 && (now - lastTime > 30000) )) {
                VPathProto proto = VPathProto.dataForHeartBeat(false, vpIdx);
                ItfManager itfMan = ItfManager.sharedInstance();
                itfMan.sendVPath(isLocal, proto.dataSend, this);
            }
        } else if (state == 0) { //检查无连接时，立即进行一次
            // From state 0, reconnects only while the device is online.
            DevManager devMan = DevManager.sharedInstance();
            Device dev = devMan.findDeviceByMac(devMac);
            if (dev != null && dev.isOnline == true) {
                doConnect();
            }
        }
    }

    @Override
    public void doStop() {
        vthSock.doStop();
    }
}
