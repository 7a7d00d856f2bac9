/*
 * Builds the fixed JSON control commands for a device: reload, restart, function-set toggle, STUN
 * info and connect, and firmware upgrade. Each method fills a JSONObject with a command id under
 * CID, the flag JCMD set to 1, and an optional PL payload. It returns it serialized in a JcmdInfo.
 * On JSONException it prints the stack trace and returns null. Only packStunConnect reads shared
 * state, the virtual network MAC from the VPathManager singleton.
 */
package iotservice.device.jcmd;

import iotservice.device.Device;
import iotservice.device.vpath.VPathManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class JcmdOther {

    /**
     * 取得重新加载命令
     * @param dev 设备
     * @return 重新加载命令
     */
    public static JcmdInfo packReload(Device dev) {
        JSONArray jsonPL = new JSONArray();
        JSONObject jsonCmd = new JSONObject();
        try {
            int cid = 20001;

            // The reload payload is an array of three section names, not an object like the other
            // commands' PL.
            jsonPL.put("SYS");
            jsonPL.put("UART");
            jsonPL.put("SOCK");
            
            jsonCmd.put("CID", cid);
            jsonCmd.put("PL", jsonPL);
            jsonCmd.put("JCMD", 1);         

            JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 取得重启动命令
     * @param dev 设备
     * @return 重啟命令
     */
    public static JcmdInfo packRestart(Device dev) {
        JSONObject jsonCmd = new JSONObject();
        try {
            // Restart carries no PL, only CID and JCMD.
            int cid = 20003;

            jsonCmd.put("CID", cid);
            jsonCmd.put("JCMD", 1);         

            JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 取得功能命令集
     * @param dev 设备
     * @param isSet true:Set,false:Clear
     * @return 功能集命令
     */
    public static JcmdInfo packFSetting(Device dev, boolean isSet) {
        JSONObject jsonPL = new JSONObject();
        JSONObject jsonCmd = new JSONObject();
        
        try {
            // Maps the flag to the Action string: true gives "Set", false gives "Clear".
            jsonPL.put("Action", isSet ? "Set" : "Clear");
            jsonCmd.put("PL", jsonPL);
            
            int cid = 10017;
            jsonCmd.put("CID", cid);
            jsonCmd.put("JCMD", 1);

            JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 取得Stun信息命令
     * @param dev 设备
     * @return Stun信息命令
     */
    public static JcmdInfo packStunInfo(Device dev) {
        JSONObject jsonCmd = new JSONObject();
        try {
            int cid = 50001;

            jsonCmd.put("CID", cid);
            jsonCmd.put("JCMD", 1);
            // Info and connect share CID 50001. They are told apart by the top-level NatType or
            // Conn field, not by the id.
            jsonCmd.put("NatType", 1);
            
            JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 取得Stun连接命令
     * @param dev 设备
     * @param conn 连接状态 true:Conn,false:DisConn
     * @return Stun命令
     */
    public static JcmdInfo packStunConnect(Device dev, boolean conn) {
        JSONObject jsonCmd = new JSONObject();
        try {
            int cid = 50001;

            jsonCmd.put("CID", cid);
            jsonCmd.put("JCMD", 1);
            // The boolean is sent as a number: 1 to connect, 0 to disconnect.
            jsonCmd.put("Conn", conn ? 1 : 0);

            VPathManager vpMan = VPathManager.sharedInstance();
            String mac = vpMan.getVNetMac();
            // MAC is added only when VPathManager reports a non-blank one; otherwise the command
            // goes without it.
            if (!EUtil.isBlank(mac)) {
                jsonCmd.put("MAC", mac);
            }
            
            JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 取得Upgrade命令
     * @param dev 设备
     * @param url 升级URL
     * @return 升级命令
     */
    public static JcmdInfo packUpgrade(Device dev, String type, String url) {
        JSONObject jsonCmd = new JSONObject();
        try {
            int cid = 20005;

            // Uses the literal 20005, the same value as cid, which is also passed to JcmdInfo.
            jsonCmd.put("CID", 20005);
            JSONObject jsonPL = new JSONObject();
            jsonPL.put("URL", url);
            jsonPL.put("Type", type);
            jsonCmd.put("PL", jsonPL);
            jsonCmd.put("JCMD", 1); 

            JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
