/*
 * Holds one named value whose type code says which field is meant: valueInt for TYPE_NUMBER,
 * valueStr for TYPE_STRSTR and TYPE_STRHEX, valueBool for TYPE_BOOLEAN. The constructor sets only
 * the field for the value it is given. The constructors do not check that the type code matches
 * that field.
 */
package iotservice.device.serial;

public class KeyValue {

    public static final int TYPE_NUMBER = 0;

    public static final int TYPE_STRSTR = 1;

    public static final int TYPE_STRHEX = 2;

    public static final int TYPE_BOOLEAN = 3;

    public String key;
    public String keyName = null;
    public int type;
    public int valueInt;
    public String valueStr;
    public boolean valueBool;
    /**
     * Stays -1 unless the type is TYPE_STRHEX, when either constructor sets it to 0.
     */
    public int hexShow = -1;

    public KeyValue(String key, int type, int value) {
        this.key = key;
        this.type = type;
        this.valueInt = value;
    }

    public KeyValue(String key, int type, String value) {
        this.key = key;
        this.type = type;
        this.valueStr = value;
        if (type == TYPE_STRHEX) {
            hexShow = 0;
        }
    }

    public KeyValue(String key, int type, boolean value) {
        this.key = key;
        this.type = type;
        this.valueBool = value;
    }
    
    /**
     * Used when there is no value yet: all three value fields get defaults, so valueStr is "" and
     * not null.
     */
    public KeyValue(String key, int type) {
        this.key = key;
        this.type = type;
        if (type == TYPE_STRHEX) {
            hexShow = 0;
        }
        this.valueInt = 0;
        this.valueStr = "";
        this.valueBool = false;
    }
}
