/*
 * Shows a modal dialog that lists the virtual paths of one device as stacked PnlVPath rows inside
 * a scrolling panel, with buttons to add a path or close. The constructor builds the layout, and
 * init loads the paths VPathManager holds for the MAC, plus a VPathD2D row when the device has a
 * VP master socket. vpListTime then starts a one-second timer that refreshes each row's statistics
 * while the dialog is visible. Adding opens an edit dialog chosen by whether the product is a
 * GPort. removePnl deletes the socket on the device and on any D2D slaves, stops the path, and
 * cleans up local and saved state. pnlVPathList is touched by both the Swing thread and the timer
 * thread, so additions, removals and the timer's walk over it all lock on the list itself.
 */
package iotservice.ui;

import iotservice.device.DevManager;
import iotservice.device.DevType;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.SockSetup;
import iotservice.device.vpath.VCom;
import iotservice.device.vpath.VNet;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathD2D;
import iotservice.device.vpath.VPathManager;
import iotservice.itf.DalnoVelHelper;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgVPathList extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	
	// VPathList
	private ArrayList<PnlVPath> pnlVPathList = new ArrayList<PnlVPath>();
	/**
	 * Each row has a fixed size in pixels; rows are placed pnlHeight+1 apart, which leaves a
	 * one-pixel gap between them.
	 */
	private int pnlWidth = 500;
	private int pnlHeight = 75;

	private JPanel panel;
	private JButton btnAddVPath;

	/**
	 * Set to this in the constructor so the refresh timer can check whether the dialog is still
	 * visible.
	 */
	private DlgVPathList instance= null;
	
	/**
	 * Create the dialog.
	 */
	public DlgVPathList(Rectangle bounds, String devMac) {
		instance = this;
		setTitle(Lang.VPATHLIST[Lang.lang]);
		setResizable(false);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setBounds(100, 100, 537, 470);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		{
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBounds(0, 0, 519, 386);
			contentPanel.add(scrollPane);
			{
				panel = new JPanel();
				panel.setBackground(Color.DARK_GRAY);
				panel.setLayout(null);
				scrollPane.setViewportView(panel);
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				btnAddVPath = new JButton(Lang.ADDVPATH[Lang.lang]);
				btnAddVPath.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						addVPath(devMac);
						
						// Adding a path changes the device's socket count, so the button state is
						// polled again over the following seconds.
						checkBtnAddVPath(0, devMac);
					}
				});
				buttonPane.add(btnAddVPath);
			}
			{
				JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
				btnClose.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
				buttonPane.add(btnClose);
			}
		}
		
		init(devMac);
		
		vpListTime();
	}

	/**
	 * Re-evaluates the add button one second later and reschedules itself while check is below 5,
	 * so a start at 0 runs six checks at checks 0 through 5, about a second apart. The button is
	 * disabled once the device has 4 or more socket setups and is not a GPort; if the device is
	 * not found, the button is left as it is.
	 */
	Timer checkBtnTime = new Timer();
	private void checkBtnAddVPath(int check, final String devMac){
		checkBtnTime.schedule(new TimerTask(){

			@Override
			public void run() {
				DevManager devMan = DevManager.sharedInstance();
				Device dev = devMan.findDeviceByMac(devMac);
				if( dev != null ){
					if( dev.sockSetupList.size() >= 4 && !DevType.isGPort(dev.status.productID) ){
						btnAddVPath.setEnabled(false);
					}else{
						btnAddVPath.setEnabled(true);
					}
				}
				
				if( check < 5 ) checkBtnAddVPath(check+1, devMac);
			}
			
		}, 1000 );
	}
	
	/**
	 * Every second, after a one-second delay, it calls updateStatis on every row under the list
	 * lock. On the first tick that finds the dialog hidden, it cancels both the task and its
	 * Timer.
	 */
	private void vpListTime(){
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){

			@Override
			public void run() {
				if( instance != null && instance.isVisible() ){
					synchronized( pnlVPathList ){
						for(int i=0; i < pnlVPathList.size(); i++ ){
							PnlVPath vp = pnlVPathList.get(i);
							vp.updateStatis();
						}
					}
				}else{
					cancel();
					timer.cancel();
				}
			}
			
		}, 1000, 1000 );
	}
	
	/**
	 * The edit dialog is shown and its newVPath is read after setVisible returns; a null newVPath
	 * adds no row. If no device matches the MAC, nothing happens.
	 */
	private void addVPath(String devMac){
		DevManager devMan = DevManager.sharedInstance();
		Device dev = devMan.findDeviceByMac(devMac);
		if( dev != null ){
			if( DevType.isGPort(dev.status.productID) ){
				DlgVPathEditGprs dlgGprs = new DlgVPathEditGprs(getBounds(), devMac);
				dlgGprs.setVisible(true);
				if( dlgGprs.newVPath != null ){
					addPnl(dlgGprs.newVPath);
				}
			}else{
				DlgVPathEdit dlg = new DlgVPathEdit(getBounds(), devMac);
				dlg.setVisible(true);
				if( dlg.newVPath != null ){
					addPnl(dlg.newVPath);
				}
			}
		}
	}
	
	/**
	 * Rows from VPathManager come first and the D2D master row last. A null MAC skips the device
	 * lookup and leaves the add button disabled.
	 */
	private void init(String devMac){
		VPathManager vpMan = VPathManager.sharedInstance();
		ArrayList<VPath> vpList = vpMan.find(devMac);
		for(int i=0; i < vpList.size(); i++){
			VPath vp = vpList.get(i);
			addPnl(vp);
		}
		
		// 展示出来方便time上更新.
		if( devMac != null ){
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(devMac);
			if( dev != null ){
				if( dev.sockSetupList.size() >= 4 && !DevType.isGPort(dev.status.productID) ){
					btnAddVPath.setEnabled(false);
				}else{
					btnAddVPath.setEnabled(true);
				}
				
				// The D2D row is built from the master socket's name, vpMacList and rout instead
				// of from VPathManager, so it is never saved by this dialog.
				SockSetup sock = dev.findSockVPMaster();
				if( sock != null ){
					VPathD2D vdd = new VPathD2D(devMac, sock.name, sock.vpMacList, sock.rout);
					addPnl(vdd);
				}
				
			}
		}else{
			btnAddVPath.setEnabled(false);
		}
	}
	
	/**
	 * Rebuilds the whole panel from pnlVPathList on every change. The preferred height is
	 * pnlHeight*(num+1); for example, 3 rows occupy up to 227 px but ask for 300 px, which keeps
	 * the scroll range a bit taller than the content.
	 */
	private void updatePnlList(){
		panel.removeAll();
		
		int num = pnlVPathList.size();
		
		PnlVPath pnlVp;
		for(int i=0; i < num; i++){
			pnlVp = pnlVPathList.get(i);
			pnlVp.setBounds(0, i*(pnlHeight+1), pnlWidth, pnlHeight);
			panel.add(pnlVp);
		}
		
		panel.setPreferredSize(new Dimension(pnlWidth, pnlHeight*(num+1)));
		panel.repaint();
		revalidate();
	}
	
	/**
	 * New rows go to the end of the list and the panel is rebuilt at once.
	 */
	private void addPnl(VPath vp){
		PnlVPath pnlVp = new PnlVPath(this);
		pnlVp.setVPath(vp);
		synchronized( pnlVPathList ){
			pnlVPathList.add(pnlVp);
		}
		
		updatePnlList();
	}
	
	public void removePnl(final PnlVPath pnl){
		if( pnl.vpath != null ){
			DevManager devMan = DevManager.sharedInstance();
			Device dev = devMan.findDeviceByMac(pnl.vpath.devMac);
			
			// 如果是D2D的，并且是Master，看看有没有d2d slave，让slave顺便跟着下掉.
			if( pnl.vpath.type == 2 && dev != null ){
				SockSetup ss = dev.findSockSetup(pnl.vpath.sockName);
				if( ss != null && ss.vcomEn == 7 && ss.vpMacList != null ){
					for(int i=0; i < ss.vpMacList.length; i++){
						final Device devSlave = devMan.findDeviceByMac(ss.vpMacList[i]);
						if( devSlave != null && devSlave.isOnline ){
							devSlave.doDelSock(5000, new JcmdCB(){
								public void cb(int state){
									devSlave.deleteSocket();
								}
							}, ss.name);
						}
					}
				}
			}
			
			
			// The device-side delete completes later in the callback, which refreshes other open
			// dialogs for the device and restarts the add-button polling.
			if( dev != null && dev.isOnline ){
				// 如果有设备在线的状态，那么首先让这个设备下线，然后再删除live vpath.(只下线vpath相关的socket.)
				dev.doDelSock(5000, new JcmdCB(){
					@Override
					public void cb(int state) {
						dev.deleteSocket();
						
						DlgHelper.udpateDlgAll(dev);
						
						checkBtnAddVPath(0, dev.status.mac);
					}
					
				}, pnl.vpath.sockName);
			}
		}

		// Pauses 500 ms on the calling thread before the local teardown, while the device delete
		// requests are still in flight.
		EUtil.sleep(500);
		
		pnl.vpath.doStop();
		
		// 这里是设备方把vp删了，app这里也要清理下.
		String desMac = pnl.vpath.devMac;
		String sockName = pnl.vpath.sockName;
		// The delete goes through DalnoVelHelper with a null callback, so its result is not
		// checked here.
		DalnoVelHelper.doVpathDelete(desMac, sockName, null);

		// Types 0 and 3 are cast to VCom and VNet respectively to release their local resources;
		// other types skip both steps.
		if( pnl.vpath.type == 0 ){
			VCom vcom = (VCom) pnl.vpath;
			vcom.doVcomRemove();
		}
		
		
		if( pnl.vpath.type == 3 ){
			VNet vnet = (VNet) pnl.vpath;
			vnet.doVNetRemove();
		}
		
		
		// d2d直接删除socket了，不用删除live vpath.
		if( pnl.vpath.type != 2 ){
			VPathManager vpMan = VPathManager.sharedInstance();
			vpMan.del(pnl.vpath);
			vpMan.save();
		}
		
		// Taking the row out under the lock keeps the refresh timer from walking the list while it
		// changes.
		synchronized( pnlVPathList ){
			pnlVPathList.remove(pnl);
		}
		updatePnlList();
	}
	
	
	
}
