/*
 * Callback contract reporting a bridge operation's state, error code and JSON result.
 */
package iotservice.protocol;

import org.json.JSONObject;

public interface BridgeCB {
    final public static int STATE_OK     = 0;
    final public static int STATE_FAILED = 1;

    public void cb(int state, int err_code, JSONObject jsonObj);
}
