/*
 * Modal About dialog centred on a caller-supplied rectangle, showing an icon, the tool version,
 * the virtual COM driver version, a name and a clickable link. Before the name and link labels are
 * built, the constructor calls init to read overrides from a key=value text file in the resource
 * folder, picking keys that match the current Lang.lang. Any value still null or empty afterwards
 * falls back to the Lang tables. The close button only hides the dialog; it does not dispose it.
 */
package iotservice.ui;

import iotservice.IOTService;
import iotservice.main.DriverInfo;
import iotservice.main.Resource;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import util.Lang;

public class DlgAbout extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private DlgAbout thisInstance = null;
	private JLabel lblCustomerName;
	private LinkLabel lblUrl;
	String custName = null;
	String custUrl = null;
	String custUrlText = null;

	/**
	 * Create the dialog.
	 */
	public DlgAbout(Rectangle bounds) {
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setTitle(Lang.ABOUT[Lang.lang]);
		setModal(true);
		// Centre the fixed 420x160 dialog on the caller's bounds, e.g. a centre of (600,400) gives
		// an origin of (390,320).
		int centx = (int) bounds.getCenterX();
		int centy = (int) bounds.getCenterY();
		int width = 420;
		int height = 160;
		setBounds(centx - (width / 2), centy - (height / 2), width, height);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblNewLabel = new JLabel("");
		lblNewLabel.setIcon(new ImageIcon(Resource.resFold + "iot_about.png"));
		lblNewLabel.setBounds(23, 21, 80, 80);
		contentPanel.add(lblNewLabel);
		
		JLabel lblEportToolV = new JLabel(Lang.EPTOOL[Lang.lang] + " " + IOTService.version);
		lblEportToolV.setFont(new Font("微软雅黑", Font.BOLD, 14));
		lblEportToolV.setBounds(130, 13, 209, 27);
		contentPanel.add(lblEportToolV);
		
		// init must run before the fallback checks and label creation so file values take
		// precedence and the labels show the final strings.
		init();
		// Covers both a missing file (fields stay null) and a key present with an empty value.
		if (custName == null || custName.equals("")){
			custName = Lang.HIFLYING[Lang.lang];
		}
		if (custUrlText == null || custUrlText.equals("")){
			custUrlText = Lang.HIFLYINGURL[Lang.lang];
		}
		if (custUrl == null || custUrl.equals("")){
			custUrl = Lang.HIFLYINGURL[Lang.lang];
		}
		
		
		System.out.println("custName:"+custName);
		
		lblCustomerName = new JLabel(custName);
		lblCustomerName.setBounds(130, 67, 259, 15);
		contentPanel.add(lblCustomerName);
		lblUrl = new LinkLabel(custUrlText,custUrl);
		lblUrl.setBounds(130, 88, 162, 15);
		contentPanel.add(lblUrl);
		
		JButton btnNewButton = new JButton(Lang.CLOSE[Lang.lang]);
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// thisInstance is assigned at the end of the constructor, which is before any
				// click can reach this listener, so it is non-null here.
				thisInstance.setVisible(false);
			}
		});
		btnNewButton.setBounds(302, 87, 87, 23);
		contentPanel.add(btnNewButton);
		
		DriverInfo di = DriverInfo.sharedInstance();
		JLabel lblDriverVer = new JLabel(Lang.VCOMDRIVER[Lang.lang] + ": " + di.driverVer);
		lblDriverVer.setBounds(130, 46, 162, 15);
		contentPanel.add(lblDriverVer);
		thisInstance = this;
	}
	/**
	 * Reads the customer file line by line; a missing or unreadable file only prints a stack trace
	 * and leaves the fields untouched for the constructor's fallbacks. Lang.lang 1 selects the _CN
	 * keys and 0 the _EN keys, while CUSTOMER_URL applies to every language. Later matching lines
	 * overwrite earlier ones.
	 */
	private void init(){
		File file = new File(Resource.resFold + "CustomerInfo.txt");  
        BufferedReader reader = null;  
        try {    
            reader = new BufferedReader(new FileReader(file));  
    
            String tempString = null; 
    
            while ((tempString = reader.readLine()) != null) { 
            	// Only lines that split into exactly two pieces are used, so a value containing
            	// '=' or a line without one is skipped.
            	String[] splits = tempString.split("=");
            	if(splits.length == 2){
            		if(splits[0].equals("CUSTOMER_NAME_CN")&& Lang.lang == 1){
            			custName = splits[1];
            		}else if(splits[0].equals("CUSTOMER_NAME_EN")&& Lang.lang == 0){
            			custName = splits[1];
            		}else if(splits[0].equals("CUSTOMER_URL_TEXT_CN")&& Lang.lang == 1){
            			custUrlText = splits[1];
            		}else if(splits[0].equals("CUSTOMER_URL_TEXT_EN")&& Lang.lang == 0){
            			custUrlText = splits[1];
            		}else if(splits[0].equals("CUSTOMER_URL")){
            			custUrl = splits[1];
            		}
            	}
            }
      
            reader.close();  
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {    
            e.printStackTrace();  
        } finally {    
            if (reader != null) {
                try {    
                    reader.close();  
                } catch (IOException e) {
                    e.printStackTrace();
                }  
            }
        }
	}
}
