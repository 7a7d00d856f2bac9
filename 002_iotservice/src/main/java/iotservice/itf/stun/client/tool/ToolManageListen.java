/*
 * The same kinds of callbacks keyed by device id alone, with commands carrying a numeric cid.
 */
package iotservice.itf.stun.client.tool;

public interface ToolManageListen{
	void didStateUpdate(String devId);
	
	void didRecvCmd(int cid, String content);
	
	void didRecv(byte[] bRecv);
	
	void didKeyRecv(byte[] nonce, int keyId, String devId);
}
