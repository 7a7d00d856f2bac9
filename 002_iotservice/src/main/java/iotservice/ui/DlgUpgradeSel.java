/*
 * Shows a modal dialog where the user picks a device type and a version, each list headed by an
 * "All" entry, and hands the choice back through public fields once the dialog closes. The
 * constructor lays out fixed-position controls, then init fills the type list from DevManager and
 * calls combDevTypeChanged to build the matching version list. The type combo's item listener
 * rebuilds the version list whenever another type is selected. Confirm sets confirmed and copies
 * both selections into devType and version; cancel only hides the dialog. Because the dialog is
 * modal, the caller reads these fields after setVisible(true) returns.
 */
package iotservice.ui;

import iotservice.device.DevManager;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgUpgradeSel extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JComboBox<String> combDevType;
	private JComboBox<String> combVersion;
	
	
	/**
	 * Written only by the confirm button, so devType and version stay null when the dialog is
	 * dismissed any other way.
	 */
	public String devType;
	public String version;
	public boolean confirmed = false;
	
	public DlgUpgradeSel(Rectangle bounds) {
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setModal(true);
		setTitle(Lang.UPGRADESEL[Lang.lang]);
		setBounds(100, 100, 503, 193);
		// The 503x193 size set just above is passed to EUtil.uiBoundFit together with the centre
		// of the caller's bounds, which gives the final placement.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblDevtypeSelect = new JLabel(Lang.DEVTYPE[Lang.lang]+":");
		lblDevtypeSelect.setBounds(27, 28, 144, 18);
		contentPanel.add(lblDevtypeSelect);
		
		combDevType = new JComboBox<String>();
		combDevType.setBounds(174, 25, 280, 24);
		contentPanel.add(combDevType);
		combDevType.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// A selection change fires both a DESELECTED and a SELECTED event, so filtering on
				// SELECTED rebuilds the version list once per change.
				if( e.getStateChange() == ItemEvent.SELECTED ){
					combDevTypeChanged();
				}
			}
			
		});
		
		
		JLabel lblVersionSelect = new JLabel(Lang.Version[Lang.lang]+":");
		lblVersionSelect.setBounds(27, 62, 144, 18);
		contentPanel.add(lblVersionSelect);
		
		combVersion = new JComboBox<String>();
		combVersion.setBounds(174, 59, 280, 24);
		contentPanel.add(combVersion);
		
		
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
			JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					confirmed = true;
					
					// Either value can be the literal "All" placeholder at index 0 rather than a
					// real type or version.
					devType = (String) combDevType.getSelectedItem();
					version = (String) combVersion.getSelectedItem();
					
					setVisible(false);
				}
			});
			okButton.setActionCommand("OK");
			buttonPane.add(okButton);
			getRootPane().setDefaultButton(okButton);
		
			JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			cancelButton.setActionCommand("Cancel");
			buttonPane.add(cancelButton);
		
		
		// Filling the lists must come after both combos exist, because combDevTypeChanged touches
		// combVersion.
		init();
		
		
	}
	
	/**
	 * Builds the type list from DevManager, with "All" placed first. It then calls
	 * combDevTypeChanged directly, so the version list is filled even when no selection event
	 * fires.
	 */
	private void init(){
		DevManager devMan = DevManager.sharedInstance();
		ArrayList<String> devTypeList = devMan.getDevTypeList();
		
		// One extra slot holds "All" at index 0; for example, two known types give an array of
		// three: "All", type1, type2.
		String[] strList = new String[devTypeList.size()+1];
		strList[0] = "All";
		for(int i=0; i < devTypeList.size(); i++){
			strList[i+1] = devTypeList.get(i);
		}
		
		combDevType.setModel(new DefaultComboBoxModel<String>(strList));
		combDevType.setSelectedIndex(0);
		
		combDevTypeChanged();
	}
	
	/**
	 * Asks DevManager for the versions of the selected type string, which may itself be "All". It
	 * prefixes "All" in the same way as init and resets the selection to that first entry.
	 */
	private void combDevTypeChanged(){
		String type = (String) combDevType.getSelectedItem();
		DevManager devMan = DevManager.sharedInstance();
		ArrayList<String> verList = devMan.getDevVersionList(type);
		
		String[] strList = new String[verList.size()+1];
		strList[0] = "All";
		for(int i=0; i < verList.size(); i++){
			strList[i+1] = verList.get(i);
		}
		combVersion.setModel(new DefaultComboBoxModel<String>(strList));
		combVersion.setSelectedIndex(0);
		
		
		// While type "All" is chosen, the version combo stays disabled at index 0, so a confirm
		// then always returns version "All".
		if( combDevType.getSelectedIndex() == 0 ){
			combVersion.setEnabled(false);
		}else{
			combVersion.setEnabled(true);
		}
	}
	

}
