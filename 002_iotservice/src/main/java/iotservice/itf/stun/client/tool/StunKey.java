/*
 * Holds a numbered key string, whether it has been checked, and an optional KCP session between
 * the peer addresses. setCheck drives the session when both addresses are given: a passed check
 * with KCP enabled starts it, and anything else closes it. The KCP module's outgoing packets and
 * received data go to the StunKeyKcpListen given at construction.
 */
package iotservice.itf.stun.client.tool;

import iotservice.itf.kcp.KcpModule;

import java.net.InetSocketAddress;

public class StunKey{
	private int keyId;
	private String key;
	private boolean checked;
	
	private boolean kcpEnable;
	private int kcpConv;
	private KcpModule kcpModule;
	private StunKeyKcpListen kcpListen;
	
	protected StunKey(int keyId, String key){
		this.keyId = keyId;
		this.key = key;
		this.kcpEnable = false;
	}
	protected StunKey(int keyId, String key, boolean kcpEnable, StunKeyKcpListen kcpListen){
		this.keyId = keyId;
		this.key = key;
		this.kcpEnable = kcpEnable;
		this.kcpListen = kcpListen;
	}
	
	protected void setKeyId(int keyId){
		this.keyId = keyId;
	}
	protected void setKcpEnable(boolean kcpEnable){
		this.kcpEnable = kcpEnable;
		if( !kcpEnable && kcpModule != null){
			kcpModule.close();
		}
	}
	
	protected int getId(){
		return keyId;
	}
	protected String getKey(){
		return key;
	}
	
	protected boolean isChecked(){
		return checked;
	}
	protected void setCheck(boolean check, InetSocketAddress removeAddr, InetSocketAddress localAddr){
		checked = check;
		
		if(removeAddr != null && localAddr != null){
			if(check && kcpEnable){
				// The conversation id is built from the low byte of keyId. For example, keyId 5
				// gives 0x7f00 | 0x050000 | 0x7e = 0x057f7e, so key ids that differ modulo 256 get
				// different ids.
				kcpConv = 0x7f00 | ((keyId & 0xff)<<16) | 0x7e;
				startKcp(kcpConv, removeAddr, localAddr);
			}
			else{
				doKcpClose();
			}
		}
	}
	protected boolean isKcpEnable(){
		return kcpEnable;
	}
	/**
	 * True only when KCP is on and conv equals the id set by setCheck.
	 */
	protected boolean checkKcpConv(int conv){
		if(kcpEnable){
			if(conv == kcpConv){
				return true;
			}
		}
		return false;
	}
	
	KcpModule.KcpModuleItf moduleItf = new KcpModule.KcpModuleItf() {
		public void lowOutput(byte[] bSend) {
			if(kcpListen != null){
				kcpListen.lowOutput(bSend);
			}
		}
		public void handleClose() {
			doKcpClose();
		}
		public void didRecv(byte[] bRecv) {
			if(kcpListen != null){
				kcpListen.didKcpRecv(bRecv);
			}
		}
	};
	
	protected void startKcp(int conv, InetSocketAddress remoteAddr, InetSocketAddress localAddr){
		if(remoteAddr != null && localAddr != null){
			kcpModule = new KcpModule();
			// Low-latency settings, with a 10 ms minimum retransmit timeout, a 10 s session
			// timeout and message mode rather than stream mode.
			kcpModule.noDelay(1, 20, 2, 1);
			kcpModule.setMinRto(10);
			kcpModule.setTimeout(10*1000);
			kcpModule.setStream(false);
			// A conv of 0 skips setConv, so the module keeps whatever id it already has.
			if(conv != 0)
				kcpModule.setConv(conv);
			kcpModule.start(moduleItf, remoteAddr, localAddr);
		}
	}
	
	protected void doKcpSend(byte[] bSend){
		kcpModule.send(bSend);
	}
	protected void doKcpRecv(byte[] bRecv){
		if(kcpModule != null)
			kcpModule.onReceive(bRecv);
	}
	protected void doKcpClose(){
		if(kcpEnable && kcpModule != null)
			kcpModule.close();
	}
	
	public interface StunKeyKcpListen {
		void lowOutput(byte[] bSend);
		void didKcpRecv(byte[] bRecv);
	}
}
