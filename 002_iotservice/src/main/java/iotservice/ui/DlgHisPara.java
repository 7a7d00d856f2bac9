/*
 * Shows a modal dialog for editing a device's parameter list as rows of PnlParaItem panels stacked
 * in a scrolling panel, and for moving a script file to or from the device. Reading from the
 * device fetches a JSON array, and paraParse turns it into kvList, which showWithString rebuilds
 * as rows. Confirm checks the rows for duplicate names and valid values, writes them back as JSON,
 * and then restarts the device. paraItemList, the child order of pnlParas and each row's id must
 * stay in step, because delItem removes by index from all three.
 */
package iotservice.ui;

import iotservice.device.DevSerial;
import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.serial.KeyValue;
import iotservice.main.Resource;
import iotservice.ui.hispara.HisParaManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;
import util.Lang;
import util.LoadFilePack;

public class DlgHisPara extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JButton btnAddPara;
	private ArrayList<PnlParaItem> paraItemList = new ArrayList<PnlParaItem>();
	/**
	 * Each row is 38 pixels tall plus a 1 pixel gap, so row i sits at y = 39*i; the third row (i =
	 * 2) starts at y = 78.
	 */
	private int pnlHeight = 38;
	private int pnlWidth = 595;
	private JPanel pnlParas;
	private JScrollPane scrollPane;
	/**
	 * Set by paraParse from the HFScriptFunciton or HFScriptFunction key, and handed to every new
	 * row and to HisParaManager to choose the matching profile.
	 */
	private int hfHisType = 0;
	/**
	 * Set to true whenever this dialog has sent a restart, so the caller can check it once the
	 * modal dialog returns.
	 */
	public boolean reseted = false;
	/**
	 * Create the dialog.
	 */
	public DlgHisPara(Rectangle bounds, Device dev) {
		setResizable(false);
		setTitle(Lang.EDITHISPARA[Lang.lang]);
		setModal(true);        
        setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));  
		setBounds(100, 100, 823, 383);
		// Keeps the size set on the line above and fits the dialog around the centre of the given
		// bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(),
						getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// The layout is null, so every child below is placed only by its own setBounds.
		contentPanel.setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel.setBounds(616, 13, 187, 322);
		contentPanel.add(panel);
		panel.setLayout(null);
		
		JButton btnReadDev = new JButton(Lang.READDEV[Lang.lang]);
		btnReadDev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ReadFromDevice(dev);
			}
		});
		btnReadDev.setBounds(14, 162, 159, 27);
		panel.add(btnReadDev);
		
		JButton btnReadFile = new JButton(Lang.READFILE[Lang.lang]);
		btnReadFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String fileName = getFileName();
				if (fileName == null || fileName.equals(""))
					return;
				// doLoadScript reads the target path from dev.scriptFileName, so it must be stored
				// first.
				dev.scriptFileName = fileName;
				doLoadScript(dev);
			}
		});
		btnReadFile.setBounds(14, 53, 159, 27);
		panel.add(btnReadFile);
		
		btnAddPara = new JButton(Lang.ADDPARA[Lang.lang]);
		btnAddPara.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A blank row has an empty name, type 0 and an empty value.
				addPnlPara("", 0, "");
			}
		});
		btnAddPara.setBounds(14, 202, 159, 27);
		panel.add(btnAddPara);
		
		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Duplicate names are checked before values, and only the first repeated name is
				// reported.
				String repeatName = checkParaName();
				if (repeatName != null){
					DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang],
							Lang.HISPARAREPEAT[Lang.lang]+repeatName, null);
					dlg.setVisible(true);
					return;
				}
				if (!checkParas()){
					return;
				}
				JSONArray paraList = getJsonParaList();
				Waiting.showView(getBounds(), 10000, null, null);
				dev.doSetFlashPara(5000, new JcmdCB() {
					public void cb(int state) {
						Waiting.hideView();
						// A non-zero state only closes the waiting view; the dialog stays open
						// with no message.
						if (state == 0){
							DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang],
									Lang.CONFIGOKRST[Lang.lang], null);
							// The restart is scheduled before the alert is shown, so it fires 100
							// ms later whatever the user does with the alert.
							delayReset(dev);
							dlg.setVisible(true);
							reseted = true;
							DlgHisPara.this.setVisible(false);
						}
					}
				}, paraList);
			}
		});
		btnConfirm.setBounds(14, 242, 159, 27);
		panel.add(btnConfirm);
		
		JButton btnCancel = new JButton(Lang.CLOSE[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgHisPara.this.setVisible(false);
			}
		});
		btnCancel.setBounds(14, 282, 159, 27);
		panel.add(btnCancel);
		
		JButton btnSaveFile = new JButton(Lang.SAVEFILE[Lang.lang]);
		btnSaveFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String fileName = getFileName();
				if (fileName == null || fileName.equals(""))
					return;
				doUpdate(fileName, dev);
			}
		});
		btnSaveFile.setBounds(14, 13, 159, 27);
		panel.add(btnSaveFile);
		
		JButton btnDelete = new JButton(Lang.DELETESCRIPT[Lang.lang]);
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDelete(dev);
			}
		});
		btnDelete.setBounds(14, 93, 159, 27);
		panel.add(btnDelete);
		
        // For the EG10 serial type only the device read, add, confirm and close buttons stay
        // usable.
        if (DevSerial.getSerialType(dev.status.productID).equals("EG10")){
        	btnReadFile.setEnabled(false);
        	btnSaveFile.setEnabled(false);
        	btnDelete.setEnabled(false);
        }
        
		scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(14, 13, 597, 322);
		contentPanel.add(scrollPane);
		
		pnlParas = new JPanel();
		scrollPane.setViewportView(pnlParas);
		pnlParas.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		// With a null layout the scroll pane sizes its view from the preferred size, which the add
		// and delete methods update by hand.
		pnlParas.setLayout(null);
	}
	
	/**
	 * Validates each row in order and stops at the first failure, naming that row's key in the
	 * alert. getKeyValue is called first so the row's key and value fields reflect what was typed.
	 * Type 0 is checked as int, types 1 and 2 as string, and type 3 as boolean; any other type
	 * leaves state empty and passes.
	 */
	private boolean checkParas(){
		HisParaManager spm = HisParaManager.sharedInstance();
		for (int i=0;i<paraItemList.size();i++){
			PnlParaItem pnl = paraItemList.get(i);
			pnl.getKeyValue();
			String state = "";
			if (pnl.type == 0){
				state = spm.checkPara(pnl.hfHisType, pnl.key, pnl.valueInt);
			}else if (pnl.type == 1 || pnl.type == 2){
				state = spm.checkPara(pnl.hfHisType, pnl.key, pnl.valueStr);
			}else if (pnl.type == 3){
				state = spm.checkPara(pnl.hfHisType, pnl.key, pnl.valueBool);
			}
			if (!EUtil.isBlank(state)){
				DlgAlert dlg = new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang],
						state+"("+pnl.keyName+")", null);
				dlg.setVisible(true);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the first name seen twice, or null; for rows named A, B, A it returns A when it
	 * reaches the third row.
	 */
	private String checkParaName(){
		ArrayList<String> nameList = new ArrayList<>();
		for (int i=0;i<paraItemList.size();i++){
			PnlParaItem pnl = paraItemList.get(i);
			String name = pnl.getName();
			if (inList(nameList, name))
				return name;
			nameList.add(name);
		}
		return null;
	}
	
	private boolean inList(ArrayList<String> list, String item){
		for (int i=0;i<list.size();i++){
			if (list.get(i).equals(item))
				return true;
		}
		return false;
	}
	
	/**
	 * The current list size becomes both the new row's id and its slot. The view height grows to
	 * 39*(n+1), and the scroll bar moves to its maximum so the new row is in view.
	 */
	private void addPnlPara(String name, int type, String value){
		int itemNum = paraItemList.size();
		PnlParaItem paraItem = new PnlParaItem(hfHisType, name, type, this, itemNum);
		paraItem.setBounds(1, (pnlHeight+1)*itemNum, pnlWidth, pnlHeight);
		pnlParas.add(paraItem);
		paraItemList.add(paraItem);
		
		pnlParas.setPreferredSize(new Dimension(pnlWidth, (pnlHeight+1)*(itemNum+1)));
		pnlParas.repaint();
		this.revalidate();
		JScrollBar vertical = scrollPane.getVerticalScrollBar();
	    vertical.setValue( vertical.getMaximum() );
	}
	
	/**
	 * Uses a one-shot Timer that cancels itself inside run, so its thread ends after the single
	 * restart.
	 */
	private void delayReset(Device dev){
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				dev.doRestart(5000, null);
				timer.cancel();
			}
		}, 100);
	}
	
	private ArrayList<KeyValue> kvList = new ArrayList<>();
	/**
	 * Replaces kvList and rebuilds every row from the JSON text. If parsing fails partway, the
	 * entries read so far are still shown. Type 0 values go through strToi, and type 3 is true
	 * only for exactly "1"; unknown types are dropped. If the key is absent, hfHisType keeps its
	 * earlier value. All rows are created after the loop, so every row gets the final hfHisType.
	 */
	private void paraParse(String str){
		try {
			kvList = new ArrayList<KeyValue>();
			JSONArray paraList = new JSONArray(str);
			for (int i=0;i<paraList.length();i++){
				JSONObject json = paraList.getJSONObject(i);
				String key = json.getString("Key");
				int type = json.getInt("Type");
				String value = json.getString("Value");
				if (type == 0){
					int val = EUtil.strToi(value);
					kvList.add(new KeyValue(key, type, val));
					if (key.equals("HFScriptFunciton") || key.equals("HFScriptFunction")){
						hfHisType = val;
					}
				}else if (type == 1 || type == 2){
					kvList.add(new KeyValue(key, type, value));
				}else if (type == 3){
					kvList.add(new KeyValue(key, type, value.equals("1")));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HisParaManager hpMan = HisParaManager.sharedInstance();
		// When a profile exists for this type, adding rows is disabled and kvList is passed to the
		// profile fit before display.
		if (hpMan.hasHisParaProfile(hfHisType)){
			btnAddPara.setEnabled(false);
			hpMan.hisParaProfileFit(kvList, hfHisType);
		}else
			btnAddPara.setEnabled(true);
		showWithString();
	}
	
	/**
	 * Places the row the same way as the blank-row overload, then loads its value according to the
	 * entry's type.
	 */
	private void addPnlPara(KeyValue kv){
		int itemNum = paraItemList.size();
		PnlParaItem paraItem = new PnlParaItem(hfHisType, kv.key, kv.type, this, itemNum);
		if (kv.type == 0){
			paraItem.setValue(kv.valueInt);
		}else if (kv.type == 1 || kv.type == 2){
			paraItem.setValue(kv.valueStr);
		}else if (kv.type == 3){
			paraItem.setValue(kv.valueBool);
		}
		paraItem.setBounds(1, (pnlHeight+1)*itemNum, pnlWidth, pnlHeight);
		pnlParas.add(paraItem);
		paraItemList.add(paraItem);
		
		pnlParas.setPreferredSize(new Dimension(pnlWidth, (pnlHeight+1)*(itemNum+1)));
		pnlParas.repaint();
		this.revalidate();
		JScrollBar vertical = scrollPane.getVerticalScrollBar();
	    vertical.setValue( vertical.getMaximum() );
	}
	
	/**
	 * The list is recreated so the ids of the new rows restart at 0 and match their child index in
	 * pnlParas.
	 */
	private void showWithString(){
		pnlParas.removeAll();
		paraItemList = new ArrayList<PnlParaItem>();
		for (int i=0;i<kvList.size();i++){
			KeyValue kv = kvList.get(i);
			addPnlPara(kv);
		}
	}
	
	private void ReadFromDevice(Device dev){
		Waiting.showView(getBounds(), 5000, null, null);
		dev.doGetFlashPara(5000, new JcmdCB() {
			@Override
			public void cb(int state) {
				Waiting.hideView();
				if (state == 0){
					System.out.println("Dev Flash Para:"+dev.flashPara);
					// An empty or null reply leaves the current rows unchanged.
					if (dev.flashPara == null || dev.flashPara.equals(""))
						return;
					paraParse(dev.flashPara);
				}
			}
		});
	}
	
	/**
	 * Called by a row with its own id. Rows after the removed one move up a slot. For example,
	 * deleting id 1 of three rows moves the old third row to index 1, lowers its id and places it
	 * at y = 39. An id past the end removes nothing. Add is re-enabled in every case.
	 */
	public void delItem(int itemId){
		if (itemId < paraItemList.size()){
			pnlParas.remove(itemId);
			paraItemList.remove(itemId);
		}
		int itemNum = paraItemList.size();
		for (int i=itemId;i<=itemNum-1;i++){
			PnlParaItem pnl = paraItemList.get(i);
			pnl.decId();
			pnl.setBounds(0, (pnlHeight+1)*i, pnlWidth, pnlHeight);
		}
		btnAddPara.setEnabled(true);
		pnlParas.setPreferredSize(new Dimension(pnlWidth, (pnlHeight+1)*paraItemList.size()));
		pnlParas.repaint();
	}
	
	private JSONArray getJsonParaList(){
		JSONArray paraList = new JSONArray();
		int itemNum = paraItemList.size();
		for (int i=0;i<itemNum;i++){
			PnlParaItem paraItem = paraItemList.get(i);
			JSONObject jsonItem = paraItem.getJsonValue();
			// Rows that return null are left out of the array.
			if (jsonItem != null)
				paraList.put(jsonItem);
		}
		return paraList;
	}
	
	/**
	 * Returns an absolute path forced to a .txt extension, or null on cancel. A dot after the last
	 * separator is treated as the extension and replaced: /a/b/p.json becomes /a/b/p.txt.
	 * Otherwise .txt is appended: /a.b/p becomes /a.b/p.txt.
	 */
	private String getFileName(){
		JFileChooser jfc = new JFileChooser();
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		String workHome = EUtil.getWorkHome();
		File dir = new File(workHome+"/data/HisPara");
		jfc.setCurrentDirectory(dir);

		FileNameExtensionFilter filter = new FileNameExtensionFilter(".txt", "txt" );
		jfc.setFileFilter(filter);
		int state = jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);	

		if (state == JFileChooser.APPROVE_OPTION) {
			File file = jfc.getSelectedFile();
			if (file != null) {
				String name = file.getAbsolutePath();
				int itmp = name.lastIndexOf(".");
				if (itmp>0 && itmp > name.lastIndexOf(File.separatorChar))
					name = name.substring(0, itmp)+".txt";
				else
					name += ".txt";
				return name;
			}
		}
		return null;
	}
	
	private void doUpdate(String fileName, Device dev) {
		// Backslashes are turned into slashes so that lastIndexOf("/") finds the file name;
		// C:\x\p.txt gives p.txt.
		fileName = fileName.replace("\\", "/");
		System.out.println("Update His File:"+fileName);

		String tmpPath = EUtil.getWorkHome();
		tmpPath += "/data/hisTmp/";
		EUtil.createDocumentPath(tmpPath);

		int idx = fileName.lastIndexOf("/");
		tmpPath += fileName.substring(idx + 1);
		// The packed copy is written under data/hisTmp with the same file name, and that copy, not
		// the selected file, is sent to the device.
		LoadFilePack.packHis(fileName, tmpPath);
		dev.doSetConfigScript(5000, new JcmdCB() {
			@Override
			public void cb(int state) {
				if (state == 0) {
					DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.CONFIRM[Lang.lang],
							Lang.ALERTSCRIPTUPDATE[Lang.lang], null);
					dlg.setVisible(true);
					// The device restarts and the dialog closes only if the user does not cancel
					// the confirmation.
					if (!dlg.isCaneled) {
						dev.doRestart(5000, null);
						reseted = true;
						DlgHisPara.this.setVisible(false);
					}
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang],
							Lang.ALERTSCRIPTUPDATEFAILED[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		}, tmpPath);
	}

	private void doDelete(Device dev) {
		// Sends the same script command as doUpdate, but with a null file argument.
		dev.doSetConfigScript(5000, new JcmdCB() {
			@Override
			public void cb(int state) {
				if (state == 0) {
					DlgAlert dlg = new DlgAlert(getBounds(), 3, Lang.CONFIRM[Lang.lang],
							Lang.ALERTSCRIPTDELETE[Lang.lang], null);
					dlg.setVisible(true);
					if (!dlg.isCaneled) {
						dev.doRestart(5000, null);
						reseted = true;
						DlgHisPara.this.setVisible(false);
					}
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), 2, Lang.INFOMATION[Lang.lang],
							Lang.ALERTSCRIPTDELETEFAILED[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		}, null);
	}

	private void doLoadScript(Device dev) {
		// The old local file is removed first, so the existence check one second after a
		// successful reply reflects only this fetch.
		EUtil.fileRemove(dev.scriptFileName);
		dev.doGetConfigScript(5000, new JcmdCB() {
			@Override
			public void cb(int state) {
				if (state == 0) {
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							if (EUtil.fileExist(dev.scriptFileName)) {
								DlgAlert dlg = new DlgAlert(getBounds(), 2,
										Lang.INFOMATION[Lang.lang], Lang.ALERTSCRIPTLOAD[Lang.lang],
										null);
								dlg.setVisible(true);
							} else {
								DlgAlert dlg = new DlgAlert(getBounds(), 2,
										Lang.INFOMATION[Lang.lang], Lang.ALERTSCRIPTLOADFAILED[Lang.lang],
										null);
								dlg.setVisible(true);
							}
						}
					}, 1000);
				} else {
					DlgAlert dlg = new DlgAlert(getBounds(), 2,
							Lang.INFOMATION[Lang.lang], Lang.ALERTSCRIPTLOADFAILED[Lang.lang], null);
					dlg.setVisible(true);
				}
			}
		}, dev.scriptFileName);
	}
}
