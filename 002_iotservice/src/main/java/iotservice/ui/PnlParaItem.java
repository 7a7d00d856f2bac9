/*
 * Provides one editable parameter row: a name field, a type combo (NUM, STRSTR, STRHEX, BOOL), a
 * value field, and a delete button that calls fatherDlg.delItem with the row's itemId. The
 * constructor stores key and type and builds the controls. It disables delete when HisParaManager
 * has a profile for hfHisType, then init fills the name from HisParaManager if a key was given.
 * Values go in through the setValue overloads and come out either as typed fields through
 * getKeyValue or as a JSON object through getJsonValue.
 */
package iotservice.ui;

import iotservice.main.Resource;
import iotservice.ui.hispara.HisParaManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.Lang;

public class PnlParaItem extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * These values match the combo's index order, so a type can be used directly as a selected
	 * index.
	 */
	public static final int TYPE_NUMBER = 0;
	public static final int TYPE_STRSTR = 1;
	public static final int TYPE_STRHEX = 2;
	public static final int TYPE_BOOLEAN= 3;
	
	private JTextField txtValue;
	private JTextField txtParaName;
	private JComboBox<String> combType;
	private JButton btnDel;
	
	//key
	public String key;
	//if key exist return keyName
		//return null else
	public String keyName;
	//value types
	public int type;
	public int valueInt;
	public String valueStr;
	public boolean valueBool;
	
	public int hfHisType = 0;
	/**
	 * Lowered by decId; the delete button reads the current value at click time, not the value
	 * from construction.
	 */
	private int itemId;
	/**
	 * Create the panel.
	 */
	public PnlParaItem(int hfHisType, String key, int type, final DlgHisPara fatherDlg, int itemId) {
		this.hfHisType = hfHisType;
		this.key = key;
		this.type = type;
		this.itemId = itemId;

		setLayout(null);
		setBounds(0, 0, 596, 40);
		
		
		combType = new JComboBox<String>();
		combType.setModel(new DefaultComboBoxModel<String>(new String[] {"NUM", "STRSTR", "STRHEX", "BOOL"}));
		combType.setSelectedIndex(0);
		combType.setBounds(132, 10, 109, 24);
		add(combType);

		txtValue = new JTextField();
		txtValue.setBounds(242, 10, 304, 24);
		add(txtValue);
		txtValue.setColumns(10);

		
		btnDel = new JButton("");
		btnDel.setIcon(new ImageIcon(Resource.resFold+"del1.png"));
		btnDel.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				fatherDlg.delItem(PnlParaItem.this.itemId);
			}
			
		});
		btnDel.setForeground(Color.RED);
		btnDel.setBounds(546, 7, 30, 30);
		add(btnDel);
		
		HisParaManager hpMan = HisParaManager.sharedInstance();
		if( hpMan.hasHisParaProfile(hfHisType) ){
			btnDel.setEnabled(false);
		}
		
		
		txtParaName = new JTextField();
		// "Para Name" acts as a placeholder; getJsonValue treats a row whose name is still this
		// text as unset.
		txtParaName.setText("Para Name");
		txtParaName.setBounds(14, 10, 117, 24);
		add(txtParaName);
		txtParaName.setColumns(10);
		
		
		init( key, type);
	}
	
	public void decId(){
		this.itemId --;
	}
	
	private void init(String key, int type){
		// A null or empty key leaves the placeholder name and the NUM type in place.
		if( key == null || key.equals("") ) return;
		
		HisParaManager spm = HisParaManager.sharedInstance();
		// getNames returns one name per language, indexed by Lang.lang.
		keyName = spm.getNames(hfHisType, key)[Lang.lang];
		
		txtParaName.setText(keyName);
		
		// Out-of-range types fall back to NUM; for example, type 5 selects index 0.
		if( type >= 0 && type <= 3 ){
			combType.setSelectedIndex(type);
		}else{
			combType.setSelectedIndex(0);
		}
	}
	
	
	
	public void setValue(String value){
		valueStr = value;
		txtValue.setText(value);
	}
	
	public void setValue(int value){
		valueInt = value;
		txtValue.setText(""+value);
	}
	
	public void setValue(boolean value){
		valueBool = value;
		// Booleans are shown as 1 or 0, so getKeyValue's strToi turns "1" back into true.
		txtValue.setText(""+(value?1:0));
	}
	
	
	/**
	 * Parses by the type field given at construction, not by the combo's current selection, so
	 * changing the combo does not change how the value is read here.
	 */
	public void getKeyValue(){
		if( type == TYPE_NUMBER ){
			valueInt = EUtil.strToi(txtValue.getText());
		}else if( type == TYPE_STRSTR ){
			valueStr = txtValue.getText();
		}else if( type == TYPE_STRHEX ){
			valueStr = txtValue.getText();
		}else if( type == TYPE_BOOLEAN ){
			int val = EUtil.strToi(txtValue.getText());
			// Any nonzero number counts as true; for example, "2" gives true and "0" gives false.
			valueBool = (val!=0)?true:false;
		}
	}
	
	
	
	
	@Override
	public String getName(){
		if( EUtil.isBlank(key) ){
			key = txtParaName.getText();
		}
		return key;
	}
	
	public int getType(){
		return combType.getSelectedIndex();
	}
	
	public String getValue(){
		return txtValue.getText();
	}
	
	public JSONObject getJsonValue(){
		// Returns null for an unnamed row or a blank value. Otherwise Type is the combo index and
		// Value is the raw text, unparsed.
		if( getName().equals("Para Name") || EUtil.isBlank(txtValue.getText()) ) return null; 
		
		JSONObject json = new JSONObject();
		try {
			json.put("Type", getType());
			json.put("Key", getName());
			json.put("Value", getValue());
			
			return json;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
