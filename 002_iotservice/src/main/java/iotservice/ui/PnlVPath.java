/*
 * Shows one virtual path as a row in a DlgVPathList. setVPath fills four absolutely positioned
 * labels from HTML templates according to the path's type code, and updateStatis later refreshes
 * only the RX/TX counters. The delete icon asks for confirmation through DlgAlert and then has the
 * owning list remove this panel. The add button is shown only for D2D paths; it opens
 * DlgAddD2DClient and redraws the row when that dialog reports success. vpath starts null, so
 * setVPath must run before updateStatis or the add button can use it.
 */
package iotservice.ui;

import iotservice.device.vpath.VCom;
import iotservice.device.vpath.VNet;
import iotservice.device.vpath.VPath;
import iotservice.device.vpath.VPathD2D;
import iotservice.device.vpath.VThrough;
import iotservice.main.Resource;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import util.EUtil;
import util.Lang;

public class PnlVPath extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * The templates carry %NAME% tokens that are filled with String.replace, which replaces every
	 * occurrence and throws if a replacement value is null.
	 */
	private static String wordVPathName = "<html>%VPTYPE%:<font color='blue'>%SOCKNAME%<font></html>";
	private static String wordRoutTo = "<html>%ROUTTO%:%SOCKNAME%,%STATE%</html>";
	private static String wordVComInfo = "<html>COM%ID%<br />%SOCKTYPE%--RX:%RX%,TX:%TX%</html>";
	private static String wordVThInfo = "<html>%SOCKPROTO%,%ADDR%%PORT%<br />%SOCKTYPE%--RX:%RX%,TX:%TX%</html>";
	private static String wordVNetInfo = "<html>%VNETIP%/%VNETMASK%</html>";
	private JLabel lblVPathName;
	private JLabel lblDevMac;
	private JLabel lblVPathInfo;
	private JLabel lblRoutTo;
	
	/**
	 * The anonymous delete listener passes this reference to removePnl, because inside the
	 * listener `this` is the listener, not the panel.
	 */
	private PnlVPath instance = null;
	private JLabel lblDel;
	/**
	 * Only used in the delete confirmation text; it stays empty until setVPath runs.
	 */
	private String vpathName = "";
	
	public VPath vpath = null;
	private JButton btnAdd;
	
	
	public PnlVPath(final DlgVPathList vpList) {
		instance = this;
		// With no layout manager, each child is placed by the pixel rectangles given to setBounds
		// below.
		this.setLayout(null);
		
		lblVPathName = new JLabel("VCOM:");
		lblVPathName.setFont(new Font("微软雅黑", Font.PLAIN, 18));
		lblVPathName.setBounds(14, 13, 211, 18);
		this.add(lblVPathName);
		
		lblDevMac = new JLabel("ACCF23000001");
		lblDevMac.setBounds(14, 44, 113, 18);
		this.add(lblDevMac);
		
		lblVPathInfo = new JLabel("");
		lblVPathInfo.setBounds(139, 38, 268, 35);
		this.add(lblVPathInfo);
		
		lblRoutTo = new JLabel("Rout to");
		lblRoutTo.setBounds(239, 13, 168, 18);
		this.add(lblRoutTo);
		
		lblDel = new JLabel("");
		lblDel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The icon is dimmed while the mouse is held down; the release handler restores it
				// before asking for confirmation.
				lblDel.setEnabled(false);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				lblDel.setEnabled(true);
				String word = String.format(Lang.ALERTREMOVEVPATH[Lang.lang],vpathName);
				DlgAlert dlg = new DlgAlert(vpList.getBounds(),3,
						Lang.ALERTCONFIRM[Lang.lang],word,null);
				dlg.setVisible(true);
				// removePnl runs only when isCaneled is false once setVisible has returned.
				if(! dlg.isCaneled)
					vpList.removePnl(instance);
			}
		});
		lblDel.setHorizontalAlignment(SwingConstants.CENTER);
		lblDel.setIcon(new ImageIcon(Resource.resFold+"del1.png"));
		lblDel.setBounds(430, 13, 56, 27);
		this.add(lblDel);
		
		btnAdd = new JButton(Lang.ADD[Lang.lang]);
		btnAdd.setFont(new Font("微软雅黑", Font.PLAIN, 10));
		btnAdd.setFocusPainted(false);
		
		btnAdd.setContentAreaFilled(false);
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// type 2: device-to-device path
				if(vpath.type == 2){
					// The cast relies on type 2 being used only for VPathD2D objects; the button
					// is only visible after setVPath has stored such a path.
					VPathD2D vdd = (VPathD2D)vpath;
					DlgAddD2DClient dlg = new DlgAddD2DClient(vpList.getBounds(),vdd);
					dlg.setVisible(true);
					
					// Running setVPath again rebuilds the slave MAC list, so clients added in the
					// dialog appear in the row.
					if(dlg.setok) setVPath(vpath);
				}
			}
		});
		btnAdd.setBounds(430, 44, 56, 27);
		this.add(btnAdd);
		btnAdd.setVisible(false);
	}
	
	public void setVPath(VPath vp){
		vpath = vp;
		// types: 0 = VCOM, 1 = through, 2 = D2D, 3 = VNET; state 4 = connected
		if(vp.type == 0){
			VCom vcom = (VCom)vp;
			// State 4 counts as connected. With supportPLC the text gets a prefix, giving
			// HIGHSPEED-CONNECTED in the current language.
			String state = vcom.state == 4 ? 
					Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang];
			if(vcom.supportPLC && vcom.state == 4)
				state = Lang.HIGHSPEED[Lang.lang]+"-"+state;
			lblVPathName.setText(wordVPathName.replace("%VPTYPE%", Lang.VCOM[Lang.lang])
					.replace("%SOCKNAME%", vcom.sockName));
			lblDevMac.setText(vcom.devMac);
			lblVPathInfo.setText(wordVComInfo.replace("%ID%", vcom.comNo+"")
					.replace("%SOCKTYPE%", vcom.vpTcpSupport?"TCP":"UDP")
					.replace("%RX%", vcom.getStatisRecv()+"")
					.replace("%TX%", vcom.getStatisSend()+""));
			lblRoutTo.setText(wordRoutTo.replace("%ROUTTO%", Lang.ROUT[Lang.lang])
					.replace("%SOCKNAME%", vcom.rout)
					.replace("%STATE%", state));
		}else if(vp.type == 3){
			VNet vnet = (VNet)vp;
			String state = vnet.state == 4 ? 
					Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang];
			if(vnet.supportPLC && vnet.state == 4)
				state = Lang.HIGHSPEED[Lang.lang]+"-"+state;
			lblVPathName.setText(wordVPathName.replace("%VPTYPE%", Lang.VNET[Lang.lang])
					.replace("%SOCKNAME%", vnet.sockName));
			lblDevMac.setText(vnet.devMac);
			// VNet rows have no routing template and no RX/TX counters, which is why updateStatis
			// does not handle type 3.
			lblRoutTo.setText("PLC IP:"+vnet.plcIp);
			lblVPathInfo.setText(wordVNetInfo.replace("%VNETIP%", vnet.vnetIp)
					.replace("%VNETMASK%", vnet.vnetMask));
		}else if(vp.type == 1){
			VThrough vth = (VThrough)vp;
			
			String state = "";
			// A connected path whose socket check fails shows SOCKFAIL. The high-speed prefix is
			// added only when the socket is OK.
			if(vth.state == 4){
				state = Lang.CONNECTED[Lang.lang];
				if(! vth.isVthSockOK()) state = Lang.SOCKFAIL[Lang.lang];
				else if(vth.supportPLC)  state = Lang.HIGHSPEED[Lang.lang]+"-"+state;
			}else 
				state = Lang.DISCONNECT[Lang.lang];
			// connType 1 maps to TCP_CLIENT and 0 to TCP_SERVER; any other value falls back to
			// UDP.
			String connType = "UDP";
			if(vth.connType == 1)
				connType = "TCP_CLIENT";
			else if(vth.connType == 0)
				connType = "TCP_SERVER";
			
			lblVPathName.setText(wordVPathName.replace("%VPTYPE%", Lang.VPATH[Lang.lang])
					.replace("%SOCKNAME%", vth.sockName));
			lblDevMac.setText(vth.devMac);
			lblVPathInfo.setText(wordVThInfo.replace("%RX%", vth.getStatisRecv()+"")
					.replace("%SOCKTYPE%", vth.vpTcpSupport?"TCP":"UDP")
					.replace("%TX%", vth.getStatisSend()+"")
					.replace("%SOCKPROTO%", connType+"")
					.replace("%ADDR%",vth.servAddr+",")
					.replace("%PORT%", vth.servPort+""));
			lblRoutTo.setText(wordRoutTo.replace("%ROUTTO%", Lang.ROUT[Lang.lang])
					.replace("%SOCKNAME%", vth.rout)
					.replace("%STATE%", state));
		}else if(vp.type == 2){
			VPathD2D vdd = (VPathD2D)vp;
			lblVPathName.setText(wordVPathName.replace("%VPTYPE%", Lang.VPD2D[Lang.lang])
					.replace("%SOCKNAME%", vdd.sockName));
			lblDevMac.setText(vdd.devMac);
			lblRoutTo.setText(wordRoutTo.replace("%ROUTTO%", Lang.ROUT[Lang.lang])
					.replace("%SOCKNAME%", vdd.rout)
					.replace("%STATE%", ""));
			// info starts with the VPSLAVE label, so when that label is not blank each MAC is
			// preceded by a semicolon, for example label;MAC1;MAC2. An empty desMacList leaves
			// just the label.
			String info = Lang.VPSLAVE[Lang.lang];
			for(int i=0;i<vdd.desMacList.length;i++){
				if(! EUtil.isBlank(info)) info += ";";
				info += vdd.desMacList[i];
			}
			lblVPathInfo.setText("<html>"+info+"</html>");
		}
		
		// A type code outside 0 to 3 still stores vpath and the name but leaves the labels
		// unchanged.
		vpathName = vp.sockName;
		// a D2D row can take more slave modules (DlgAddD2DClient)
		btnAdd.setVisible(vp.type == 2);
	}
	
	public void updateStatis(){
		// Counters are refreshed only for connected paths (state 4 or above). Otherwise the last
		// shown values stay, and only types 0 and 1 are redrawn.
		if(vpath == null || vpath.state < 4)
			return;
		if(vpath.type == 0){
			VCom vcom = (VCom)vpath;
			lblVPathInfo.setText(wordVComInfo.replace("%ID%", vcom.comNo+"")
					.replace("%SOCKTYPE%", vcom.vpTcpSupport?"TCP":"UDP")
					.replace("%RX%", vcom.getStatisRecv()+"")
					.replace("%TX%", vcom.getStatisSend()+""));
		}else if(vpath.type == 1){
			VThrough vth = (VThrough)vpath;
			String connType = "UDP";
			if(vth.connType == 1)
				connType = "TCP_CLIENT";
			else if(vth.connType == 0)
				connType = "TCP_SERVER";
			lblVPathInfo.setText(wordVThInfo.replace("%RX%", vth.getStatisRecv()+"")
					.replace("%SOCKTYPE%", vth.vpTcpSupport?"TCP":"UDP")
					.replace("%TX%", vth.getStatisSend()+"")
					.replace("%SOCKPROTO%", connType+"")
					.replace("%ADDR%",vth.servAddr+",")
					.replace("%PORT%", vth.servPort+""));
		}
	}
}
