/*
 * Keeps an enable flag, a mode, upstream and downstream bandwidth, and a list of named QoS rules.
 * Rules are keyed by name. The add methods insert a rule when no rule of that name exists, and
 * otherwise overwrite the existing object in place so it keeps its list position. delQosRule
 * removes the match.
 */
package iotservice.device.setup;

import java.util.ArrayList;

public class QosSetup {
    public int enable;
    public int mod;
    public int ubw; // 上行带宽
    public int dbw; // 下行带宽
    /**
     * Both constructors start with an empty list. Names stay unique only as long as rules are
     * added through addQosRule, which checks findQosRule first.
     */
    public ArrayList<QosRuleSetup> rules = new ArrayList<>();

    public QosSetup() {
    }

    public QosSetup(int enable, int mod, int ubw, int dbw) {
        this.enable = enable;
        this.mod = mod;
        this.ubw = ubw;
        this.dbw = dbw;
    }

    /**
     * Scans the list in order and returns the first rule whose name equals the argument, or null
     * when none does; a null argument matches nothing.
     */
    public QosRuleSetup findQosRule(String name) {
        for (QosRuleSetup qr : rules) {
            if (qr.name.equals(name))
                return qr;
        }
        return null;
    }

    public QosRuleSetup addQosRule(String name, int dir, int af, String mac,
            String sip, String dip, int plfr, int plto, int pro,
            int sprf, int sprt, int dprf, int dprt,
            String app, String dscp, String remark) {

        // Example: adding "voip" twice leaves one entry, and its fields hold the second call's
        // values.
        QosRuleSetup qr = findQosRule(name);
        if (qr == null) {
            qr = new QosRuleSetup(name, dir, af, mac, sip, dip,
                        plfr, plto, pro, sprf, sprt,
                        dprf, dprt, app, dscp, remark);
            rules.add(qr);
        } else {
            QosRuleSetup qradd = new QosRuleSetup(name, dir, af, mac, sip, dip,
                        plfr, plto, pro, sprf, sprt,
                        dprf, dprt, app, dscp, remark);
            qr.copy(qradd);
        }
        return qr;
    }

    /**
     * When no rule matches, the caller's own object is stored, so later edits to qrAdd change the
     * list. When one matches, only its values are copied, and qrAdd itself is not kept.
     */
    public QosRuleSetup addQosRule(QosRuleSetup qrAdd) {

        QosRuleSetup qr = findQosRule(qrAdd.name);
        if (qr == null) {
            rules.add(qrAdd);
            qr = qrAdd;
        } else {
            qr.copy(qrAdd);
        }
        return qr;
    }

    /**
     * Unknown names are ignored. remove(Object) compares with equals, which QosRuleSetup does not
     * override, so the exact instance found is removed.
     */
    public void delQosRule(String name) {
        QosRuleSetup qr = findQosRule(name);
        if (qr != null)
            rules.remove(qr);
    }

    
}
