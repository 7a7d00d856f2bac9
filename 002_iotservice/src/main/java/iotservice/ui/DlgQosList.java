/*
 * Edits a device's QoS settings in a modal dialog: the enable mode, the scheduling mode, the
 * upload and download bandwidth, and a table of rules. The table rows mirror device.qosSetup.rules
 * by index, and the edit and delete handlers rely on that. Add, edit and delete change
 * device.qosSetup at once. Confirm validates the bandwidth fields, writes the combo and text
 * values into device.qosSetup, and sends them with doSetQos. combEnableChanged and the table's
 * mouse listener decide which controls are enabled, from the enable choice and the selected row.
 */
package iotservice.ui;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.QosRuleSetup;
import iotservice.device.setup.QosSetup;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import util.EUtil;
import util.Lang;

public class DlgQosList extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtUploadBandWidth;
	private JTextField txtDownloadBandWidth;
	private JTable mainTable;
	private JComboBox<String> combEnable;
	private JComboBox<String> combMode;
	private JButton btnAdd;
	private JButton btnEditRule;
	private JButton btnDelete;
	
	/**
	 * Shared model: the table's row i shows device.qosSetup.rules.get(i).
	 */
	private Device device;
	/**
	 * Set when OK sent the QoS settings; the caller then reads them again.
	 */
	public boolean confirmed = false;

	public DlgQosList(Rectangle bounds,Device dev) {
		device=dev;
		
		setResizable(false);
		setTitle(Lang.QOSEDIT[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));	
		setBounds(100, 100, 945, 592);
		// Passes the caller's centre and this dialog's size to EUtil.uiBoundFit and uses the
		// rectangle it returns.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(),bounds.getCenterY(),getBounds()));			
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		{
			JPanel panel = new JPanel();
			panel.setBounds(0, 0, 927, 107);
			contentPanel.add(panel);
			panel.setLayout(null);
			{
				JLabel lblNewLabel = new JLabel(Lang.ENABLE[Lang.lang]+":");
				lblNewLabel.setBounds(14, 22, 94, 18);
				panel.add(lblNewLabel);
			}
			{
				combEnable = new JComboBox<String>();
				combEnable.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						// A selection change also fires DESELECTED for the old item; reacting only
						// to SELECTED stops combEnableChanged from running twice.
						if(e.getStateChange()==ItemEvent.SELECTED) {
							combEnableChanged();
						}
					}
				});
				
				// The selected index is stored as qosSetup.enable, where 0 means Disable.
				combEnable.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "Upload&Download", "Upload Only", "Download Only"}));
				combEnable.setBounds(199, 19, 150, 24);
				panel.add(combEnable);   	
			}
			{
				JLabel lblNewLabel_1 = new JLabel(Lang.MODE[Lang.lang]+":");
				lblNewLabel_1.setBounds(414, 22, 94, 18);
				panel.add(lblNewLabel_1);  
			}
			{
				combMode = new JComboBox<String>();
				// The selected index is stored as qosSetup.mod.
				combMode.setModel(new DefaultComboBoxModel<String>(new String[] {"SPQ", "DRR", "SPQ+DRR", "SFQ"}));
				combMode.setBounds(591, 19, 150, 24);
				panel.add(combMode);   	
			}
			{
				JLabel lblkbps = new JLabel(Lang.UBW[Lang.lang]+"(kbps):");
				lblkbps.setBounds(14, 59, 163, 18);
				panel.add(lblkbps);
			}
			{
				txtUploadBandWidth = new JTextField();
				txtUploadBandWidth.setBounds(199, 56, 150, 24);
				panel.add(txtUploadBandWidth);
				txtUploadBandWidth.setColumns(10);
			}
			{
				JLabel lblNewLabel_2_1 = new JLabel(Lang.DBW[Lang.lang]+"(kbps):");
				lblNewLabel_2_1.setBounds(414, 59, 163, 18);
				panel.add(lblNewLabel_2_1);
			}
			{
				txtDownloadBandWidth = new JTextField();
				txtDownloadBandWidth.setColumns(10);
				txtDownloadBandWidth.setBounds(591, 56, 150, 24);
				panel.add(txtDownloadBandWidth);
			}
		}			
		{
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBounds(0, 107, 927, 398);
			contentPanel.add(scrollPane);
			
			mainTable=setupTable();
			scrollPane.setViewportView(mainTable);			
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				btnAdd = new JButton(Lang.ADDRULE[Lang.lang]);
				btnAdd.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// No existing rule is passed in. On confirm, the returned qosRule goes to
						// addQosRule, and the object it returns is what the new last table row
						// displays.
						DlgQosRuleEdit dlg=new DlgQosRuleEdit(getBounds(),null);
						dlg.setVisible(true);
						if(dlg.confirmed) {
							if(dlg.qosRule!=null) {
								QosRuleSetup qr=device.qosSetup.addQosRule(dlg.qosRule);
								addOneRow(qr);
							}
						}
					}
				});
				buttonPane.add(btnAdd);
			}
			{
				btnEditRule = new JButton(Lang.EDITRULE[Lang.lang]);
				btnEditRule.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The table row index is used directly as the index into rules.
						int selRow=mainTable.getSelectedRow();
						if(selRow>=0 && selRow<device.qosSetup.rules.size()) {
							QosRuleSetup qr=device.qosSetup.rules.get(selRow);
							DlgQosRuleEdit dlg=new DlgQosRuleEdit(getBounds(),qr);
							dlg.setVisible(true);
							
							// Refreshes the row from qr after the editor closes, whether or not
							// the edit was confirmed.
							updateRow(selRow,qr);
						}
					}
				});
				// Stays disabled until a row is clicked while QoS is not set to Disable.
				btnEditRule.setEnabled(false);				
				buttonPane.add(btnEditRule);
			}
			{
				btnDelete = new JButton(Lang.DELRULE[Lang.lang]);
				btnDelete.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						int selRow=mainTable.getSelectedRow();
						if(selRow>=0 && selRow<device.qosSetup.rules.size()) {							
							QosRuleSetup qr=device.qosSetup.rules.get(selRow);
							// Inserts the rule's name into the localised confirmation text.
							String word=String.format(Lang.ALERTTODELQOSRULE[Lang.lang],qr.name);
							DlgAlert dlg=new DlgAlert(getBounds(),3,Lang.CONFIRM[Lang.lang],word,null);
							dlg.setVisible(true);
							if(!dlg.isCaneled) {
								// Removes the rule and its row at the same index, so the list and
								// the table stay aligned.
								device.qosSetup.rules.remove(selRow);
								DefaultTableModel dtm=(DefaultTableModel)mainTable.getModel();
								dtm.removeRow(selRow);
								// Both branches disable edit and delete, so the user must click a
								// row again before acting on it.
								selRow=mainTable.getSelectedRow();
								if(selRow>=0 && selRow<device.qosSetup.rules.size()) {
									btnEditRule.setEnabled(false);				
									btnDelete.setEnabled(false);
								}
								else {
									btnEditRule.setEnabled(false);				
									btnDelete.setEnabled(false);
								}
							}							
						}
					}
				});
				btnDelete.setEnabled(false);				
				buttonPane.add(btnDelete);
			}			
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {						
						// Validation runs first, so nothing is written to device.qosSetup when a
						// bandwidth field is not numeric.
						if(!updateCheck())return;
						
						device.qosSetup.enable=combEnable.getSelectedIndex();
						device.qosSetup.mod=combMode.getSelectedIndex();		
						device.qosSetup.ubw=EUtil.strToi(txtUploadBandWidth.getText());
						device.qosSetup.dbw=EUtil.strToi(txtDownloadBandWidth.getText());
						
						// The waiting view is hidden in the callback, and the success alert
						// appears only when state is 0.
						Waiting.showView(getBounds(),10000, null,null);
						device.doSetQos(new JcmdCB() {
							@Override
							public void cb(int state) {								
								Waiting.hideView();									
								if(state==0) {
									DlgAlert dlg=new DlgAlert(getBounds(),2,Lang.INFOMATION[Lang.lang],Lang.ALERTQOSUPDATEOK[Lang.lang],null);
									dlg.setVisible(true);
								}
							}
						});

						// The dialog closes straight after the request is sent, without waiting
						// for the callback.
						confirmed = true;
						setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Rule changes were already made in device.qosSetup. Cancel requests the
						// device's QoS config again with an empty callback and closes without
						// setting confirmed.
						device.doGetQosConfig(5000,new JcmdCB() {							
							@Override
							public void cb(int state) {
								
							}
						});
						
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}			
			
		}
		
		init();
	}
	
	/**
	 * Column order here fixes the indices 0 to 9 used by addOneRow and updateRow. Cells are
	 * read-only, so rules change only through the dialogs.
	 */
	private JTable setupTable() {
        Object[] columnNames={Lang.NAME[Lang.lang],Lang.DIR[Lang.lang],Lang.AF[Lang.lang],"MAC",Lang.SIP[Lang.lang],
        		Lang.DIP[Lang.lang],Lang.PLEN[Lang.lang],Lang.PROTO[Lang.lang],"DSCP","Remark"};
        Object[][] rowData={};

        DefaultTableModel model= new DefaultTableModel(rowData, columnNames){
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        JTable table=new JTable (model);
        table.setModel(model);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {				
				// Any click except the right button recomputes whether edit and delete apply. They
				// do only when QoS is not Disable and the selected row is a valid rules index.
				if(e.getButton()!=MouseEvent.BUTTON3) {
					int selRow=mainTable.getSelectedRow();
					if(combEnable.getSelectedIndex()!=0 && selRow>=0 && selRow<device.qosSetup.rules.size()) {
						btnEditRule.setEnabled(true);				
						btnDelete.setEnabled(true);
					}
					else {
						btnEditRule.setEnabled(false);				
						btnDelete.setEnabled(false);
					}
				}
			}
		}); 
        
        table.setRowHeight(18);     
        table.getColumnModel().getColumn(0).setPreferredWidth(25);  //NAME
        table.getColumnModel().getColumn(1).setPreferredWidth(25);  //DIR
        table.getColumnModel().getColumn(2).setPreferredWidth(25);  //AF
        table.getColumnModel().getColumn(3).setPreferredWidth(80);  //MAC 
        table.getColumnModel().getColumn(4).setPreferredWidth(100);  //SIP                
        table.getColumnModel().getColumn(5).setPreferredWidth(100);  //DIP
        table.getColumnModel().getColumn(6).setPreferredWidth(50);  //PLEN
        table.getColumnModel().getColumn(7).setPreferredWidth(200);  //PROTO
        table.getColumnModel().getColumn(8).setPreferredWidth(25);  //DSCP
        table.getColumnModel().getColumn(9).setPreferredWidth(25);  //Remark

        return table;
	}
	
	/**
	 * Runs after every control exists, because combEnableChanged touches the buttons and the
	 * table.
	 */
	private void init() {
		QosSetup qs=device.qosSetup;
		
		combEnable.setSelectedIndex(qs.enable);	
		
		// Called explicitly because setSelectedIndex fires no event when the index does not
		// change. With enable 0, the combo is already at 0, and the Disable state would otherwise
		// never be applied.
		combEnableChanged();
		
		combMode.setSelectedIndex(qs.mod);
		txtUploadBandWidth.setText(""+qs.ubw);
		txtDownloadBandWidth.setText(""+qs.dbw);
		
		ArrayList<QosRuleSetup> qrList=qs.rules;
		// With a null or empty list the table stays empty.
		if(qrList==null || qrList.size()<=0)return;
		for(QosRuleSetup qr:qrList) {
			addOneRow(qr);
		}			
	}
	/**
	 * 0 is UP; every other value is shown as DOWN.
	 */
	private String dirConvertTo(int dir) {
		if(dir==0) return "UP";
		else return "DOWN";
	}
	/**
	 * 1, 2 and 4 have names; any other value, such as 3, shows as Middle.
	 */
	private String afConvertTo(int af) {
		if(af==1)return "Highest";
		else if(af==2)return "High";
		else if(af==4)return "Low";
		else return "Middle";
	}
	/**
	 * Codes 1 to 4 are TCP, UDP, ICMP and APP; anything else shows as NONE.
	 */
	private String proConvertTo(int pro) {
		if(pro==1)return "TCP";
		else if(pro==2)return "UDP";
		else if(pro==3)return "ICMP";
		else if(pro==4)return "APP";
		else return "NONE";
	}
	/**
	 * Formats cells exactly as addOneRow does, but overwrites an existing row. For example, pro 1
	 * with sprf 80, sprt 80 and dprf -1 gives "TCP- sp:80-80", because a port range is shown only
	 * when both ends are 0 or more.
	 */
	private void updateRow(int idx,QosRuleSetup qr) {
		DefaultTableModel model=(DefaultTableModel)mainTable.getModel();
		model.setValueAt(qr.name, idx, 0);
		model.setValueAt(dirConvertTo(qr.dir), idx, 1);
		model.setValueAt(afConvertTo(qr.af), idx, 2);
		model.setValueAt(qr.mac, idx, 3);
		model.setValueAt(qr.sip, idx, 4);		
		model.setValueAt(qr.dip, idx, 5);
		model.setValueAt((qr.plfr+"-"+qr.plto), idx, 6);
		String tmp=proConvertTo(qr.pro)+"-";
		if(qr.pro==1 || qr.pro==2) {
			if(qr.sprf>=0 && qr.sprt>=0)tmp+=" sp:"+qr.sprf+"-"+qr.sprt;
			if(qr.dprf>=0 && qr.dprt>=0)tmp+=" dp:"+qr.dprf+"-"+qr.dprt;
		}
		else if(qr.pro==4) {
			// No space is inserted here, so an APP rule reads like "APP-app:name".
			if(!EUtil.isBlank(qr.app))tmp+="app:"+qr.app;
		}
		model.setValueAt(tmp, idx, 7);		
		model.setValueAt(qr.dscp, idx, 8);
		model.setValueAt(qr.remark, idx, 9);
	}	
	private void addOneRow(QosRuleSetup qr) {
		DefaultTableModel model=(DefaultTableModel)mainTable.getModel();
        // All ten slots are overwritten below, so these header strings never appear in a row.
        Object[] rowData={Lang.NAME[Lang.lang],Lang.DIR[Lang.lang],Lang.AF[Lang.lang],"MAC",Lang.SIP[Lang.lang],
        		Lang.DIP[Lang.lang],Lang.PLEN[Lang.lang],Lang.PROTO[Lang.lang],"DSCP","Remark"};
        
        rowData[0]=qr.name;
        rowData[1]=dirConvertTo(qr.dir);
        rowData[2]=afConvertTo(qr.af);
        rowData[3]=qr.mac;
        rowData[4]=qr.sip;
        rowData[5]=qr.dip;
        // Packet length is shown as plfr-plto, e.g. "64-1500".
        rowData[6]=qr.plfr+"-"+qr.plto;
        rowData[7]=proConvertTo(qr.pro)+"-";
        if(qr.pro==1 || qr.pro==2) {
			if(qr.sprf>=0 && qr.sprt>=0)rowData[7]+=" sp:"+qr.sprf+"-"+qr.sprt;
			if(qr.dprf>=0 && qr.dprt>=0)rowData[7]+=" dp:"+qr.dprf+"-"+qr.dprt;
		}
		else if(qr.pro==4) {
			if(!EUtil.isBlank(qr.app))rowData[7]+="app:"+qr.app;
		}
        rowData[8]=qr.dscp;
        rowData[9]=qr.remark;
        
        model.addRow(rowData);
	}
	/**
	 * Disable locks the mode, both bandwidth fields and all three rule buttons. Otherwise Add is
	 * enabled, and Edit and Delete follow the current selection.
	 */
	private void combEnableChanged() {
		int sel=combEnable.getSelectedIndex();
		if(sel==0) {
			combMode.setEnabled(false);
			EUtil.textDisable(txtDownloadBandWidth);
			EUtil.textDisable(txtUploadBandWidth);
			btnAdd.setEnabled(false);				
			btnEditRule.setEnabled(false);				
			btnDelete.setEnabled(false);
		}
		else {
			combMode.setEnabled(true);
			EUtil.textEnable(txtDownloadBandWidth);
			EUtil.textEnable(txtUploadBandWidth);
			btnAdd.setEnabled(true);
			
			int selRow=mainTable.getSelectedRow();
			if(selRow>=0 && selRow<device.qosSetup.rules.size()) {
				btnEditRule.setEnabled(true);				
				btnDelete.setEnabled(true);
			}
			else {
				btnEditRule.setEnabled(false);				
				btnDelete.setEnabled(false);
			}				
		}
	}
	/**
	 * Checks download before upload; the first non-numeric field shows its alert and stops the
	 * check.
	 */
	private boolean updateCheck() {
		String txt;
		
		txt=txtDownloadBandWidth.getText();
		if(!EUtil.isNumber(txt)) {
			String []word= {"Download BW shall be numbers!"
					,"下行带宽输入应该全数字"};			
						
			DlgAlert.showCheckAlert(word[Lang.lang],getBounds());
			return false;
		}
		
		txt=txtUploadBandWidth.getText();
		if(!EUtil.isNumber(txt)) {
			String []word= {"Upload BW shall be numbers!"
					,"上行带宽输入应该全数字"};			
						
			DlgAlert.showCheckAlert(word[Lang.lang],getBounds());			
			return false;
		}
		
		return true;
	}
}
