/*
 * Holds one QoS rule as public fields: addresses, a packet-length range, port ranges, a DSCP value
 * and the other settings declared below. QosSetup keeps these objects in its rules list and looks
 * them up by name. When a rule is added again, QosSetup updates the existing object in place
 * through copy, so references to it stay valid.
 */
package iotservice.device.setup;

public class QosRuleSetup {
    public String name;
    public int dir;
    public int af;
    public String mac; // 源mac地址
    public String sip; // 源地址
    public String dip; // 目的地址
    public int plfr; // packet len from,报文长度
    public int plto; // packet len to
    public int pro; // 协议类型
    /**
     * The -1 port defaults and the empty app string never survive construction, because the only
     * constructor assigns every field from its arguments.
     */
    public int sprf = -1; // 源端口from
    public int sprt = -1; // to
    public int dprf = -1; // 目的端口from
    public int dprt = -1; // to
    public String app = "";
    public String dscp; // 报文等级
    public String remark; // 备注

    public QosRuleSetup(String name, int dir, int af, String mac,
            String sip, String dip, int plfr, int plto, int pro,
            int sprf, int sprt, int dprf, int dprt, 
            String app, String dscp, String remark) {

        this.name = name;
        this.dir = dir;
        this.af = af;
        this.mac = mac;
        this.sip = sip;
        this.dip = dip;

        this.plfr = plfr;
        this.plto = plto;
        this.pro = pro;
        this.sprf = sprf;
        this.sprt = sprt;
        this.dprf = dprf;
        this.dprt = dprt;
        this.app = app;

        this.dscp = dscp;
        this.remark = remark;
    }

    /**
     * Overwrites all sixteen fields with qr's values, name included. String fields end up pointing
     * at the same string objects as qr's.
     */
    public void copy (QosRuleSetup qr) {
        name = qr.name;
        dir = qr.dir;
        af = qr.af;
        mac = qr.mac;
        sip = qr.sip;
        dip = qr.dip;

        plfr = qr.plfr;
        plto = qr.plto;
        pro = qr.pro;
        sprf = qr.sprf;
        sprt = qr.sprt;
        dprf = qr.dprf;
        dprt = qr.dprt;
        app = qr.app;
        
        dscp = qr.dscp;
        remark = qr.remark;
    }
    
}
