/*
 * Converts between JSON text and KVList maps for the client side of a STUN-style service. Incoming
 * messages go through cmdParse, which picks a private parser by the numeric cid. Each parser reads
 * fields with org.json, checks that addresses have a non-blank ip and a positive port, and returns
 * a KVList, or logs and returns null. The public cmd* builders produce outgoing JSON by replacing
 * $name$ placeholders in a fixed template, so values go in verbatim and must not need JSON
 * escaping. The only shared state is the logger, plus the maxLinkNum that one cmdLogin overload
 * reads from the ClientProf singleton.
 */
package iotservice.itf.stun.client;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.KVList;

public class ClientMsg {
	private static Logger logger = Logger.getLogger(ClientMsg.class);

	private static KVList cmdParseLogin(JSONObject json) throws JSONException
	{
		int hasNatType = json.getInt("natType");
		JSONObject jsnServB = json.getJSONObject("servB");
		if (jsnServB!=null)
		{
			String ip = jsnServB.getString("ip");
			int port = jsnServB.getInt("port");
			
			if (EUtil.isBlank(ip)==false && port>0)
			{
				KVList kvl = new KVList();
				kvl.put("ip", ip);
				kvl.put("port", port);
				kvl.put("natType", hasNatType);
				return kvl;
			}
			else {
				logger.error("cmdParseLogin::Wrong ServB info:" + ip + "/" + port);
			}
		}
		else {
			logger.error("cmdParseLogin::no ServB info");
		}
		return null;
	}
	/**
	 * Needs both local and public objects, each with a non-blank ip and a positive port. All four
	 * values are flattened into localIp, localPort, publicIp and publicPort.
	 */
	private static KVList cmdParseEcho(JSONObject json) throws JSONException
	{
		JSONObject jsnLocal = json.getJSONObject("local");
		JSONObject jsnPublic = json.getJSONObject("public");
		if (jsnLocal!=null && jsnPublic!=null)
		{
			String localIp = jsnLocal.getString("ip");
			int localPort = jsnLocal.getInt("port");
			String publicIp = jsnPublic.getString("ip");
			int publicPort = jsnPublic.getInt("port");
			
			if (EUtil.isBlank(localIp)==false && localPort>0 && 
				EUtil.isBlank(publicIp)==false && publicPort>0)
			{
				KVList kvl = new KVList();
				kvl.put("localIp", localIp);
				kvl.put("localPort", localPort);
				kvl.put("publicIp", publicIp);
				kvl.put("publicPort", publicPort);
				return kvl;
			}
			else {
				logger.error("cmdParseEcho::Wrong info:"
						+ "local=" + localIp + "/" + localPort
						+ ","
						+ "public=" + publicIp + "/" + publicPort );
			}
		}
		else {
			logger.error("cmdParseEcho::Wrong info");
		}
		return null;
	}
	/**
	 * Same shape and checks as cmdParseEcho. Only the log tag differs, so failures show which
	 * command was being parsed.
	 */
	private static KVList cmdParseTrans(JSONObject json) throws JSONException
	{
		JSONObject jsnLocal = json.getJSONObject("local");
		JSONObject jsnPublic = json.getJSONObject("public");
		if (jsnLocal!=null && jsnPublic!=null)
		{
			String localIp = jsnLocal.getString("ip");
			int localPort = jsnLocal.getInt("port");
			String publicIp = jsnPublic.getString("ip");
			int publicPort = jsnPublic.getInt("port");
			
			if (EUtil.isBlank(localIp)==false && localPort>0 && 
				EUtil.isBlank(publicIp)==false && publicPort>0)
			{
				KVList kvl = new KVList();
				kvl.put("localIp", localIp);
				kvl.put("localPort", localPort);
				kvl.put("publicIp", publicIp);
				kvl.put("publicPort", publicPort);
				return kvl;
			}
			else {
				logger.error("cmdParseTrans::Wrong info:"
						+ "local=" + localIp + "/" + localPort
						+ ","
						+ "public=" + publicIp + "/" + publicPort );
			}
		}
		else {
			logger.error("cmdParseTrans::Wrong info");
		}
		return null;
	}
	/**
	 * Same fields and validation as cmdParseEcho, logged under its own tag.
	 */
	private static KVList cmdParseEchoPort(JSONObject json) throws JSONException
	{
		JSONObject jsnLocal = json.getJSONObject("local");
		JSONObject jsnPublic = json.getJSONObject("public");
		if (jsnLocal!=null && jsnPublic!=null)
		{
			String localIp = jsnLocal.getString("ip");
			int localPort = jsnLocal.getInt("port");
			String publicIp = jsnPublic.getString("ip");
			int publicPort = jsnPublic.getInt("port");
			
			if (EUtil.isBlank(localIp)==false && localPort>0 && 
				EUtil.isBlank(publicIp)==false && publicPort>0)
			{
				KVList kvl = new KVList();
				kvl.put("localIp", localIp);
				kvl.put("localPort", localPort);
				kvl.put("publicIp", publicIp);
				kvl.put("publicPort", publicPort);
				return kvl;
			}
			else {
				logger.error("cmdParseEchoPort::Wrong info:"
						+ "local=" + localIp + "/" + localPort
						+ ","
						+ "public=" + publicIp + "/" + publicPort );
			}
		}
		else {
			logger.error("cmdParseEchoPort::Wrong info");
		}
		return null;
	}
	/**
	 * Ignores the message body and always returns state "true", so this cid never fails
	 * validation.
	 */
	private static KVList cmdParseNatReport(JSONObject json)
	{
		KVList kvl = new KVList();
		kvl.put("state", "true");
		return kvl;
	}
	/**
	 * Validates in three stages, tagged 1, 2 and 3 in the log: non-blank toolId, devId and secret;
	 * a peer with ipType and natType above zero; and valid peer local and public addresses. Peer
	 * values are stored under keys prefixed with "peer".
	 */
	private static KVList cmdParseConnect(JSONObject json) throws JSONException
	{
		String toolId = json.getString("toolId");
		String devId = json.getString("devId");
		String secret = json.getString("secret");
		// Defaulting to an empty string means the result always carries a turnId key, even when
		// the message has none.
		String turnId = "";
		if (json.has("turnId")) {
			turnId = json.getString("turnId");
		}
		
		JSONObject jsnPeer = json.getJSONObject("peer");
		if (jsnPeer!=null && 
			EUtil.isBlank(toolId)==false && 
			EUtil.isBlank(devId)==false && 
			EUtil.isBlank(secret)==false)
		{	
			int ipType = jsnPeer.getInt("ipType");
			int natType = jsnPeer.getInt("natType");
			JSONObject jsnLocal = jsnPeer.getJSONObject("local");
			JSONObject jsnPublic = jsnPeer.getJSONObject("public");
			
			if (jsnLocal!=null && jsnPublic!=null && ipType>0 && natType>0)
			{
				String localIp = jsnLocal.getString("ip");
				int localPort = jsnLocal.getInt("port");
				String publicIp = jsnPublic.getString("ip");
				int publicPort = jsnPublic.getInt("port");
				
				if (EUtil.isBlank(localIp)==false && localPort>0 && 
					EUtil.isBlank(publicIp)==false && publicPort>0)
				{
					KVList kvl = new KVList();
					kvl.put("toolId", toolId);
					kvl.put("devId", devId);
					kvl.put("turnId", turnId);
					kvl.put("secret", secret);
					kvl.put("peerIpType", ipType);
					kvl.put("peerNatType", natType);
					kvl.put("peerLocalIp", localIp);
					kvl.put("peerLocalPort", localPort);
					kvl.put("peerPublicIp", publicIp);
					kvl.put("peerPublicPort", publicPort);
					
					// The optional "this" block adds the sender's own addresses under "this" keys.
					// If it is present, each of its objects needs both ip and port, or the getter
					// throws and cmdParse returns null for the whole message.
					if (json.has("this")) {
						JSONObject jsnThis = json.getJSONObject("this");
						jsnLocal = jsnThis.getJSONObject("local");
						jsnPublic = jsnThis.getJSONObject("public");
						if (jsnLocal!=null || jsnPublic!=null) {
							kvl.put("thisLocalIp", jsnLocal.getString("ip"));
							kvl.put("thisLocalPort", jsnLocal.getInt("port"));
							kvl.put("thisPublicIp", jsnPublic.getString("ip"));
							kvl.put("thisPublicPort", jsnPublic.getInt("port"));
						}
					}
					return kvl;
				}
				else {
					logger.error("cmdParseConnect::Wrong info:3");
				}
			}
			else {
				logger.error("cmdParseConnect::Wrong info:2");
			}
		}
		else {
			logger.error("cmdParseConnect::Wrong info:1");
		}
		return null;
	}

	/**
	 * Validates only the ids and secret; unlike cmdParseConnect it reads no peer addresses. turnId
	 * again defaults to an empty string.
	 */
	private static KVList cmdParseConnectTrans(JSONObject json) throws JSONException
	{
		String toolId = json.getString("toolId");
		String devId = json.getString("devId");
		String turnId = "";
		if (json.has("turnId")) {
			turnId = json.getString("turnId");
		}
		
		String secret = json.getString("secret");
		
		if (EUtil.isBlank(toolId)==false && 
			EUtil.isBlank(devId)==false && 
			EUtil.isBlank(secret)==false)
		{	
			KVList kvl = new KVList();
			kvl.put("toolId", toolId);
			kvl.put("devId", devId);
			kvl.put("turnId", turnId);
			kvl.put("secret", secret);
			return kvl;
		}
		else {
			logger.error("cmdParseConnect::Wrong info:1");
		}
		return null;
	}
	/**
	 * The message field "id" is returned under the key peerId. Both id and secret must be
	 * non-blank.
	 */
	private static KVList cmdParseHelloReq(JSONObject json) throws JSONException 
	{
		String peerId = json.getString("id");
		String secret = json.getString("secret");
		
		if (EUtil.isBlank(peerId)==false && 
			EUtil.isBlank(secret)==false)
		{
			KVList kvl = new KVList();
			kvl.put("peerId", peerId);
			kvl.put("secret", secret);
			return kvl;
		}
		else {
			logger.error("cmdParseHelloReq::Wrong info:1");
		}
		return null;
	}
	/**
	 * Reads exactly the same fields as cmdParseHelloReq, so the two cids differ only in which one
	 * the caller received.
	 */
	private static KVList cmdParseHelloRsp(JSONObject json) throws JSONException 
	{
		String peerId = json.getString("id");
		String secret = json.getString("secret");
		
		if (EUtil.isBlank(peerId)==false && 
			EUtil.isBlank(secret)==false)
		{
			KVList kvl = new KVList();
			kvl.put("peerId", peerId);
			kvl.put("secret", secret);
			return kvl;
		}
		else {
			logger.error("cmdParseHelloReq::Wrong info:1");
		}
		return null;
	}
	
	/**
	 * An unknown cid falls out of the switch and returns null. A JSONException from a missing or
	 * mistyped field is printed and also gives null. Callers therefore cannot tell an unknown,
	 * malformed or invalid message apart. For example, cid 1004 with public.port 0 returns null.
	 */
	public static KVList cmdParse(JSONObject json, int cid)
	{
		try
		{
			switch(cid)
			{
			case 1002:
				return cmdParseLogin(json);
			case 1004:
				return cmdParseEcho(json);
			case 1007:
				return cmdParseTrans(json);
			case 1010:
				return cmdParseEchoPort(json);
			case 1012:
				return cmdParseNatReport(json);
			case 2002:
				return cmdParseConnect(json);
			case 2005:
				return cmdParseHelloReq(json);
			case 2006:
				return cmdParseHelloRsp(json);
			case 2012:
				return cmdParseConnectTrans(json);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Always sends cid 1001 with canScan fixed at 0.
	 */
	public static String cmdLogin(String id, int type)
	{
		String cmd = "{\"cid\":$cid$,\"id\":\"$id$\",\"type\":$type$,\"canScan\":0}";
		cmd = cmd.replace("$cid$", "1001")
				 .replace("$id$", id)
				 .replace("$type$", ""+type);
		return cmd;
	}
	/**
	 * Unlike the two-argument form, this adds linkNum and maxLinkNum and leaves out canScan.
	 * maxLinkNum is 100 unless the profile was changed.
	 */
	public static String cmdLogin(String id, int type, int linkNum)
	{
		ClientProf prof = ClientProf.sharedInstance();
		String cmd = "{\"cid\":$cid$,\"id\":\"$id$\",\"type\":$type$,\"linkNum\":$linkNum$,\"maxLinkNum\":$maxLinkNum$}";
		cmd = cmd.replace("$cid$", "1001")
				 .replace("$id$", id)
				 .replace("$type$", ""+type)
				 .replace("$linkNum$", ""+linkNum)
				 .replace("$maxLinkNum$", ""+prof.maxLinkNum);
		return cmd;
	}

	public static String cmdEcho(String id, String localIp, int localPort)
	{
		String cmd = "{\"cid\":$cid$,\"id\":\"$id$\",\"local\":{\"ip\":\"$ip$\",\"port\":$port$}}";
		cmd = cmd.replace("$cid$", "1003")
				 .replace("$id$", id)
				 .replace("$ip$", localIp)
				 .replace("$port$", ""+localPort);
		return cmd;
	}

	/**
	 * Same body as cmdEcho; only the cid differs (1005).
	 */
	public static String cmdTrans(String id, String localIp, int localPort)
	{
		String cmd = "{\"cid\":$cid$,\"id\":\"$id$\",\"local\":{\"ip\":\"$ip$\",\"port\":$port$}}";
		cmd = cmd.replace("$cid$", "1005")
				 .replace("$id$", id)
				 .replace("$ip$", localIp)
				 .replace("$port$", ""+localPort);
		return cmd;
	}
	
	/**
	 * Same body as cmdEcho, with cid 1009.
	 */
	public static String cmdEchoPort(String id, String localIp, int localPort)
	{
		String cmd = "{\"cid\":$cid$,\"id\":\"$id$\",\"local\":{\"ip\":\"$ip$\",\"port\":$port$}}";
		cmd = cmd.replace("$cid$", "1009")
				 .replace("$id$", id)
				 .replace("$ip$", localIp)
				 .replace("$port$", ""+localPort);
		return cmd;
	}
	
	/**
	 * ipType and natType are written as JSON numbers, not strings.
	 */
	public static String cmdNatReport(String id, int ipType, int natType)
	{
		String cmd = "{\"cid\":$cid$,\"id\":\"$id$\",\"ipType\":$ipType$,\"natType\":$natType$}";
		cmd = cmd.replace("$cid$", "1011")
				 .replace("$id$", id)
				 .replace("$ipType$", ""+ipType)
				 .replace("$natType$", ""+natType);
		return cmd;
	}

	/**
	 * Carries the caller's local address only. The receiving side of cid 2002 expects peer data
	 * that this builder does not produce.
	 */
	public static String cmdConnect(String toolId, String devId, String secret, String localIp, int localPort)
	{
		String cmd = "{\"cid\":$cid$,\"toolId\":\"$toolId$\",\"devId\":\"$devId$\",\"secret\":\"$secret$\",\"local\":{\"ip\":\"$ip$\",\"port\":$port$}}";
		cmd = cmd.replace("$cid$", "2001")
				 .replace("$toolId$", toolId)
				 .replace("$devId$", devId)
				 .replace("$secret$", secret)
				 .replace("$ip$", localIp)
				 .replace("$port$", ""+localPort);
		return cmd;
	}
	
	/**
	 * Both branches send cid 2011. When EUtil.isBlank says turnId is blank, the turnId key is left
	 * out entirely rather than sent empty.
	 */
	public static String cmdConnectTransDevRsp(String toolId, String devId, String turnId, String secret, String localIp, int localPort)
	{
		if (EUtil.isBlank(turnId)) {
			String cmd = "{\"cid\":$cid$,\"toolId\":\"$toolId$\",\"devId\":\"$devId$\",\"secret\":\"$secret$\",\"local\":{\"ip\":\"$ip$\",\"port\":$port$}}";
			cmd = cmd.replace("$cid$", "2011")
					 .replace("$toolId$", toolId)
					 .replace("$devId$", devId)
					 .replace("$secret$", secret)
					 .replace("$ip$", localIp)
					 .replace("$port$", ""+localPort);
			return cmd;
		}
		else {
			String cmd = "{\"cid\":$cid$,\"toolId\":\"$toolId$\",\"devId\":\"$devId$\",\"turnId\":\"$turnId$\",\"secret\":\"$secret$\",\"local\":{\"ip\":\"$ip$\",\"port\":$port$}}";
			cmd = cmd.replace("$cid$", "2011")
					 .replace("$toolId$", toolId)
					 .replace("$devId$", devId)
					 .replace("$turnId$", turnId)
					 .replace("$secret$", secret)
					 .replace("$ip$", localIp)
					 .replace("$port$", ""+localPort);
			return cmd;
		}
	}
	
	/**
	 * Unlike cmdConnectTransDevRsp, turnId is always included, and type is quoted as a string.
	 */
	public static String cmdConnectTransTurnRsp(String toolId, String devId, String turnId, String secret, String localIp, int localPort, String type)
	{
		String cmd = "{\"cid\":$cid$,\"toolId\":\"$toolId$\",\"devId\":\"$devId$\",\"turnId\":\"$turnId$\",\"secret\":\"$secret$\",\"type\":\"$type$\",\"local\":{\"ip\":\"$ip$\",\"port\":$port$}}";
		cmd = cmd.replace("$cid$", "2013")
				 .replace("$toolId$", toolId)
				 .replace("$devId$", devId)
				 .replace("$turnId$", turnId)
				 .replace("$type$", type)
				 .replace("$secret$", secret)
				 .replace("$ip$", localIp)
				 .replace("$port$", ""+localPort);
		return cmd;
	}
	
	/**
	 * Uses cid 2005, the same cid that cmdParse routes to cmdParseHelloReq, which reads back the
	 * id and secret written here.
	 */
	public static String cmdHello(String id, String secret)
	{
		String cmd = "{\"cid\":$cid$,\"id\":\"$id$\",\"secret\":\"$secret$\"}";
		cmd = cmd.replace("$cid$", "2005")
				 .replace("$id$", id)
				 .replace("$secret$", secret);
		return cmd;
	}
	
	/**
	 * Uses cid 2006, the cid that cmdParseHelloRsp handles.
	 */
	public static String cmdHelloRsp(String id, String secret)
	{
		String cmd = "{\"cid\":$cid$,\"id\":\"$id$\",\"secret\":\"$secret$\"}";
		cmd = cmd.replace("$cid$", "2006")
				 .replace("$id$", id)
				 .replace("$secret$", secret);
		return cmd;
	}
}
