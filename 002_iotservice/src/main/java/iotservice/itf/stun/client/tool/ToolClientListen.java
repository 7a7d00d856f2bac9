/*
 * Callbacks tagged with tool and device ids for state changes, text commands, raw data and key
 * nonces.
 */
package iotservice.itf.stun.client.tool;

public interface ToolClientListen{
	
	void didStateUpdate(String toolId, String devId);
	
	void didRecvCmd(String toolId, String content);
	
	void didRecv(byte[] bRecv, String devId);
	
	void didKeyRecv(byte[] nonce, int keyId, String devId, final String toolId);
}
