/*
 * Carries VNet packets of a type-4 path named "vnet" between a module, the VCom driver service and
 * an optional PnlStunVnet panel. didRecv decodes module packets and forwards their data to the
 * driver, and doSend hands driver data to the panel. doVNetSetup and doVNetRemove send "add" and
 * "delete" configs for the VNet address to the driver. The connect, confirm, timeout and stop
 * hooks do nothing, so the state is fixed by the constructor.
 */
package iotservice.device.vpath;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.ui.stun.PnlStunVnet;

import java.nio.ByteBuffer;

import util.EUtil;

//此处通过对 VPathProto 虚拟通道来为 PnlStunVnet 服务
public class VnetP2P extends VPath {
    public String plcIp = "";
    public String vnetIp = "";
    public String vnetMask = "";

    private PnlStunVnet pnlStun = null;
    //以已连接状态初始化 VNet 通道
    public VnetP2P(String devMac, String plcIp, String vnetIp, String vnetMask) {
        type = 4;
        this.devMac = devMac;
        sockName = "vnet";
        this.plcIp = plcIp;
        this.vnetIp = vnetIp;
        this.vnetMask = vnetMask;
        state = 4;
    }

    //本类用于处理 VNetP2P 通道的 Packet, 在 PnlStun 界面中处理
    public VnetP2P(PnlStunVnet pnlStun, String devMac) {
        type = 4;
        this.devMac = devMac;
        sockName = "vnet";
        this.pnlStun = pnlStun;
    }

    //在 driver 上设置
    //如果 vnetIp 为空 则不进行 Vnet 的设置
    public void doVNetSetup(String plcIp, String vnetIp, String vnetMask) {
        // A blank vnetIp leaves the stored fields unchanged and sends nothing to the driver.
        if (!EUtil.isBlank(vnetIp)) {
            this.plcIp = plcIp;
            this.vnetIp = vnetIp;
            this.vnetMask = vnetMask;
            VPathProto proto = VPathProto.dataVNetCfgDriver("add", vnetIp, vnetMask);
            if (proto != null && proto.dataSend != null && proto.dataSend.length > 0) {
                VComDriverService driver = VComDriverService.sharedInstance();
                driver.send(ByteBuffer.wrap(proto.dataSend));
            }
        }
    }

    public void doVNetRemove() {
        // Uses the stored vnetIp and vnetMask, so it removes what the last doVNetSetup or the
        // constructor set.
        VPathProto proto = VPathProto.dataVNetCfgDriver("delete", vnetIp, vnetMask);
        if (proto != null && proto.dataSend != null && proto.dataSend.length > 0) {
            VComDriverService driver = VComDriverService.sharedInstance();
            driver.send(ByteBuffer.wrap(proto.dataSend));
        }
    }

    @Override
    public void setCallback(VPathCB cb) {
        this.callback = cb;
    }

    @Override
    public void doVPathAdd(Device dev, String sockName, final JcmdCB cb) {
    }

    @Override
    public void doConnect() {
    }

    @Override
    public void didConfirmed() {
    }

    @Override
    public void didConnected() {
    }

    @Override
    public void didDisconnect() {
    }

    @Override
    public void doSend(byte[] data) {
        if (pnlStun != null) {
            pnlStun.doRecvFromDriver(data);
        }
    }

    @Override
    public void didRecv(byte[] data, int sn) {
        // Frames that don't decode, or that carry no data, are ignored.
        VPathProto proto = VPathProto.dataVNetFromModule(ByteBuffer.wrap(data), 0);
        if (proto != null) {
            System.out.println("VNetP2P Recv");
            if (proto.dataSend != null && proto.dataSend.length > 0) {
                System.out.println("VNetP2P Recv::data:" + proto.dataSend.length + " SN:" + sn);
                VComDriverService driver = VComDriverService.sharedInstance();
                driver.send(ByteBuffer.wrap(proto.dataSend));
                statisRecv += proto.dataSend.length - 7;
            }
        }
    }

    @Override
    public void checkTimeout() {
    }

    @Override
    public void doStop() {
    }
}
