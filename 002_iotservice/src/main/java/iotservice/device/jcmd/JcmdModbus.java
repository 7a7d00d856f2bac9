/*
 * Builds and reads the JSON commands that read and write one Modbus attribute of a sub-device on a
 * device. parseRead takes a reply payload, finds the ModbusDev and ModbusAttr it names, and stores
 * its values into the attribute's value field as an array typed by the attribute's type. packRead
 * and the packWrite overloads use the private readModbusCmd and writeModbusCmd helpers to build a
 * payload of device name, attribute name and, for writes, values. They wrap it with CID and JCMD
 * into a JcmdInfo. JSON building goes through JcmdModDevConvert with the version string, so the
 * key layout can depend on ver.
 */
package iotservice.device.jcmd;

import iotservice.device.Device;
import iotservice.device.setup.modbus.ModbusAttr;
import iotservice.device.setup.modbus.ModbusDev;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JcmdModbus {
    
    /**
     * Changes only the matched attribute's value and returns info as passed in. If either name is
     * not found, or the type matches no branch, nothing is changed. A JSONException from reading
     * an element is passed to the caller.
     */
    public static JcmdInfo parseRead(JcmdInfo info, Device dev, JSONObject jsonPL) throws JSONException {
        String mdName = JcmdModDevConvert.getDevice(jsonPL);
        String maName = JcmdModDevConvert.getDataConfigName(jsonPL);
        
        ModbusDev md = dev.findModbusDev(mdName);
        ModbusAttr ma = null;
        if (md != null) {
            ma = md.findModbusAttr(maName);
            if (ma != null) {
                // The stored array always has registNum slots, however many values the reply
                // holds.
                int len = ma.registNum;
                
                JSONArray jsonVal = JcmdModDevConvert.getDataValue(jsonPL); 
                if (ma.type == ModbusAttr.TYPE_BOOL) {
                    boolean[] val = new boolean[len];
                    // The copy count is capped at the reply length and the rest is padded. For
                    // registNum 4 and reply [true,false], the value is {true,false,false,false};
                    // for reply [1,2,3,4,5] with an int type, it is {1,2,3,4}.
                    if (len > jsonVal.length()) len = jsonVal.length();
                    
                    for (int i = 0; i < val.length; i++) {
                        if (i < len) {
                            val[i] = jsonVal.getBoolean(i);
                        } else {
                            val[i] = false;
                        }
                        System.out.println("MA Val:" + val[i]);
                    }
                    ma.value = val;
                } else if (ma.type == ModbusAttr.TYPE_SHORT ||
                        ma.type == ModbusAttr.TYPE_CHAR ||
                        ma.type == ModbusAttr.TYPE_LONG ) {
                    // SHORT, CHAR and LONG attributes all hold int[]; only ULONG below uses
                    // long[].
                    int[] val = new int[len];
                    if (len > jsonVal.length()) len = jsonVal.length();
                    
                    for (int i = 0; i < val.length; i++) {
                        if (i < len) {
                            val[i] = jsonVal.getInt(i);
                        } else {
                            val[i] = 0;
                        }
                    }
                    ma.value = val;
                } else if (ma.type == ModbusAttr.TYPE_FLOAT) {
                    double[] val = new double[len];
                    if (len > jsonVal.length()) len = jsonVal.length();
                    
                    for (int i = 0; i < val.length; i++) {
                        if (i < len) {
                            val[i] = jsonVal.getDouble(i);
                        } else {
                            val[i] = 0;
                        }
                    }
                    ma.value = val;
                } else if (ma.type == ModbusAttr.TYPE_ULONG) {
                    long[] val = new long[len];
                    if (len > jsonVal.length()) len = jsonVal.length();
                    
                    for (int i = 0; i < val.length; i++) {
                        if (i < len) {
                            val[i] = jsonVal.getLong(i);
                        } else {
                            val[i] = 0;
                        }
                    }
                    ma.value = val;
                }
            }
        }
        
        return info;
    }
    
    /**
     * Modbus读取指令
     * 
     * @param md 	Modbus设备
     * @param ma 	Modbus属性
     * @param ver		版本
     * @return 		指令数据
     */
    public static JcmdInfo packRead(ModbusDev md, ModbusAttr ma, String ver) {
        JSONObject jsonCmd = new JSONObject();
        try {
            // 20009 marks a read command; all packWrite overloads use 20011.
            int cid = 20009;
            JSONObject jsonPL = readModbusCmd(md, ma, ver);
            // Returns null when the payload cannot be built; a JSONException is printed and also
            // ends in null.
            if (jsonPL == null) return null;
            
            jsonCmd.put("CID", cid);
            jsonCmd.put("JCMD", 1);         
            jsonCmd.put("PL", jsonPL);

            JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The int, long and boolean overloads differ only in element type. Each sends at most
     * registNum values and does not pad shorter arrays.
     */
    public static JcmdInfo packWrite(ModbusDev md, ModbusAttr ma, int[] value, String ver) {
        JSONObject jsonCmd = new JSONObject();
        try {
            int cid = 20011;
            JSONObject jsonPL = writeModbusCmd(md, ma, value, ver);
            if (jsonPL == null) return null;
            
            jsonCmd.put("CID", cid);
            jsonCmd.put("JCMD", 1);         
            jsonCmd.put("PL", jsonPL);
            
            JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static JcmdInfo packWrite(ModbusDev md, ModbusAttr ma, long[] value, String ver) {
        JSONObject jsonCmd = new JSONObject();
        try {
            int cid = 20011;
            JSONObject jsonPL = writeModbusCmd(md, ma, value, ver);
            if (jsonPL == null) return null;
            
            jsonCmd.put("CID", cid);
            jsonCmd.put("JCMD", 1);         
            jsonCmd.put("PL", jsonPL);
            
            JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static JcmdInfo packWrite(ModbusDev md, ModbusAttr ma, boolean[] value, String ver) {
        JSONObject jsonCmd = new JSONObject();
        try {
            int cid = 20011;
            JSONObject jsonPL = writeModbusCmd(md, ma, value, ver);
            if (jsonPL == null) return null;
            
            jsonCmd.put("CID", cid);
            jsonCmd.put("JCMD", 1);         
            jsonCmd.put("PL", jsonPL);
            
            JcmdInfo info = new JcmdInfo(cid, 0, jsonCmd.toString());
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Double values are not put through JSONArray. The payload holds the string "xxxx", which is
     * swapped in the serialized text for a literal array.
     */
    public static JcmdInfo packWrite(ModbusDev md, ModbusAttr ma, double[] value, String ver) {
        JSONObject jsonCmd = new JSONObject();
        try {
            int cid = 20011;
            JSONObject jsonPL = writeModbusCmd(md, ma, value, ver);
            if (jsonPL == null) return null;
            
            jsonCmd.put("CID", cid);
            jsonCmd.put("JCMD", 1);         
            jsonCmd.put("PL", jsonPL);
            
            // Substitute the placeholder with the raw numeric array
            String str = jsonCmd.toString();
            int len = value.length;
            // For registNum 2 and value {1.5, 2.0, 3.25}, only 1.5 and 2.0 are written.
            if (len > ma.registNum) len = ma.registNum;
            String val = "[";
            for (int i = 0; i < len; i++) {
                if (i == 0) {
                    // Java's own double formatting is used, so 2.0 is written as 2.0; an empty
                    // array gives [].
                    val += "" + value[i];
                } else {
                    val += "," + value[i];
                }
            }
            val += "]";
            // The quotes are part of the target, so the string value is replaced by a bare JSON
            // array, for example "xxxx" becomes [1.5,2.0]. Every quoted xxxx in the text is
            // replaced.
            str = str.replace("\"xxxx\"", val);
            
            JcmdInfo info = new JcmdInfo(cid, 0, str);
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * md and ma must be non-null, since their names are read before anything else.
     */
    private static JSONObject writeModbusCmd(ModbusDev md, ModbusAttr ma, int[] value, String ver) throws JSONException {
        JSONObject jsonPL = new JSONObject();
        JcmdModDevConvert.setDevice(ver, jsonPL, md.name);

        JcmdModDevConvert.setDataConfig(ver, jsonPL, ma.name);

        JSONArray jsonVal = new JSONArray();
        int len = value.length;
        // Extra values are dropped: with registNum 3 and value {5,6,7,8}, the array is [5,6,7].
        if (len > ma.registNum) len = ma.registNum;
        for (int i = 0; i < len; i++) {
            jsonVal.put(value[i]);
        }
        JcmdModDevConvert.setDataValue(ver, jsonPL, jsonVal);
        return jsonPL;
    }
    
    private static JSONObject writeModbusCmd(ModbusDev md, ModbusAttr ma, long[] value, String ver) throws JSONException {
        JSONObject jsonPL = new JSONObject();
        JcmdModDevConvert.setDevice(ver, jsonPL, md.name);

        JcmdModDevConvert.setDataConfig(ver, jsonPL, ma.name);

        JSONArray jsonVal = new JSONArray();
        int len = value.length;
        if (len > ma.registNum) len = ma.registNum;
        for (int i = 0; i < len; i++) {
            jsonVal.put(value[i]);
        }
        JcmdModDevConvert.setDataValue(ver, jsonPL, jsonVal);
        return jsonPL;
    }
    
    private static JSONObject writeModbusCmd(ModbusDev md, ModbusAttr ma, boolean[] value, String ver) throws JSONException {
        JSONObject jsonPL = new JSONObject();
        JcmdModDevConvert.setDevice(ver, jsonPL, md.name);

        JcmdModDevConvert.setDataConfig(ver, jsonPL, ma.name);

        JSONArray jsonVal = new JSONArray();
        int len = value.length;
        if (len > ma.registNum) len = ma.registNum;
        for (int i = 0; i < len; i++) {
            jsonVal.put(value[i]);
        }
        JcmdModDevConvert.setDataValue(ver, jsonPL, jsonVal);
        return jsonPL;
    }
    
    private static JSONObject writeModbusCmd(ModbusDev md, ModbusAttr ma, double[] value, String ver) throws JSONException {
        JSONObject jsonPL = new JSONObject();
        JcmdModDevConvert.setDevice(ver, jsonPL, md.name);

        JcmdModDevConvert.setDataConfig(ver, jsonPL, ma.name);

        // The literal marker that packWrite(double[]) looks for after serializing; the two must
        // stay the same.
        JcmdModDevConvert.setDataValue(ver, jsonPL, "xxxx");
        return jsonPL;
    }
    
    /**
     * A read payload names only the device and attribute and carries no value.
     */
    private static JSONObject readModbusCmd(ModbusDev md, ModbusAttr ma, String ver) throws JSONException {
        JSONObject jsonPL = new JSONObject();
        JcmdModDevConvert.setDevice(ver, jsonPL, md.name);

        JcmdModDevConvert.setDataConfig(ver, jsonPL, ma.name);
        
        return jsonPL;
    }
}
