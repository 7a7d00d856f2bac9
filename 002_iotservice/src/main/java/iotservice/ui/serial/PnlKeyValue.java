/*
 * One key/value row of a parameter editor: a label plus either a text field or a combo box drawn
 * at the same spot. A setKeyValue overload loads an int, string or boolean value, resolves the
 * label through HisParaManager and decides which editor to show. getKeyValue later reads the
 * visible editor back into valueInt, valueStr or valueBool according to type.
 */
package iotservice.ui.serial;

import iotservice.ui.hispara.HisParaManager;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.EUtil;
import util.Lang;

public class PnlKeyValue extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField txtValue;
	private JComboBox <String> combSel;
	private JLabel lblKey;
	
	public String keyName;
	public String key;
	/**
	 * In getKeyValue: 0 int, 1 string, 2 space-separated hex bytes, 3 boolean.
	 */
	public int type;
	
	public int valueInt ;
	public String valueStr ;
	public boolean valueBool ;
	/**
	 * Bytes per 0x group when showing a type-2 value; 0 or less shows the raw string.
	 */
	public int hexShow;
	
	/**
	 * True when the combo box is the active editor; getKeyValue reads from it instead of the text
	 * field.
	 */
	public boolean isSel;
	
	// parameter table type passed to HisParaManager lookups
	public int hfHisType = 0;
	
	public PnlKeyValue(int hfHisType) {
		this.hfHisType = hfHisType;
		
		setLayout(null);
		
		lblKey = new JLabel("Key:");
		lblKey.setBounds(14, 13, 108, 18);
		add(lblKey);
		
		txtValue = new JTextField();
		txtValue.setBounds(136, 10, 231, 24);
		txtValue.setColumns(10);
		add(txtValue);
		
		combSel = new JComboBox<>();
		// Shares the text field's bounds, so only visibility decides which editor the user sees.
		combSel.setBounds(136, 10, 231, 24);
		add(combSel);
		combSel.setVisible(false);

	}
	
	private boolean setifSel (String key){
		HisParaManager spm = HisParaManager.sharedInstance();
		
		boolean isSel = false;
		if(spm.isSelect(hfHisType, key)){
			isSel = true;
		}
		
		if(isSel){
			txtValue.setVisible(false);
			combSel.setVisible(true);
		}else{
			txtValue.setVisible(true);
			combSel.setVisible(false);
		}
		
		return isSel;
	}
	private String getKeyName(String key){
		HisParaManager spm = HisParaManager.sharedInstance();
		String[] names = spm.getNames(hfHisType, key);
		// The names array is indexed by Lang.lang. With fewer than two entries this returns null
		// and the caller falls back to its own name.
		if(names != null && names.length >=2){
			return names [Lang.lang];
		}
		
		return null;
	}
	
	public  void setKeyValue (String key,String keyName,int type, int value){
		isSel = setifSel (key); 

		this.key = key;
		this.keyName = getKeyName (key);
		// Label priority: the HisParaManager name, then the passed keyName, then the raw key.
		if(EUtil.isBlank(this.keyName)){
			this.keyName = keyName;
		}
		if(EUtil.isBlank(this.keyName)){
			this.keyName = key;
		}
		this.type = type;
		this.valueInt = value;

		lblKey.setText(this.keyName);

		if(!isSel){
			txtValue.setText(""+value);
		}else{
			HisParaManager spm = HisParaManager.sharedInstance();
			
			String[] sels = spm.getSelWords(hfHisType, key);
			if(sels.length >0){
				combSel.setModel(new DefaultComboBoxModel<>(sels));
				// If the stored value has no matching word, the first choice is selected instead.
				String sel = spm.getSelItem(hfHisType, key, value);
				if(sel != null){
					combSel.setSelectedItem(sel);
				}else{
					combSel.setSelectedIndex(0);
				}
			}
		}
		
		// FLASHMAGIC is shown in the text field but cannot be edited.
		if(key.equals("FLASHMAGIC")){
			txtValue.setEnabled(false);
			return;
		}
		txtValue.setEnabled(true);
	}
	public  void setKeyValue (String key,String keyName,int type, String value, int hexShow){
		this.key = key;
		this.keyName = getKeyName (key);
		if(EUtil.isBlank(this.keyName)){
			this.keyName = keyName;
		}
		if(EUtil.isBlank(this.keyName)){
			this.keyName = key;
		}
		this.type = type;
		this.valueStr = value;

		lblKey.setText(this.keyName);

		this.hexShow = hexShow;
		// Groups hexShow bytes per 0x item, with a shorter last group. Example: "01 02 03 04 05"
		// with hexShow 2 becomes "0x0102:0x0304:0x05".
		if(type ==2 && hexShow >0){
			String txt = "";
			String[] bytes = value.split(" ");
			String bb = "";
			for(int i=0;i < bytes.length;i++){
				bb = bb+bytes[i];
				if(i % hexShow == hexShow-1){
					if(txt.equals("")){
						txt = txt+"0x"+bb;
					}else{
						txt = txt+":0x"+bb;
					}
					bb = "";
				}
			}
			if(!bb.equals("")){
				if(txt.equals("")){
					txt = txt+"0x"+bb;
				}else{
					txt = txt+":0x"+bb;
				}
			}
			
			txtValue.setText(txt);

		}else{
			txtValue.setText(value);
		}
		
		
	}
	public void setKeyValue (String key,String keyName,int type, boolean value){
		this.key = key;
		this.keyName = getKeyName (key);
		if(EUtil.isBlank(this.keyName)){
			this.keyName = keyName;
		}
		if(EUtil.isBlank(this.keyName)){
			this.keyName = key;
		}
		this.type = type;
		this.valueBool = value;
		
		lblKey.setText(this.keyName);
		
		txtValue.setVisible(false);
		isSel = true;
		combSel.setVisible(true);
		
		String[] sels = {"false","true"};
		combSel.setModel(new DefaultComboBoxModel<>(sels));
		combSel.setSelectedIndex(value?1:0);

	}
	
	public void updateKeyName (String keyName){
		this.keyName = keyName;
		lblKey.setText(keyName);
	}
	
	public void getKeyValue (){
		HisParaManager spm = HisParaManager.sharedInstance();
		
		if(type == 0){
			if(isSel){
				String sel = (String)combSel.getSelectedItem();
				valueInt = spm.getSelValue(hfHisType, key, sel);
			}else{
				valueInt = EUtil.strToi(txtValue.getText());
			}
		}else if(type == 1){
			valueStr = txtValue.getText();
		}else if(type == 2){
			if(hexShow > 0){
				String txt = txtValue.getText();
				// Reverses the display format: each 0x item is split into bytes by toHexStr and
				// the pieces are concatenated, so "0x0102:0x05" becomes "01 02 05 " with a
				// trailing space.
				String bbs [] = txt.split(":");
				valueStr = "";
				for(int i=0;i < bbs.length;i ++){
					valueStr = valueStr+toHexStr(bbs[i]);
				}
			}else{
				valueStr = txtValue.getText();
			}
		}else if(type == 3){
			if(isSel){
				// Index 0 is "false"; any other index is true.
				valueBool = combSel.getSelectedIndex() == 0?false:true;
			}else{
				int val = EUtil.strToi(txtValue.getText());
				valueBool = val != 0?true:false;
			}
		}
	}

	private String toHexStr (String b){
		String ret = "";

		b = b.trim();
		if(b.indexOf("0x") == 0 || b.indexOf("0X") == 0){
			b = b.substring(2, b.length());
		}

		// Takes two digits at a time from the right, so an odd-length item keeps a single leading
		// digit: "123" gives "1 23 ".
		while(b != null && !b.equals("")){
			String sub = "";
			if(b.length() == 1){
				sub = b;
				b = "";
			}else{
				sub = b.substring(b.length()-2, b.length());
				b = b.substring(0, b.length()-2);
			}

			ret = sub +" "+ret;
		}

		return ret;
	}
}
