/*
 * Classifies the client's network reachability with a sequence of UDP probes sent through an
 * ItfNat endpoint, and records the outcome as ipType and natType on an SClient. doNatCheck opens a
 * fresh endpoint and starts its thread, then runs step 1 and step 2 against the mainServ address.
 * Depending on those answers it runs steps 3 and 4 against the assiServ address, then stops the
 * endpoint. Steps 1 and 3 time their replies to adapt the wait used by later requests. The getters
 * reflect a finished check.
 */
package iotservice.itf.stun.client;

import iotservice.itf.stun.comm.SClient;

import org.apache.log4j.Logger;

import util.EUtil;
import util.KVList;

public class StunCheck {

	private static Logger logger = Logger.getLogger(StunCheck.class);
	
	private SClient thisClient = null;	
	private ItfNat itfNat = null;
	
	
	
	public StunCheck(int clientType, String clientId)
	{
		thisClient = new SClient(clientType, clientId);
	}
	
	/**
	 * Returns false only when the endpoint cannot be opened; a probe failure still returns true,
	 * with the result carried in ipType. If step 2 succeeds, an ipType of 3 from step 1 means full
	 * cone, otherwise public. If step 2 fails, NAT leads to steps 3 and 4, no NAT to firewall.
	 */
	public boolean doNatCheck()
	{
		if(!openItfNat()) return false;
		
		if(_doNatCheckStep1())
		{
			if(_doNatCheckStep2())
			{
				// ipType 3: behind NAT
				if(thisClient.ipType == 3)
				{
					thisClient.natType = 1;
					logger.info("StunClient::NAT_TYPE_FULLCONE!");
				}
				else
				{
					thisClient.ipType = 4;
					logger.info("StunClient::IP_TYPE_PUBLIC!");
				}
				
			}
			else
			{
				if(thisClient.ipType == 3)
				{
					if(_doNatCheckStep3())
					{
						_doNatCheckStep4();
					}
				}
				else
				{
					thisClient.ipType = 2;
					logger.info("StunClient::IP_TYPE_FIREWALL!");
				}
			}									
		}
		closeItfNat();
		
		return true;
	}
	
	public int getIpType()
	{
		return this.thisClient.ipType;
	}
	
	public int getNatType()
	{
		return this.thisClient.natType;
	}
	
	public String getPublicIp()
	{
		return this.thisClient.getNatPublicIp();
	}
	
	
	private boolean openItfNat()
	{
		// Stops any earlier endpoint before replacing it, so a repeated check does not leave the
		// previous one running.
		if(this.itfNat != null)  this.itfNat.doStop();
		this.itfNat = new ItfNat();
		
		boolean state = false;
		state = this.itfNat.init(null);
		if(state == true)
		{
			new Thread(this.itfNat).start();		
		}

		return state;
	}
	
	private void closeItfNat()
	{
		logger.info("closeItfNat");
		this.itfNat.doStop();
		EUtil.sleep(1200);
	}
	
	/**
	 * A reply to the echo-port request marks IP-restricted cone (2); silence marks port-restricted
	 * cone (3). Always returns true.
	 */
	private boolean _doNatCheckStep4()
	{
		ClientProf prof = ClientProf.sharedInstance();
		
		String cmd = ClientMsg.cmdEchoPort(prof.id, prof.localIp, this.itfNat.getLocalPort());
		KVList kvlRsp = itfNat.doSendWait(1010, cmd, prof.assiServIp, prof.assiServPort, calRplTime());
		if(kvlRsp != null)
		{
			thisClient.natType = 2;
			logger.info("StunClient::NAT_TYPE_IPRESTRICTCONE!");
		}
		else
		{
			thisClient.natType = 3;
			logger.info("StunClient::NAT_TYPE_PORTRESTRICTCONE!");
		}
		
		return true;
	}
	
	private boolean _doNatCheckStep3()
	{
		ClientProf prof = ClientProf.sharedInstance();
		String cmd = ClientMsg.cmdEcho(prof.id, prof.localIp, this.itfNat.getLocalPort());
		
		long sendTime = EUtil.getNowMillis();
		KVList kvlRsp = itfNat.doSendWait(1004, cmd, prof.assiServIp, prof.assiServPort, calRplTime());
		if(kvlRsp != null)
		{
			int rplTime = (int)(EUtil.getNowMillis() - sendTime);
			updateRplTime(rplTime);
			
			String publicIp = kvlRsp.getStringValue("publicIp");
			int publicPort = kvlRsp.getIntValue("publicPort");
			
			// A mapped address that differs from the one step 1 saw means the mapping depends on
			// the destination, so the NAT is symmetric. Returning false then skips step 4.
			if(thisClient.getNatPublicPort() != publicPort || !thisClient.getNatPublicIp().equals(publicIp))
			{
				thisClient.natType = 4;
				logger.info("StunClient::NAT_TYPE_SYMMETRICNAT!");
			}
			else
			{
				return true;
			}
		}
		else
		{
			thisClient.ipType = 1;
			logger.info("StunClient::IP_TYPE_UDPBLOCKED!");
		}
		
		return false;
	}
	
	private boolean _doNatCheckStep2()
	{
		ClientProf prof = ClientProf.sharedInstance();
		String cmd = ClientMsg.cmdTrans(prof.id, prof.localIp, this.itfNat.getLocalPort());
		
		// Uses a fixed 3000 ms wait, the cap of calRplTime, instead of the adaptive value.
		KVList kvlRsp = itfNat.doSendWait(1007, cmd, prof.mainServIp, prof.mainServPort, 3000);
		if(kvlRsp != null)
		{
			return true;
		}
		return false;
	}
	
	
	
	private boolean _doNatCheckStep1()
	{
		ClientProf prof = ClientProf.sharedInstance();
		String cmd = ClientMsg.cmdEcho(prof.id, prof.localIp, this.itfNat.getLocalPort());
		
		long sendTime = EUtil.getNowMillis();
		KVList kvlRsp = itfNat.doSendWait(1004, cmd, prof.mainServIp, prof.mainServPort, calRplTime());
		if(kvlRsp != null)
		{
			int rplTime = (int)(EUtil.getNowMillis() - sendTime);
			updateRplTime(rplTime);
			
			thisClient.setNatPublicIp(kvlRsp.getStringValue("publicIp"));
			thisClient.setNatPublicPort(kvlRsp.getIntValue("publicPort"));
			// A public address unequal to the local IP means NAT (3); otherwise ipType keeps the
			// value SClient set.
			if(!thisClient.getNatPublicIp().equals(prof.localIp))
			{
				thisClient.ipType = 3;
				logger.info("StunClient::IP_TYPE_INNAT!");
			}
			return true;
		}
		else
		{
			thisClient.ipType = 1;
			logger.info("StunClient::IP_TYPE_UDPBLOCKED!");
		}
		return false;
	}
	
	private int mainServRplTime = 0;
	
	/**
	 * Ignores non-positive samples, stores the first, then averages each new one with the stored
	 * value: 40 then 100 gives 70.
	 */
	private synchronized void updateRplTime(int rplTime)
	{
		if(rplTime > 0)
		{
			if(mainServRplTime <= 0)
			{
				mainServRplTime = rplTime;
			}
			else
			{
				mainServRplTime = (mainServRplTime + rplTime) / 2;
			}
		}
	}

	private synchronized int calRplTime()
	{
		// Ten times the average, clamped to 1000..3000 ms: 0 or 70 gives 1000, 250 gives 2500.
		int ret = mainServRplTime*10;
		
		if(ret > 3000) return 3000;
		if(ret < 1000) return 1000;
		
		return ret;
	}
}
