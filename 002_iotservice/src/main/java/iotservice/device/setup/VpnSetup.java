/*
 * Holds VPN settings as one type value plus two groups of fields, one for L2TP and one for IPsec.
 * Nothing in this class chooses between the groups or checks their values. copy transfers type and
 * both groups field by field, whichever kind of tunnel is in use.
 */
package iotservice.device.setup;

public class VpnSetup {
    /**
     * No field in this class has an initializer, so every int starts at 0 and every string at null
     * until set or copied.
     */
    public int type;
    /*
     * l2tp
     */
    
    public String l2tpServer;
    public String l2tpUserName;
    public String l2tpPwd;
    public int l2tpIpm;
    public String l2tpLip;
    public String l2tpMask;
    public String l2tpGateway;
    public int l2tpDrt;
    public int l2tpAlive;
    public int l2tpInterval;
    public int l2tpAuth;
    public int l2tpMppe;
    public int l2tpStateful;
    public int l2tpMtu;
    public int l2tpMru;
    public String l2tpTid;
    public String l2tpTs;
    
    
    /*
     * ipsec
     */
    public String ipsecName;
    public String ipsecServer;
    public int ipsecTransMode;
    public int ipsecNetworkMode;
    public String ipsecLSubnet;
    public String ipsecLId;
    public String ipsecRSubnet;
    public String ipsecRId;
    public int ipsecAuto;
    public int ipsecDbg;
    public int ipsecPfs;
    public int ipsecNat;
    public int ipsecIpComp;
    public int ipsecDpd;
    public int ipsecDpdto;
    public int ipsecAM; // Authentication Mode
    public int ipsecAType;
    public String ipsecKey;
    public int ipsecElt; // ESP Lift Time
    public int ipsecEpea; // ESP Encrypt Alogs
    public int ipsecEphash; // ESP Hash Alogs
    public int ipsecDh;
    public int ipsecIlt; // IKE Lift Time
    public int ipsecIpea; // IKE Encrypt Alogs
    public int ipsecIphash; // IKE Hash Alogs
    public int ipsecIpep; // IKE Pseudo-Random Functions
    
    /**
     * Assigns every field of setup to this object, so afterwards the two match field for field.
     * Ints are copied by value, so later changes to either object stay separate. String fields
     * point at the same string objects, which cannot change in Java, so no deeper copy is needed.
     */
    public void copy(VpnSetup setup) {
        type = setup.type;
        // l2tp
        l2tpServer = setup.l2tpServer;
        l2tpUserName = setup.l2tpUserName;
        l2tpPwd = setup.l2tpPwd;
        l2tpIpm = setup.l2tpIpm;
        l2tpLip = setup.l2tpLip;
        l2tpMask = setup.l2tpMask;
        l2tpGateway = setup.l2tpGateway;
        l2tpDrt = setup.l2tpDrt;
        l2tpAlive = setup.l2tpAlive;
        l2tpInterval = setup.l2tpInterval;
        l2tpAuth = setup.l2tpAuth;
        l2tpMppe = setup.l2tpMppe;
        l2tpStateful = setup.l2tpStateful;
        l2tpMtu = setup.l2tpMtu;
        l2tpMru = setup.l2tpMru;
        l2tpTid = setup.l2tpTid;
        l2tpTs = setup.l2tpTs;
        
        //ipsec
        ipsecName = setup.ipsecName;
        ipsecServer = setup.ipsecServer;
        ipsecTransMode = setup.ipsecTransMode;
        ipsecNetworkMode = setup.ipsecNetworkMode;
        ipsecLSubnet = setup.ipsecLSubnet;
        ipsecLId = setup.ipsecLId;
        ipsecRSubnet = setup.ipsecRSubnet;
        ipsecRId = setup.ipsecRId;
        ipsecAuto = setup.ipsecAuto;
        ipsecDbg = setup.ipsecDbg;
        ipsecPfs = setup.ipsecPfs;
        ipsecNat = setup.ipsecNat;
        ipsecIpComp = setup.ipsecIpComp;
        ipsecDpd = setup.ipsecDpd;
        ipsecDpdto = setup.ipsecDpdto;
        ipsecAM = setup.ipsecAM;
        ipsecAType = setup.ipsecAType;
        ipsecKey = setup.ipsecKey;
        ipsecElt = setup.ipsecElt;
        ipsecEpea = setup.ipsecEpea;
        ipsecEphash = setup.ipsecEphash;
        ipsecDh = setup.ipsecDh;
        ipsecIlt = setup.ipsecIlt;
        ipsecIpea = setup.ipsecIpea;
        ipsecIphash = setup.ipsecIphash;
        ipsecIpep = setup.ipsecIpep;
    }
    
}
