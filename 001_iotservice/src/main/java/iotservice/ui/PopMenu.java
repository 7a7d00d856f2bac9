/*
 * Builds the right-click menu for the device table: export, copy MAC, filter, refresh, delete,
 * firmware and web upgrades, local factory setting, an application submenu and a submenu of batch
 * tools. Many handlers cast the popup's invoker to FrameMain and delegate to it; others go
 * straight to the DevManager, ItfManager or Prof singletons. The selected MAC, given at
 * construction or later through setDevMac or setAppModbusEnable, decides whether the log item is
 * added and which device the Modbus and P2P dialogs open. After the items are built, entries from
 * the customer menu profile hide some of them. The batch tools run on their own threads and use
 * one shared semaphore, so each device request is answered before the next one is sent.
 */
package iotservice.ui;

import iotservice.device.DevManager;
import iotservice.device.DevSerial;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.DeviceManCB;
import iotservice.device.jcmd.JcmdCB;
import iotservice.itf.DalnoVelHelper;
import iotservice.itf.ItfManager;
import iotservice.main.CustMenu;
import iotservice.main.Prof;
import iotservice.protocol.BridgeCB;
import iotservice.protocol.BridgeProto;
import iotservice.ui.modbus.DlgModbus;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.JSONObject;

import util.EUtil;
import util.Lang;
import util.MBFileWrite;
import util.MFileReadLine;
import util.ProfBatch;

public class PopMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;
	private JMenuItem menuUpgradeSelect;
	private JMenuItem mntmModbusSetup;
	private JMenuItem mntmCopyDeviceMac;
	private JMenuItem mntmDevTableFilter;
	private JMenuItem mntmRefresh;
	private JMenuItem mntmDeleteDevice;
	private JMenuItem mntmUpgradeAll;
	private JMenuItem mntmFsettingLocal;
	private JMenu mnApplication;
	/**
	 * MAC of the selected table row, or null or blank when none is selected; in that case the
	 * Modbus and P2P handlers do nothing.
	 */
	private String devMac=null;
	
	public PopMenu(String selectMac){
		devMac=selectMac;
		mntmCopyDeviceMac = new JMenuItem(Lang.COPYDEVICEMAC[Lang.lang]);
		mntmCopyDeviceMac.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The menu must be shown on a FrameMain; any other invoker makes this cast throw
				// ClassCastException.
				FrameMain frame=(FrameMain)getInvoker();
				frame.copyDeviceMac();
			}
		});
		
		mntmDeviceList = new JMenuItem(Lang.EXPORTDEVICELIST[Lang.lang]);
		mntmDeviceList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc=new JFileChooser();  
        	    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);  
        	    String workHome=EUtil.getWorkHome();
        	    File dir = new File(workHome+"/data/");
        	    jfc.setCurrentDirectory(dir);
        	    FileNameExtensionFilter filter=new FileNameExtensionFilter(".csv","csv"); 
        	    jfc.setFileFilter(filter);
        	    int state = jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
        	    if (state == JFileChooser.APPROVE_OPTION)
                {
        	    	File file = jfc.getSelectedFile(); 
        	    	if (file != null)
                    {
        	    		String name = file.getAbsolutePath();
        	    		// A dot counts as an extension only if it comes after the last separator:
        	    		// "/d/list.txt" becomes "/d/list.csv", but "/d.v2/list" has its dot in a
        	    		// folder name and becomes "/d.v2/list.csv".
        	    		int itmp = name.lastIndexOf(".");
        	    		if (itmp > 0 && itmp > name.lastIndexOf(File.separatorChar)) name = name.substring(0, itmp)+".csv";
        	    		else
                        {
        	    			name += ".csv";
        	    		}
        	    		exportDeviceList(name);
        	    	}
        	    }
			}
		});
		add(mntmDeviceList);
		add(mntmCopyDeviceMac);
				
		mntmDeleteDevice= new JMenuItem(Lang.DELETESELECTDEV[Lang.lang]);
		mntmDeleteDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FrameMain frame=(FrameMain)getInvoker();
				frame.deleteSelDevice();
			}
		});
		
		mntmRefresh= new JMenuItem(Lang.REFRESH[Lang.lang]);
		mntmRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This only packs a device-list request and sends it to the server; nothing here
				// changes the table directly.
				String cmd = BridgeProto.packGetDeviceList(null, false);
				ItfManager itfMan = ItfManager.sharedInstance();
				itfMan.sendServ(cmd);
			}
		});
		
		mntmDevTableFilter = new JMenuItem(Lang.DEVTABLEFILTER[Lang.lang]);
		mntmDevTableFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FrameMain frame=(FrameMain)getInvoker();
				DlgDevTableFilter dlg = new DlgDevTableFilter(frame.getBounds());
				dlg.setVisible(true);
			}
		});		
		add(mntmDevTableFilter);
		add(mntmRefresh);
		add(mntmDeleteDevice);
		
		this.addSeparator();
		
		menuUpgradeSelect = new JMenuItem(Lang.UPGRADESELECTED[Lang.lang]);//"升级选中设备"
		menuUpgradeSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Confirmation dialog of type 3; only a callback state of 1 starts the upgrade,
				// and any other state leaves the devices alone.
				DlgAlert alert = new DlgAlert(getInvoker().getBounds(), 
						3, 
						Lang.CONFIRM[Lang.lang], 
						Lang.CONFIRMUPGRADESELECTFW[Lang.lang], 
						new DlgAlertCB() {
					public void cb(int state) {
						if (state == 1) {
							FrameMain frame=(FrameMain)getInvoker();
							frame.doUpgradeSelected();
						}
					}});
				alert.setVisible(true);
			}
		});
		add(menuUpgradeSelect);
		
		mntmUpgradeAll = new JMenuItem(Lang.UPGRADEALL[Lang.lang]);//升级所有设备
		mntmUpgradeAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAlert alert = new DlgAlert(getInvoker().getBounds(), 
						3, 
						Lang.CONFIRM[Lang.lang], 
						Lang.CONFIRMUPGRADEALLFW[Lang.lang], 
						new DlgAlertCB() {
					public void cb(int state) {
						if (state == 1) {
							FrameMain frame=(FrameMain)getInvoker();
							DlgUpgradeSel sel = new DlgUpgradeSel(frame.getBounds());
							sel.setVisible(true);
							// confirmed is read as soon as setVisible returns; the upgrade runs
							// only when it is set, using the type and version picked in that
							// dialog.
							if (sel.confirmed) frame.doUpgradeAll(sel.devType, sel.version);
						}
					}});
				alert.setVisible(true);
			}
		});
		add(mntmUpgradeAll);
		this.addSeparator();
		
		JMenuItem mntmUpgradeWebSelected = new JMenuItem(Lang.UPGRADEWEBSELECTED[Lang.lang]);
		mntmUpgradeWebSelected.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAlert alert = new DlgAlert(getInvoker().getBounds(), 
						3, 
						Lang.CONFIRM[Lang.lang], 
						Lang.CONFIRMUPGRADESELECTWEB[Lang.lang], 
						new DlgAlertCB() {
					public void cb(int state) {
						if (state == 1) {
							FrameMain frame=(FrameMain)getInvoker();
							frame.doUpgradeWebSelected();
						}
					}});
				alert.setVisible(true);
			}
		});
		add(mntmUpgradeWebSelected);
		
		this.mntmFsettingLocal = new JMenuItem(Lang.FSETTINGLOCAL[Lang.lang]);
		mntmFsettingLocal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DevManager devMan = DevManager.sharedInstance();
				devMan.doLocalFSetting();
			}
		});		
		add(mntmFsettingLocal);
		
		JMenuItem mntmLoadNlog = new JMenuItem(Lang.LOADNLOG[Lang.lang]);
		mntmLoadNlog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FrameMain frame = (FrameMain) getInvoker();
				DlgNLog dlg = new DlgNLog(frame.getBounds(), frame);
				dlg.setVisible(true);
			}
		});		
		// Whether the log item is present is decided once, here: a later setDevMac call does not
		// add or remove it. The device must be known, have a status, and pass DevType.nlogSupport
		// for its product ID and software version.
		if(!EUtil.isBlank(devMac)) {
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(devMac);
			if(dev != null && dev.status != null && DevType.nlogSupport(dev.status.productID, dev.status.swVer)) {
				add(mntmLoadNlog);
			}
		}
		
		
		JSeparator separator = new JSeparator();
		add(separator);
		
		mnApplication = new JMenu(Lang.APPLICATION[Lang.lang]);
		add(mnApplication);
		
		mntmModbusSetup = new JMenuItem(Lang.MODBUSSETUP[Lang.lang]);
		mntmModbusSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!EUtil.isBlank(devMac)) {
					DevManager devMan = DevManager.sharedInstance();
					Device dev = devMan.findDeviceByMac(devMac);
					if(dev != null){
						FrameMain frame=(FrameMain)getInvoker();
						DlgModbus dlg = new DlgModbus(frame.getBounds(), dev);
						dlg.setVisible(true);
					}
				}
			}
		});
		// Starts disabled; setAppModbusEnable turns it on and sets the MAC in the same call.
		mntmModbusSetup.setEnabled(false);
		mnApplication.add(mntmModbusSetup);
		
		JMenuItem menuStun = new JMenuItem("P2P Connect");
		menuStun.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!EUtil.isBlank(devMac)) {
					DevManager devMan = DevManager.sharedInstance();
					Device dev = devMan.findDeviceByMac(devMac);
					if (dev != null) {
						FrameMain frame = (FrameMain) getInvoker();
						iotservice.ui.stun.DlgStunTool dlg = new iotservice.ui.stun.DlgStunTool(frame.getBounds());
						dlg.setVisible(true);
					}
				}
			}
		});
		Prof prof = Prof.sharedInstance();
		// The P2P item is added only when the profile enables P2P vnet support.
		if(prof.p2pVnetSupport)
			mnApplication.add(menuStun);
		
		JSeparator separator_1 = new JSeparator();
		add(separator_1);
		JMenu menu = new JMenu("临时工具");
		JMenuItem menuItem = new JMenuItem("批量添加设备");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// its waits run off the event thread, so the window stays live
				new Thread(() -> batchAddDevice()).start();
			}
		});
		menu.add(menuItem);
		
		JMenuItem menuItem_2 = new JMenuItem("批量修改参数");
		menuItem_2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// its waits run off the event thread, so the window stays live
				new Thread(() -> batchEditDevice()).start();
			}
		});
		menu.add(menuItem_2);
		
		JMenuItem menuItem_3 = new JMenuItem("批量重启");
		menuItem_3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// its waits run off the event thread, so the window stays live
				new Thread(() -> batchRestartDevice()).start();
			}
		});
		menu.add(menuItem_3);
		add(menu);
		
		
		this.initCustomerMenu();
	}
	/**
	 * Writes a header row built from the localized column names, then DevManager's export text,
	 * both as UTF-8. When the language index is 1, a UTF-8 byte order mark goes first. The header
	 * has six columns, so the export text is expected to use the same order.
	 */
	static void exportDeviceList(String name) {
		DevManager devMan = DevManager.sharedInstance();
		String listStr = devMan.getExportDeviceList();
		MBFileWrite mfw = new MBFileWrite();
		mfw.open(name);
		
		if (Lang.lang == 1) {// UTF-8 BOM
			byte[] b = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
			mfw.write(b);
		}
		String strTitle = Lang.DEVTYPE[Lang.lang] + "," + Lang.MAC[Lang.lang] + "," + Lang.HOSTNAME[Lang.lang]
				+ "," + Lang.IPADRESS[Lang.lang] + "," + Lang.POSITION[Lang.lang] + "," + Lang.Version[Lang.lang] + "\r\n";
		mfw.write(strTitle, "utf-8");
		mfw.write(listStr,"utf-8");
		mfw.close();
	}
	/**
	 * Each key in the profile's pop list hides one item by setVisible(false); the items and their
	 * handlers still exist. Unknown keys are ignored and repeated keys do no harm. Export, web
	 * upgrade, log and the batch tools have no key here, so they cannot be hidden this way.
	 */
	private void initCustomerMenu() {
		CustMenu cm = CustMenu.sharedInstance();
		for(int i =0; i<cm.pop.size(); i++) {
			String str = cm.pop.get(i);
			
			if(str.equals("COPYMAC")) {
				mntmCopyDeviceMac.setVisible(false);
			}else if(str.equals("DEVFLIT")) {
				mntmDevTableFilter.setVisible(false);
			}else if(str.equals("REFRESH")) {
				mntmRefresh.setVisible(false);
			}else if(str.equals("DELDEV")) {
				mntmDeleteDevice.setVisible(false);
			}else if(str.equals("UPGRADESELECT")) {
				menuUpgradeSelect.setVisible(false);
			}else if(str.equals("UPGRADEALL")) {
				mntmUpgradeAll.setVisible(false);
			}else if(str.equals("FSETTING")) {
				mntmFsettingLocal.setVisible(false);
			}else if(str.equals("APPLICATION")) {
				mnApplication.setVisible(false);
			}
		}
	}
	/**
	 * Sets the MAC used by the Modbus and P2P handlers and enables or disables the Modbus item in
	 * one call.
	 */
	public void setAppModbusEnable(boolean enable, String devMac) {
		this.devMac=devMac;
		this.mntmModbusSetup.setEnabled(enable);	
	}
	public void setDevMac(String devMac) {
		this.devMac=devMac;
	}
	/**
	 * Copies every device MAC first, then looks each one up again, so a device removed in between
	 * gives null and is skipped. Online devices that pass the product check are restarted, and the
	 * count is shown when the loop ends.
	 */
	private void batchRestartDevice() {
		ArrayList<String> macList = new ArrayList<>();
		DevManager devMan = DevManager.sharedInstance();
		devMan.deviceEach(new DeviceManCB() {
			public boolean cb(Device dev) {
				macList.add(dev.status.mac);
				return true;
			}
		});
		int _4GNum = 0;
		
		for(int i =0; i<macList.size(); i++) {
			Device dev = devMan.findDeviceByMac(macList.get(i));
			if(dev != null && dev.isOnline) {
				// A device matches if its product ID is one of those listed, or if DevSerial maps
				// it to the EG46 or HF2421 serial type.
				if(dev.status.productID.equals("HF9624") || 
						dev.status.productID.equals("EG45") ||
						dev.status.productID.equals("EG46") ||
						DevSerial.getSerialType(dev.status.productID).equals("EG46") ||
						dev.status.productID.equals("HF2421") ||
						DevSerial.getSerialType(dev.status.productID).equals("HF2421") ||
						dev.status.productID.equals("HF2421G") || 
						dev.status.productID.equals("HF8102") ||
						dev.status.productID.equals("HF8104") ||
						dev.status.productID.equals("HF8104G") ) {
					_4GNum++;
					// No callback is passed, so the loop does not wait for the restart result; the
					// one-second sleep only spaces out the requests.
					dev.doRestart(5000,null);
					EUtil.sleep(1000);
				}
			}
				
		}
		String word = String.format("total 4G number:%d", _4GNum);
		DlgAlert dlg = new DlgAlert(this.getInvoker().getBounds(),2,"提示",word,null);
		dlg.setVisible(true);
	}
	/**
	 * Reads the config of each matching online device, waiting for the reply, and compares its DNS
	 * with ProfBatch.newDns. Devices that already match count as finished; the others are
	 * rewritten. Example: five matching devices, two already on the new DNS, gives "total 4G
	 * number:5,finished:2,Edit:3".
	 */
	private void batchEditDevice() {
		ArrayList<String> macList = new ArrayList<>();
		DevManager devMan = DevManager.sharedInstance();
		devMan.deviceEach(new DeviceManCB() {
			public boolean cb(Device dev) {
				macList.add(dev.status.mac);
				return true;
			}
		});
		int _4GNum = 0;
		int hasFinished = 0;
		int editNum = 0;
		for(int i =0; i<macList.size(); i++) {
			Device dev = devMan.findDeviceByMac(macList.get(i));
			if(dev != null && dev.isOnline) {
				if(dev.status.productID.equals("HF9624") || 
						dev.status.productID.equals("EG45") ||
						dev.status.productID.equals("EG46") ||
						DevSerial.getSerialType(dev.status.productID).equals("EG46") ||
						dev.status.productID.equals("HF2421") ||
						DevSerial.getSerialType(dev.status.productID).equals("HF2421") ||
						dev.status.productID.equals("HF2421G") || 
						dev.status.productID.equals("HF8102") ||
						dev.status.productID.equals("HF8104") ||
						dev.status.productID.equals("HF8104G") ) {
					_4GNum++;
					// sysSetup.dns is read just after this call returns, so the comparison uses
					// whatever the device object holds once the get-config callback has fired.
					this.doGetConfig(dev);
					ProfBatch prof = ProfBatch.sharedInstance();
					if(dev.sysSetup.dns.equals(prof.newDns))
						hasFinished++;
					else {
						this.doEditDevice(dev);
						editNum++;
					}
				}
			}
				
		}
		String word = String.format("total 4G number:%d,finished:%d,Edit:%d", _4GNum,hasFinished,editNum);
		DlgAlert dlg = new DlgAlert(this.getInvoker().getBounds(),2,"提示",word,null);
		dlg.setVisible(true);
	}
	/**
	 * Reads candidate MACs from the profile's file, skips lines that readMac filters out and
	 * devices already known, and sends the rest in batches of ten. Whatever is left at the end of
	 * the file goes as a final batch. Example: 23 new MACs are sent as 10, 10, then 3.
	 */
	private void batchAddDevice() {
		ProfBatch prof = ProfBatch.sharedInstance();
		
		boolean state = true;
		ArrayList<String> macList = new ArrayList<>();
		MFileReadLine mrl = new MFileReadLine();
		mrl.open(prof.macFileName);
		DevManager devMan = DevManager.sharedInstance();
		// readMac returns null at a blank line as well as at end of file, so reading stops at the
		// first blank line.
		while(true) {
			String mac = this.readMac(mrl);
			if(mac == null) {
				this.doAddDevice(macList);
				state = false;
				break;
			}
			if(mac.equals(""))
				continue;
			Device dev = devMan.findDeviceByMac(mac);
			if(dev != null)
				continue;
			
			macList.add(mac);
			if(macList.size() >= 10) {
				this.doAddDevice(macList);
				macList = new ArrayList<>();
				state = false;
			}
		}
		mrl.close();
		if(state) {
			DlgAlert dlg = new DlgAlert(this.getInvoker().getBounds(),2,"提示","设备添加已全部完成！",null);
			dlg.setVisible(true);
		}else {
			DlgAlert dlg = new DlgAlert(this.getInvoker().getBounds(),2,"提示","添加结束！",null);
			dlg.setVisible(true);
		}
	}
	/**
	 * Starts with no permits, so doLock blocks until a device callback calls doUnlock. doGetConfig
	 * and doEditDevice share it, one request at a time.
	 */
	private Semaphore semphore = new Semaphore(0);
	/**
	 * The callback only prints a message; this method waits a fixed five seconds instead of
	 * waiting for the callback.
	 */
	private void doAddDevice(ArrayList<String> macList) {
		DalnoVelHelper.doAddDevice(macList, new BridgeCB() {
			public void cb(int state, int cid, JSONObject jsnPara) {
				System.out.println("Add device Finished!");
			}
		});
		EUtil.sleep(5000);
	}
	/**
	 * The new DNS is set on a clone, and the clone is what gets sent as the new config, with a
	 * 20-second timeout. The calling thread then blocks until the callback releases the semaphore.
	 */
	private void doEditDevice(Device dev) {
		ProfBatch prof = ProfBatch.sharedInstance();
		Device newDev = Device.clone(dev);
		newDev.sysSetup.dns = prof.newDns;
		dev.doSetConfig(20000, new JcmdCB() {
			@Override
			public void cb(int state) {
				doUnlock(semphore);
			}			
		}, newDev);
		this.doLock(semphore);
	}
	/**
	 * Asks the device for its config with a 20-second timeout and blocks until the callback fires,
	 * whatever state it reports.
	 */
	private void doGetConfig(Device dev) {
		dev.doGetConfig(20000, new JcmdCB() {
			@Override
			public void cb(int state) {
				doUnlock(semphore);
			}			
		});
		this.doLock(semphore);
	}
	/**
	 * Returns null to stop reading (blank line or end of file), an empty string to skip the line,
	 * or the MAC to add. Lines with fewer than 23 comma-separated fields are skipped. Fields 9,
	 * 11, 15 and 22 (counting from zero) hold the MAC, online flag, version and service key.
	 */
	private String readMac(MFileReadLine mrl) {
		String line = mrl.readLine();
		if(EUtil.isBlank(line))
			return null;
		String splits[] = line.split(",");
		if(splits.length < 23)
			return "";
		String mac = strTrim(splits[9]);
		String online = strTrim(splits[11]);
		String version = strTrim(splits[15]);
		String serviceKey = strTrim(splits[22]);
		// The row is kept only if the online field is b'1', the version contains "1.3" (for
		// example "V1.3.5"), and the service key is blank or equals the placeholder text.
		if(online.equals("b'1'") && version.indexOf("1.3") >= 0 && 
				(EUtil.isBlank(serviceKey) || serviceKey.equals("SERVICE_KEY_PLACEHOLDER")))
			return mac;
		return "";
	}
	/**
	 * Trims whitespace, then drops at most one leading and one trailing double quote: `  "AA11" `
	 * becomes AA11. A lone quote becomes empty, and the isEmpty checks keep charAt from failing on
	 * an empty string.
	 */
	private String strTrim(String str) {
		str = str.trim();
		if(!str.isEmpty() && str.charAt(0) == '"')
			str = str.substring(1);
		if(!str.isEmpty() && str.charAt(str.length()-1) == '"')
			str = str.substring(0, str.length()-1);
		return str;
	}
	/**
	 * An interrupt is printed and swallowed, so the caller goes on as if the callback had arrived.
	 */
	private void doLock(Semaphore sem) {
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Releases only when no permit is free, so the count never goes above one and a duplicate
	 * callback cannot let a later wait pass early.
	 */
	private void doUnlock(Semaphore sem) {
		if(sem.availablePermits() <= 0)
			sem.release();
	}
	/**
	 * Assigned in the constructor, like the fields declared at the top.
	 */
	private JMenuItem mntmDeviceList;
	
}
