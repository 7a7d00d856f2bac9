/*
 * Shows a modal dialog where the user picks whitelist or blacklist and types a list of MAC
 * addresses. The constructor fills the combo box and text area from the type and macList it is
 * given. Confirm passes the text through getValues, which normalises separators, checks every
 * address with checkMacList and checkOneMac, and writes the results back into the public type and
 * macList fields. The caller reads those fields, plus confirmed, after setVisible returns.
 */
package iotservice.ui;

import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgOutRule extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JComboBox<String> combType;
	private JTextArea txtMacList;
	
	/**
	 * 1 means whitelist and any other value selects blacklist on entry; after a confirmed close it
	 * is 1 or 2.
	 */
	public int type;
	/**
	 * Replaced on confirm by the validated, upper-cased tokens; left as passed in otherwise.
	 */
	public String[] macList;
	
	public boolean confirmed=false;	

	/**
	 * Create the dialog.
	 */
	public DlgOutRule(Rectangle bounds,int type,String[] macList) {
		this.type=type;
		this.macList=macList;
		
		setResizable(false);
		setTitle(Lang.INTERNETACCESS[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));	
		setBounds(100, 100, 462, 368);		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		{
			JLabel lblNewLabel = new JLabel(Lang.TYPE[Lang.lang]+":");
			lblNewLabel.setBounds(31, 33, 91, 18);
			contentPanel.add(lblNewLabel);
		}
		{
			combType = new JComboBox<String>();
			combType.setModel(new DefaultComboBoxModel<String>(new String[] {Lang.WHILTELIST[Lang.lang],Lang.BLACKLIST[Lang.lang]}));
			combType.setBounds(136, 30, 294, 24);
			contentPanel.add(combType);   	
			
			// Combo index 0 is whitelist, so type 1 maps to index 0 and every other type falls to
			// blacklist.
			if(type==1)combType.setSelectedIndex(0);
			else combType.setSelectedIndex(1);
			
		}
		{
			JLabel lblMacList = new JLabel(Lang.MACLIST[Lang.lang]+":");
			lblMacList.setBounds(31, 76, 399, 18);
			contentPanel.add(lblMacList);  
		}		
		{
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBounds(31, 125, 399, 143);
			contentPanel.add(scrollPane);

			txtMacList = new JTextArea();
			scrollPane.setViewportView(txtMacList);
			txtMacList.setWrapStyleWord(true);
			txtMacList.setLineWrap(true);
			txtMacList.setText("");
			// Joins the addresses upper-cased with a space after each, so
			// ["ac:cf:23:00:00:01","ac:cf:23:00:00:02"] becomes "AC:CF:23:00:00:01
			// AC:CF:23:00:00:02 ".
			if(macList!=null && macList.length>0) {
				String str="";
				for(int i=0;i<macList.length;i++) {
					str+=macList[i].toUpperCase()+" ";
				}
				txtMacList.setText(str);
			}
		}
		{
			JLabel lblEgAccfAccf = new JLabel(" eg. AC:CF:23:00:00:01 AC:CF:23:00:00:02");
			lblEgAccfAccf.setBounds(31, 98, 399, 18);
			contentPanel.add(lblEgAccfAccf);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The dialog stays open when validation fails, so the user can correct the
						// text after the alert.
						if(getValues()) {
							confirmed=true;
							setVisible(false);
						}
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
						// Cancel does not restore type, which a rejected confirm may already have
						// set from the combo box.
						confirmed=false;
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
			
		}		
	}
	
	/**
	 * Sets type to the combo index plus one, so whitelist gives 1 and blacklist gives 2, matching
	 * the constructor's mapping. It updates macList only when every token passes the check.
	 */
	private boolean getValues() {
		type=combType.getSelectedIndex()+1;
		// Commas, semicolons and runs of whitespace become single spaces, so "A,B;C" splits the
		// same as "A B C".
		String str=txtMacList.getText().toUpperCase().replace(",", " ").replace(";", " ").replaceAll("\\s+", " ").trim();
		if(checkMacList(str)) {
			macList=str.split(" ");
			return true;
		}
		else {
			String []word= {"Wrong Input! MAC format shall be: AC:CF:23:00:00:01 AC:CF:23:00:00:02"
					,"输入错误! MAC格式应为: AC:CF:23:00:00:01 AC:CF:23:00:00:02"}; 
			
			
			DlgAlert dlg=new DlgAlert(getBounds(),1,Lang.ALERT[Lang.lang],word[Lang.lang],null);
			dlg.setVisible(true);
			return false;
		}
	}
	/**
	 * Empty text splits into one empty token, which fails checkOneMac, so an empty list is
	 * rejected.
	 */
	private boolean checkMacList(String str) {
		String[]splits=str.split(" ");
		if(splits.length<=0)return false;
		for(int i=0;i<splits.length;i++) {
			String mac=splits[i];
			if(!checkOneMac(mac)) {
				return false;
			}
		}
		return true;
	}	
	/**
	 * Needs exactly six colon-separated groups, each two characters long and accepted by
	 * EUtil.isHexByte; "AC:CF:23:0:00:01" fails on the one-character group.
	 */
	private boolean checkOneMac(String mac) {
		String[] splits=mac.split(":");
		if(splits.length==6) {
			for(int i=0;i<splits.length;i++) {
				if(splits[i].length()!=2 || !EUtil.isHexByte(splits[i])) {					
					return false;
				}
			}
			return true;
		}
		return false;
	}	
}
