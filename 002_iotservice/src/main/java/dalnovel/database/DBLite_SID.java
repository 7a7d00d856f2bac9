/*
 * Keeps one row per session id (SID) in a single table that holds four kinds of session: service,
 * device, device-to-device path and device-to-server path, told apart by SidType. Every statement
 * is built as a string, with single quotes doubled, and run through the shared DBLiteHelper. The
 * public addUpdate methods look the SID up first, then either rewrite only the non-null columns of
 * the existing row or insert a new one. The getters turn the first matching row back into a
 * Session, reading the columns that suit its SidType. createTable has to have created the table
 * before any other call; checkTimeout and deleteSidList age rows by LastTime against the Prof
 * timeouts.
 */
package dalnovel.database;

import common.DBStrHelper;
import common.LowProto;

import dalnovel.Prof;
import dalnovel.proto.ProtoGetDevList;
import dalnovel.proto.ProtoInfo;
import dalnovel.session.Session;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONException;

import util.EUtil;

/**
 * Holds only static members, so callers use it without an instance and every method works on the
 * same table through DBLiteHelper.sharedInstance().
 */
public class DBLite_SID
{
	private static Logger logger = Logger.getLogger(DBLite_SID.class);
	/**
	 * Table name concatenated into every statement and checked by createTable.
	 */
	private static String table = "DBLite_SID";

	/**
	 * SidType codes stored in the SidType column; getBySid and getByVPath choose which columns to
	 * read and which Session constructor to call from this value.
	 */
	public final static int SIDTYPE_IOTSERVICE = 0;
	public final static int SIDTYPE_DEVICE = 1;
	public final static int SIDTYPE_VPATH_D2D = 2;
	public final static int SIDTYPE_VPATH_D2S = 3;

	/**
	 * Does nothing if the table already exists, so it can be called on every start. The three
	 * indexes match the lookups used below: SID for queryBySid, DevMac for the device lookups, and
	 * (ServId,SerialId) for getByServId.
	 */
	public static void createTable()
	{
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		if(dbHelper.isTableExist(table)==false){
			String createTableSql;
			//create table
        	createTableSql = "create table " + table + "("
        			+ "SID varchar(16),"
        			+ "SidType int,"
        			+ "UserId varchar(32),"
        			+ "DevMac varchar(15),"//device mac
        			+ "ServId varchar(32),"
        			+ "SerialId varchar(32),"
        			+ "StrIp varchar(20),"
        			+ "Port int,"
        			+ "LocalIp varchar(20),"
        			+ "LocalPort int,"
        			+ "DesMac varchar(15),"
        			+ "SockName varchar(32),"
        			+ "LastTime long,"
        			+ "Encrypt int,"
        			+ "ItfType int"
        			+ ")";
    		// The table has to exist before the index statements that follow can refer to it.
    		dbHelper.update(createTableSql);	
    		//create index
    		String indexSql;
    		indexSql = "create index sid_idx on "+table+"(SID)";
        	dbHelper.update(indexSql);
    		indexSql = "create index mac_idx on "+table+"(DevMac)";
        	dbHelper.update(indexSql);
    		indexSql = "create index serv_idx on "+table+"(ServId,SerialId)";
        	dbHelper.update(indexSql);
		}
	}
	
	/**
	 * Writes one row with all fifteen columns, stamping LastTime with the current time. Returns
	 * false without writing only when SID is blank or SidType is null; otherwise it returns true
	 * whatever the database did.
	 */
	private static boolean insert(String SID,
								Integer SidType,
								String UserId,
								String DevMac,
								String ServId,
								String SerialId,
								String StrIp,
								Integer Port,
								String LocalIp,
								Integer LocalPort,
								String DesMac,
								String SockName,
								Integer encrypt,
								Integer ItfType)
	{
		if(EUtil.isBlank(SID) || SidType==null)
			return false;
		
		// String values become quoted literals with quotes doubled, and null or empty becomes '';
		// Integer values become bare digits, with null stored as 0.
		String sSID = getSString(SID);
		String sSidType = getSString(SidType);
		String sUserId = getSString(UserId);
		String sDevMac = getSString(DevMac);
		String sServId = getSString(ServId);
		String sSerialId = getSString(SerialId);
		String sStrIp = getSString(StrIp);
		String sPort = getSString(Port);
		String sLocalIp = getSString(LocalIp);
		String sLocalPort = getSString(LocalPort);
		String sDesMac = getSString(DesMac);
		String sLastTime = getSString(EUtil.getNowMillis());
		String sSockName = getSString(SockName);
		String sencrypt = getSString(encrypt);
		String sItfType = getSString(ItfType);
		
		// The column list and the value list must stay in the same order; note that SockName comes
		// after LastTime in both.
		String insertSql = "insert into " + table 
				+ "(SID,SidType,UserId,DevMac,ServId,SerialId,StrIp,Port,LocalIp,LocalPort,DesMac,LastTime,SockName,Encrypt,ItfType)"
				+ " values(" 
				+ sSID + ","
			    + sSidType +","
			    + sUserId +","
				+ sDevMac +","
				+ sServId +","
				+ sSerialId +","
				+ sStrIp +","
				+ sPort +","
				+ sLocalIp +","
				+ sLocalPort +","
				+ sDesMac +","
				+ sLastTime + ","
				+ sSockName +","
				+ sencrypt +","
				+ sItfType
			+ ")";
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		dbHelper.update(insertSql);

		// SidType unboxes here, so this is a numeric comparison. For a device-to-server row, the
		// new row is read back by DesMac and SockName. If it cannot be found, the row count is
		// logged and every row older than now minus prof.cleanTimeout is purged. A blank SockName
		// always takes this branch, because getByVPath returns null for it.
		if(SidType == SIDTYPE_VPATH_D2S)
		{
			Session se = getByVPath(DesMac, SockName);
			if(se==null)
			{
				logger.error("Add vpath session:"+insertSql);
				logger.error("Insert new VPath sid error! mac:"+DesMac+" SockName:"+SockName);
				long sidNum = getCount();
				System.out.println("Insert new VPath sid error! mac:"+DesMac+" SockName:"+SockName+",sidNum:"+sidNum);
				long now = EUtil.getNowMillis();				
				Prof prof = Prof.sharedInstance();	
				deleteSidList(now - prof.cleanTimeout);
			}
		}
		return true;
	}
	
	/**
	 * Returns the number of rows, or 0 when the query yields nothing or throws; the finally block
	 * closes the result set on every path.
	 */
	private static long getCount()
	{
		String sql = "select count(*) from "+table;
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ResultSet ret = dbHelper.query(sql);
		try {
			if(ret!=null && ret.next())
			{
				long count = ret.getLong(1);
				return count;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			closeResultSet(ret);
		}
		return 0;
	}
	
	/**
	 * Turns a string into an SQL literal, for example O'Neil becomes 'O''Neil' and both null and
	 * "" become ''.
	 */
	private static String getSString(String str)
	{
		if(str==null || str.equals(""))
			return "''";
		else
			return "'"+escape(str)+"'";
	}
	
	/**
	 * Doubling a single quote is how SQL writes a quote inside a literal, which keeps a value from
	 * closing the string early; null is passed through unchanged.
	 */
	private static String escape(String str)
	{
		if(str==null)
			return null;
		return str.replace("'", "''");
	}
	
	/**
	 * Both null and 0 produce "0", so a missing integer column is stored as 0 rather than NULL.
	 */
	private static String getSString(Integer ii)
	{
		if(ii==null || ii==0)
			return "0";
		else
			return ii+"";
	}
	
	/**
	 * Same rule for Long; used for the LastTime value passed by insert.
	 */
	private static String getSString(Long l)
	{
		if(l==null || l==0)
			return "0";
		else
			return l+"";
	}
	
	
	/**
	 * Builds the set-list only from arguments that are not null, so null means "leave this column
	 * alone" while an empty string overwrites it. LastTime is always appended, so the set-list is
	 * never empty and the statement always runs. For example, update("abc", null, "u1", null, ...)
	 * runs: update DBLite_SID set UserId='u1',LastTime=<now> where SID='abc'. Returns false only
	 * for a blank SID.
	 */
	private static boolean update(String SID,
			Integer SidType,
			String UserId,
			String DevMac,
			String ServId,
			String SerialId,
			String StrIp,
			Integer Port,
			String LocalIp,
			Integer LocalPort,
			String DesMac,
			String SockName,
			Integer Encrypt,
			Integer ItfType)
	{
		if(EUtil.isBlank(SID))
			return false;

		String feilds = "";
		if(SidType!=null)
		{			
			feilds = addFeild(feilds, "SidType", SidType);
		}
		if(UserId!=null)
		{
			feilds = addFeild(feilds, "UserId",UserId);
		}
		if(DevMac!=null)
		{
			feilds = addFeild(feilds, "DevMac",DevMac);
		}
		if(ServId!=null )
		{
			feilds = addFeild(feilds, "ServId",ServId);
		}
		if(SerialId!=null)
		{
			feilds = addFeild(feilds, "SerialId",SerialId);
		}
		if(StrIp!=null)
		{
			feilds = addFeild(feilds, "StrIp",StrIp);
		}
		if(Port!=null)
		{
			feilds = addFeild(feilds, "Port",Port);
		}
		if(LocalIp!=null)
		{
			feilds = addFeild(feilds, "LocalIp",LocalIp);
		}
		if(LocalPort!=null)
		{
			feilds = addFeild(feilds, "LocalPort",LocalPort);
		}
		if(DesMac!=null)
		{
			feilds = addFeild(feilds, "DesMac",DesMac);
		}
		if(SockName!=null)
		{
			feilds = addFeild(feilds, "SockName",SockName);
		}
		if(Encrypt!=null)
		{
			feilds = addFeild(feilds, "Encrypt",Encrypt);
		}
		if(ItfType!=null)
		{
			feilds = addFeild(feilds, "ItfType",ItfType);
		}
		feilds = addFeild(feilds, "LastTime",EUtil.getNowMillis());
		if(!EUtil.isBlank(feilds))
		{
			String sql = "update "+table+" set "+feilds+" where SID='"+escape(SID)+"'";
			DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
			dbHelper.update(sql);
		}

		return true;
	}
	
	/**
	 * Refreshes only LastTime, which keeps the row out of checkTimeout and deleteSidList for
	 * another period.
	 */
	public static void updateTime(String SID)
	{
		if(EUtil.isBlank(SID))
			return;
		
		String feilds = "";
		
		feilds = addFeild(feilds, "LastTime",EUtil.getNowMillis());
		String sql = "update "+table+" set "+feilds+" where SID='"+escape(SID)+"'";
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		dbHelper.update(sql);
	}
	

	/**
	 * Null-safe wrapper, so the callers below can close on every exit path without checking first.
	 */
	private static void closeResultSet(ResultSet rs)
	{
		if(rs!=null)
		{
			DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
			dbHelper.closeResultSet(rs);		
		}
	}
	
	/**
	 * The caller owns the returned result set and must close it through closeResultSet.
	 */
	private static ResultSet queryBySid(String sid)
	{
		ResultSet ret = null;
		String sql = "select * from "+table+" where SID='"+escape(sid)+"'";
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ret = dbHelper.query(sql);
		return ret;
	}
	
	/**
	 * For each mac, finds its device row and sets UserId, writing the same DevMac back; macs with
	 * no device row are skipped. Like every update, this also refreshes LastTime.
	 */
	public static void updateUserId(String userKey, String[] macList)
	{
		for(int i=0; i<macList.length; i++)
		{
			String sid = getSidByDevMac(macList[i]);
			if(!EUtil.isBlank(sid))
			{
				update(sid,null, userKey, macList[i],null, null, null, null, null, null, null, null,null,null);
			}
		}
	}
	
	/**
	 * Unlike update, this leaves LastTime untouched. wanPort is boxed and goes to the Integer
	 * overload of addFeild, so it is written unquoted.
	 */
	public static void updateSidIp(String sid,String wanIp,int wanPort)
	{
		if(EUtil.isBlank(sid))
			return;
		
		String feilds = "";
		feilds = addFeild(feilds, "StrIp",wanIp);
		feilds = addFeild(feilds, "Port",wanPort);
		if(!EUtil.isBlank(feilds))
		{
			String sql = "update "+table+" set "+feilds+" where SID='"+escape(sid)+"'";
			DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
			dbHelper.update(sql);
		}
	}
	
	/**
	 * Keyed by DevMac and limited to device rows, so every device row with that mac gets the new
	 * local address.
	 */
	public static void updateDevIp(String devMac,String localIp,int localPort)
	{
		if(EUtil.isBlank(devMac))
			return;
		
		String feilds = "";
		feilds = addFeild(feilds, "LocalIp",localIp);
		feilds = addFeild(feilds, "LocalPort",localPort);
		if(!EUtil.isBlank(feilds))
		{
			String sql = "update "+table+" set "+feilds+ " where DevMac='"+escape(devMac)+"' and SidType="+SIDTYPE_DEVICE;
			DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
			dbHelper.update(sql);
		}
	}
	

	/**
	 * Changes only DesMac on the row with this SID and, like updateSidIp, leaves LastTime as it
	 * was.
	 */
	public static void updateDesMac(String sid,String desMac)
	{
		if(EUtil.isBlank(sid))
			return;
		
		String feilds = "";
		feilds = addFeild(feilds, "DesMac",desMac);
		if(!EUtil.isBlank(feilds))
		{
			String sql = "update "+table+" set "+feilds+" where SID='"+escape(sid)+"'";
			DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
			dbHelper.update(sql);
		}
	}

	/**
	 * Adds one quoted key='value' pair to a comma list; the first pair gets no leading comma. For
	 * example, addFeild("", "UserId", "u1") gives UserId='u1', and adding Port 80 after it gives
	 * UserId='u1',Port=80.
	 */
	private static String addFeild(String in, String key,String val)
	{
		if(in.equals(""))
		{
			return key+"='"+escape(val)+"'";
		}
		return in+","+key+"='"+escape(val)+"'";
	}
	
	/**
	 * Integer values go in unquoted; a null value would be written as the SQL keyword null.
	 */
	private static String addFeild(String in, String key,Integer val)
	{
		if(in.equals(""))
		{
			return key+"="+val+"";
		}
		return in+","+key+"="+val+"";
	}
	
	/**
	 * Long overload, used for LastTime millis.
	 */
	private static String addFeild(String in, String key,Long val)
	{
		if(in.equals(""))
		{
			return key+"="+val+"";
		}
		return in+","+key+"="+val+"";
	}
	
	/*****************************************add/replace device************************************************/
	public static void addUpdateDevice(String SID,String userId,String DevMac,String StrIp,Integer Port,
			String LocalIp,Integer LocalPort,Integer Encrypt,Integer ItfType)
	{
		// Upsert for a device session. If the SID row exists, its non-null columns are rewritten
		// and SidType is forced to device; otherwise a new row is inserted. The result set is
		// closed on both paths before the write, and an SQLException falls through to the insert.
		ResultSet ret = queryBySid(SID);
		try {
			if(ret!=null && ret.next())
			{
				update(SID,SIDTYPE_DEVICE,userId,DevMac,null,null,StrIp,Port,LocalIp,LocalPort,null,null,Encrypt,ItfType);
				closeResultSet(ret);
				return;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		insert(SID, SIDTYPE_DEVICE, userId, DevMac,null,null, StrIp, Port, LocalIp, LocalPort,null,null,Encrypt,ItfType);
	}
	
	/*----------------------------------addUpdateServ----------------------------------*/
	public static void addUpdateServ(String sid,
					String userId,
					String servId,
					String serialId,
					String strIp,
					Integer port,
					String localIp,
					Integer localPort,
					Integer Encrypt,
					Integer itfType)
	{
		// Same upsert for a service session: DevMac, DesMac and SockName are never written, and
		// ServId and SerialId are.
		ResultSet ret = queryBySid(sid);
		try {
			if(ret!=null && ret.next())
			{
				update(sid,SIDTYPE_IOTSERVICE,userId,null,servId,serialId,strIp,port,localIp,localPort,null,null,Encrypt,itfType);
				closeResultSet(ret);
				return;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		insert(sid, SIDTYPE_IOTSERVICE, userId,null, servId, serialId,strIp,port,localIp,localPort,null,null,Encrypt,itfType);
	}
	
	/*-----------------------------------addUpdateVpathD2S------------------------------*/
	public static void addUpdateVpathD2S(String sid,
			String userId,
			String servId,
			String serialId,
			String desMac,
			String sockName)
	{
		// Upsert for a device-to-server path. Addresses, ports, Encrypt and ItfType are left out,
		// so a new row stores 0 in those integer columns. The insert path reads the row back
		// through getByVPath.
		ResultSet ret = queryBySid(sid);
		try {
			if(ret!=null && ret.next())
			{
				update(sid,SIDTYPE_VPATH_D2S, userId,null,servId,serialId,null, null, null, null, desMac,sockName,null,null);
				closeResultSet(ret);
				return;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		insert(sid, SIDTYPE_VPATH_D2S, userId,null, servId, serialId,null, null, null, null, desMac, sockName,null,null);
	}
	
	/*----------------------------add/update vpath d2d -------------------------------*/
	public static void addUpdateVpathD2D(String sid,
			String userId,
			String devMac,
			String desMac,
			String sockName)
	{
		// Upsert for a device-to-device path, keyed by SID and storing the source DevMac together
		// with DesMac and SockName.
		ResultSet ret = queryBySid(sid);
		try {
			if(ret!=null && ret.next())
			{
				update(sid,SIDTYPE_VPATH_D2D, userId,devMac,null,null,null, null, null, null,desMac,sockName,null,null);
				closeResultSet(ret);
				return;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		insert(sid, SIDTYPE_VPATH_D2D,userId, devMac,null,null,null, null, null, null, desMac,sockName,null,null);
	}

	/*---------------------------------get session by sid ------------------------------*/
	public static Session getBySid(String sid)
	{
		// Reads the first row for the SID and builds a Session that fits its SidType. Device and
		// service rows use the long constructor with addresses and ports; the two path kinds use
		// shorter constructors with the path columns. An unknown type, a missing row or an
		// SQLException gives null. The Session time is the current time, not the stored LastTime.
		ResultSet ret = queryBySid(sid);
		try {
			if(ret!=null && ret.next())
			{					
				int sidType = ret.getInt("SidType");
				String userId = ret.getString("UserId");
				if(sidType==SIDTYPE_DEVICE)
				{
					String devMac = ret.getString("DevMac");
					String strIp = ret.getString("StrIp");
					int port = ret.getInt("Port");
					String localIp = ret.getString("LocalIp");
					int localPort = ret.getInt("LocalPort");
					int itfType = ret.getInt("ItfType");
					int encryFlag = ret.getInt("Encrypt");
					// Each branch closes the result set before returning, because the shared close
					// after the try is reached only when no branch returns.
					closeResultSet(ret);
					return new Session(sid, sidType, userId,
										devMac, null, null, 
										strIp, port, localIp, localPort, null,
										itfType,EUtil.getNowMillis(), encryFlag);
				}
				else if(sidType==SIDTYPE_IOTSERVICE)
				{
					String servId = ret.getString("ServId");
					String serialId = ret.getString("SerialId");
					String strIp = ret.getString("StrIp");
					int port = ret.getInt("Port");
					String localIp = ret.getString("LocalIp");
					int localPort = ret.getInt("LocalPort");
					int itfType = ret.getInt("ItfType");
					int encryFlag = ret.getInt("Encrypt");
					closeResultSet(ret);
					return new Session(sid, sidType, userId,
							null, servId, serialId, 
							strIp, port, localIp, localPort, null,
							itfType,EUtil.getNowMillis(), encryFlag);
				}
				else if(sidType==SIDTYPE_VPATH_D2D)//虚拟转发 setes lan专用
				{
					String devMac = ret.getString("DevMac");
					String desMac = ret.getString("DesMac");
					String sockName = ret.getString("SockName");
					int encryFlag = ret.getInt("Encrypt");
					closeResultSet(ret);
					return new Session(sid, sidType, userId,
										devMac,
										desMac, sockName, 0, EUtil.getNowMillis(), encryFlag);
				}
				else if(sidType==SIDTYPE_VPATH_D2S)//虚拟转发 服务器
				{
					String servId = ret.getString("ServId");
					String serialId = ret.getString("SerialId");
					String desMac = ret.getString("DesMac");
					String sockName = ret.getString("SockName");
					int encryFlag = ret.getInt("Encrypt");
					closeResultSet(ret);
					return new Session(sid, sidType, userId,
										servId,
										serialId, desMac,sockName, 0, EUtil.getNowMillis(), encryFlag);
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);

		return null;
	}
	
	/**
	 * Returns the SID of the first device row with this mac, or null when there is none; other
	 * session kinds with the same DevMac are excluded.
	 */
	public static String getSidByDevMac(String DevMac)
	{
		ResultSet ret = null;
		String sql = "select * from "+table+" where DevMac='"+escape(DevMac)+"' and SidType="+SIDTYPE_DEVICE;
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ret = dbHelper.query(sql);
		try {
			if(ret!=null && ret.next())
			{
				String sid = ret.getString("SID");
				closeResultSet(ret);
				return sid;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return null;
	}

	/**
	 * A blank SockName returns null without querying. Only the first row matching DesMac and
	 * SockName is used. If that row is not a path kind, it is treated as bad data: all rows with
	 * that pair are deleted and null is returned.
	 */
	public static Session getByVPath(String DesMac,String SockName)
	{
		if(EUtil.isBlank(SockName))
		{
			logger.error("SockName is Black!!!");
			return null;
		}
		
		ResultSet ret = null;
		String sql = "select * from "+table+" where DesMac='"+escape(DesMac)+"' and SockName='"+escape(SockName)+"'";
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ret = dbHelper.query(sql);
		try {
			if(ret!=null && ret.next())
			{
				int sidType = ret.getInt("SidType");
				String sid = ret.getString("SID");
				String userId = ret.getString("UserId");
				if(sidType==SIDTYPE_VPATH_D2D)
				{
					String devMac = ret.getString("DevMac");
					String desMac = ret.getString("DesMac");
					String sockName = ret.getString("SockName");
					int encryFlag = ret.getInt("Encrypt");
					closeResultSet(ret);
					return new Session(sid, sidType, userId,
										devMac,desMac,sockName, 0, EUtil.getNowMillis(), encryFlag);
				}
				else if(sidType==SIDTYPE_VPATH_D2S)
				{
					String servId = ret.getString("ServId");
					String serialId = ret.getString("SerialId");
					String desMac = ret.getString("DesMac");
					String sockName = ret.getString("SockName");
					int encryFlag = ret.getInt("Encrypt");
					closeResultSet(ret);
					return new Session(sid, sidType, userId,
										servId,serialId,desMac,sockName, 0, EUtil.getNowMillis(), encryFlag);
				}
				else
				{
					logger.error("Wrong type:"+sidType+" SID:"+sid+" userId:"+userId);
					// This deletes every row with the pair, not only the wrong-typed one, so a
					// path row sharing it is removed as well.
					String delsql = "delete from "+table+" where DesMac='"+escape(DesMac)+"' and SockName='"+escape(SockName)+"'";

					dbHelper.update(delsql);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return null;
	}
	
	/**
	 * Device rows only. Builds the same Session shape as the device branch of getBySid from the
	 * first match.
	 */
	public static Session getByDevMac(String DevMac)
	{
		ResultSet ret = null;
		String sql = "select * from "+table+" where DevMac='"+escape(DevMac)+"' and SidType="+SIDTYPE_DEVICE;
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ret = dbHelper.query(sql);
		try {
			if(ret!=null && ret.next())
			{
				int sidType = ret.getInt("SidType");
				String sid = ret.getString("SID");
				String userId = ret.getString("UserId");
				String devMac = ret.getString("DevMac");
				String strIp = ret.getString("StrIp");
				int port = ret.getInt("Port");
				String localIp = ret.getString("LocalIp");
				int localPort = ret.getInt("LocalPort");
				int itfType = ret.getInt("ItfType");
				int encryFlag = ret.getInt("Encrypt");
				closeResultSet(ret);
				return new Session(sid, sidType, userId,
										devMac, null, null, 
										strIp, port, localIp, localPort,null,
										itfType,EUtil.getNowMillis(),encryFlag);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return null;
	}
	
	/**
	 * Finds the first service row for the (ServId, SerialId) pair, using the composite index
	 * created in createTable.
	 */
	public static Session getByServId(String ServId,String SerialId)
	{
		ResultSet ret = null;
		String sql = "select * from "+table+" where ServId='"+escape(ServId)+"' and SerialId='"+escape(SerialId)+"' and SidType="+SIDTYPE_IOTSERVICE;
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ret = dbHelper.query(sql);
		try {
			if(ret!=null && ret.next())
			{
				int sidType = ret.getInt("SidType");
				String sid = ret.getString("SID");
				String userId = ret.getString("UserId");
				String servId = ret.getString("ServId");
				String s_serialId = ret.getString("SerialId");
				String strIp = ret.getString("StrIp");
				int port = ret.getInt("Port");
				String localIp = ret.getString("LocalIp");
				int localPort = ret.getInt("LocalPort");
				int itfType = ret.getInt("ItfType");
				int encryFlag = ret.getInt("Encrypt");
				closeResultSet(ret);
				return new Session(sid, sidType, userId,
									null,servId,s_serialId,strIp,port,localIp,localPort,null,itfType,EUtil.getNowMillis(),
									encryFlag);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return null;
	}

	/**
	 * Matches rows of this user whose ItfType is 2, of any SidType, and returns the first one;
	 * DevMac is not read and is passed as null.
	 */
	public static Session getHttpSession(String userKey)
	{
		ResultSet ret = null;
		String sql = "select * from "+table+" where UserId='"+escape(userKey)+"' and ItfType="+2;
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ret = dbHelper.query(sql);
		try {
			if(ret!=null && ret.next())
			{
				int sidType = ret.getInt("SidType");
				String sid = ret.getString("SID");
				String userId = ret.getString("UserId");
				String servId = ret.getString("ServId");
				String s_serialId = ret.getString("SerialId");
				String strIp = ret.getString("StrIp");
				int port = ret.getInt("Port");
				String localIp = ret.getString("LocalIp");
				int localPort = ret.getInt("LocalPort");
				int itfType = ret.getInt("ItfType");
				int encryFlag = ret.getInt("Encrypt");
				closeResultSet(ret);
				return new Session(sid, sidType, userId,
									null,servId,s_serialId,strIp,port,localIp,localPort,null,itfType,EUtil.getNowMillis(),
									encryFlag);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return null;
	}
	
	/**
	 * Returns every row with the given type and destination mac, building each Session with the
	 * sidType and desMac that were passed in. No match gives an empty list; null comes back only
	 * when the query result is null or reading throws.
	 */
	public static ArrayList<Session> getServByDesMac(int sidType, String desMac)
	{
		ResultSet ret = null;
		String sql = "select * from "+table+" where SidType='"+sidType+"' and DesMac='"+escape(desMac)+"'";
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ret = dbHelper.query(sql);
		try {
			if(ret!=null)
			{
				ArrayList<Session> seList = new ArrayList<Session>();
				while(ret.next())
				{
					String sid = ret.getString("SID");
					String userId = ret.getString("UserId");
					String servId = ret.getString("ServId");
					String s_serialId = ret.getString("SerialId");
					String strIp = ret.getString("StrIp");
					int port = ret.getInt("Port");
					String localIp = ret.getString("LocalIp");
					int localPort = ret.getInt("LocalPort");
					int itfType = ret.getInt("ItfType");
					int encryFlag = ret.getInt("Encrypt");
					seList.add(new Session(sid, sidType, userId,
							null,servId,s_serialId,strIp,port,localIp,localPort,desMac,itfType,EUtil.getNowMillis(),
							encryFlag));
				}
				closeResultSet(ret);
				return seList;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return null;
	}
		
	/**
	 * Tries up to 100 random ids from EUtil.createUUID(16) and returns the first that has no row
	 * yet, or null if all 100 are taken. The id is not reserved until a later insert, so the check
	 * and the insert are separate steps.
	 */
	public static String createSid()
	{
		for(int i=0; i<100; i++)
		{
			String sid = EUtil.createUUID(16);
			if(!isSidExist(sid))
			{
				return sid;
			}
		}
		return null;
	}
	
	/**
	 * True when any row exists for the SID; a failed read counts as false.
	 */
	private static boolean isSidExist(String sid)
	{
		ResultSet ret = null;
		String sql = "select * from "+table+" where SID='"+escape(sid)+"'";
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ret = dbHelper.query(sql);
		try {
			if(ret!=null && ret.next())
			{
				closeResultSet(ret);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeResultSet(ret);
		return false;
	}
	
	/**
	 * A missing row means offline. A device row defers to DB_iot_device.isOnline for its mac, and
	 * any other kind counts as online as long as its row exists.
	 */
	public static boolean isOnline(String sid)
	{
		ResultSet ret = null;
		String sql = "select * from "+table+" where SID='"+escape(sid)+"'";
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ret = dbHelper.query(sql);
		try {
			if(ret!=null && ret.next())
			{
				int sidType = ret.getInt("SidType");
				if(sidType==SIDTYPE_DEVICE)
				{
					String devMac = ret.getString("DevMac");
					closeResultSet(ret);
					return DB_iot_device.isOnline(devMac);
				}
				else
				{
					closeResultSet(ret);
					return true;
				}
			}
			closeResultSet(ret);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Selects device rows whose LastTime is older than now minus prof.clientTimeout; for example,
	 * with clientTimeout 60000 and now 1,000,000 the cutoff is 940,000. Each such mac that
	 * DB_iot_device still reports online is updated there through addUpdate, with only the mac and
	 * a 0 argument set. The user's live service sessions are then told through iotServiceIndicate.
	 * The session rows themselves are not deleted here.
	 */
	public static void checkTimeout()
	{
		long now = EUtil.getNowMillis();
		Prof prof = Prof.sharedInstance();		
		String sql = "select * from "+table+" where SidType="+SIDTYPE_DEVICE+" and LastTime<"+(now - prof.clientTimeout);
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ResultSet ret = null;
		ret = dbHelper.query(sql);
		try {
			ArrayList<String> macList = new ArrayList<String>();
			while(ret!=null && ret.next())
			{
				String devMac = ret.getString("DevMac");
				String userId = ret.getString("UserId");
				
				if(DB_iot_device.isOnline(devMac))
				{
					macList.add(devMac);					
					DB_iot_device.addUpdate(null,devMac,null,null,null,null,null,null,null,null,null,null,null,0,null,null);
					iotServiceIndicate(userId,devMac);
				}				
			}

			// The mac list is joined with a trailing comma and logged at error level, whether or
			// not any mac was found.
			if(macList.size()>0)
			{
				String macs = "";
				for(String m : macList)
				{
					macs += m+",";
				}
				logger.error("checkTimeout::"+macs);
				System.out.println("["+EUtil.getTimeSecString(null)+"] checkTimeout::"+macs);
			}
			else
			{
				logger.error("checkTimeout::no macs!!");
			}

			closeResultSet(ret);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes device-to-device paths by their source mac.
	 */
	public static void delConnect(String devMac)
	{
		String sql = "delete from "+table+" where SidType="+SIDTYPE_VPATH_D2D+" and DevMac='"+escape(devMac)+"'";
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		dbHelper.update(sql);
	}
	
	/**
	 * Two separate deletes remove both path kinds that point at this destination mac; service and
	 * device rows are kept.
	 */
	public static void delByDesMac(String desMac)
	{
		String sql = "delete from "+table+" where SidType="+SIDTYPE_VPATH_D2D+" and DesMac='"+escape(desMac)+"'";
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		dbHelper.update(sql);
		sql = "delete from "+table+" where SidType="+SIDTYPE_VPATH_D2S+" and DesMac='"+escape(desMac)+"'";
		dbHelper.update(sql);
	}
	
	/**
	 * Removes exactly one device-to-server path, which all four keys must match.
	 */
	public static void delConnect(String servId,String serialId,String desMac,String sockName)
	{
		String sql = "delete from "+table+" where SidType="+SIDTYPE_VPATH_D2S+" and ServId='"+escape(servId)+"' and SerialId='"+escape(serialId)+"' and DesMac='"+escape(desMac)+"' and SockName='"+escape(sockName)+"'";
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		dbHelper.update(sql);
	}
	
	/**
	 * Does nothing for a blank userId. For each live service session of the user, this packs a
	 * ProtoGetDevList message carrying the single mac, with cid 20012 and sn 1, and sends it on
	 * the service channel. If pack returns null, nothing is sent for that session.
	 */
	public static void iotServiceIndicate(String userId,String devMac)
	{
		if(EUtil.isBlank(userId))
			return;			
		
		long uid = DB_iot_user.getUidByUserKey(userId);
		String[] macList = new String[1];
		macList[0] = devMac;		
		ArrayList<Session> sessionList = getServSessionByUserId(userId);
		for(int i=0; i<sessionList.size(); i++)
		{
			Session session = sessionList.get(i);
			ProtoInfo info = new ProtoInfo();
			info.cid = 20012;
			info.sn = 1;			
			info.session = session;
			try {				
				info = ProtoGetDevList.pack(info,userId,uid,macList);   
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(info!=null )
				info.doSend(LowProto.TYPE_DATA_STRING, LowProto.TYPE_CHANNEL_SERV);		
		}
		
	}
	
	/**
	 * Service rows of this user with ItfType 0 and a LastTime newer than now minus
	 * prof.clientTimeout, so sessions already timed out are skipped. The result is never null: it
	 * is empty when nothing matches or reading fails.
	 */
	private static ArrayList<Session> getServSessionByUserId(String userId)
	{
		long now = EUtil.getNowMillis();
		Prof prof = Prof.sharedInstance();	
		String sql = "select * from "+table+" where SidType="+SIDTYPE_IOTSERVICE+" and UserId='"+escape(userId)+"' and LastTime>"+(now - prof.clientTimeout)+" and ItfType="+0;
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		ResultSet ret = null;
		ret = dbHelper.query(sql);
		ArrayList<Session> sessionList = new ArrayList<Session>();
		try {
			while(ret!=null && ret.next())
			{				
				String sid = ret.getString("SID");
				String servId = ret.getString("ServId");
				String s_serialId = ret.getString("SerialId");
				String strIp = ret.getString("StrIp");
				int port = ret.getInt("Port");
				String localIp = ret.getString("LocalIp");
				int localPort = ret.getInt("LocalPort");
				int itfType = ret.getInt("ItfType");
				int encryFlag = ret.getInt("Encrypt");
				
				sessionList.add(new Session(sid, SIDTYPE_IOTSERVICE, userId,
						null,servId,s_serialId,strIp,port,localIp,localPort,null,itfType,EUtil.getNowMillis(),encryFlag));
			}
			closeResultSet(ret);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sessionList;
	}

	/**
	 * Deletes rows of every kind whose LastTime is before the given millis, and always returns
	 * true; insert calls it with now minus prof.cleanTimeout.
	 */
	public static boolean deleteSidList(long before)
	{
		String sql = "delete from "+table+" where LastTime<"+before;
		DBLiteHelper dbHelper = DBLiteHelper.sharedInstance();
		dbHelper.update(sql);
		return true;
	}
}
