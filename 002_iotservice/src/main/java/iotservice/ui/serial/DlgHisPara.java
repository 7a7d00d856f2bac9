/*
 * Modal editor for a serial device's stored key/value parameters, shown as a two-column grid of
 * PnlKeyValue panels inside a scroll view. On construction it asks the device for its parameters
 * and builds panels from device.kvList, naming keys from the best-matching .kn profile in
 * data/KeyName. Add and delete change device.kvList through small dialogs and then rebuild the
 * grid. Set validates every panel through HisParaManager, then on a timer thread copies panel
 * values into kvList and passes each key, and finally null, to sycCmdSet_FLSPARA. pnlList and
 * device.kvList are the shared state, and the order of pnlList decides where each panel sits in
 * the grid.
 */
package iotservice.ui.serial;

import iotservice.device.serial.DeviceSerial;
import iotservice.device.serial.KeyName;
import iotservice.device.serial.KeyValue;
import iotservice.device.serial.Prof;
import iotservice.main.Resource;
import iotservice.ui.DlgAlert;
import iotservice.ui.Waiting;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import util.EUtil;
import util.Lang;

public class DlgHisPara extends JDialog {
	
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JPanel pnlListView;

	/**
	 * Panel size; setPnlVisible places two panels per row, 385 pixels apart, with rows pnlHeight +
	 * 1 apart.
	 */
	private static final int pnlWidth = 380;
	private static final int pnlHeight = 40;
	/**
	 * Panels in display order, at most one per key (checkKey); a panel's index sets its grid cell.
	 */
	private ArrayList<PnlKeyValue> pnlList = new ArrayList<PnlKeyValue>();

	private DeviceSerial device;
	/**
	 * Profile picked by the last updateListView; null when no .kn file scored above zero.
	 */
	private Prof profKeyName = null;
	
	private JButton btnSet;
	private JButton btnUpdateKeyName;
	private JButton btnClose;
	private JButton btnDel;
	private JButton btnAdd;
	
	public DlgHisPara(Rectangle bounds, DeviceSerial dev) {
		
		device = dev;
		
		setTitle(Lang.EDITHISPARA[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		
		setBounds(100, 100, 800, 527);
		// Keeps the 800x527 size set above and re-centres it on the caller's bounds.
		updateBounds(bounds);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		{
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBounds(0, 0, 780, 443);
			contentPanel.add(scrollPane);
			{
				pnlListView = new JPanel();
				scrollPane.setViewportView(pnlListView);
				pnlListView.setLayout(null);
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setBounds(0, 442, 780, 38);
			contentPanel.add(buttonPane);
			{
				btnUpdateKeyName = new JButton(Lang.KVPARA[Lang.lang]);
				btnUpdateKeyName.setBounds(295, 5, 120, 27);
				btnUpdateKeyName.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						
						DlgKeyNameEdit dlg = new DlgKeyNameEdit(getBounds(), dev);
						dlg.setVisible(true);
						// Names are applied only when the key-name dialog was confirmed.
						if (dlg.confirmed) {
							udpateKeyName(dev, dlg.getKeyNameList());
						}
					}
				});
				buttonPane.setLayout(null);
				btnUpdateKeyName.setActionCommand("OK");
				buttonPane.add(btnUpdateKeyName);
			}
			{
				btnSet = new JButton(Lang.SETUP[Lang.lang]);
				btnSet.setBounds(605, 5, 80, 27);
				btnSet.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						
						// Validation runs here on the event thread, so alerts appear before any
						// work starts.
						if (checkParas()) {
							// The write runs once on a java.util.Timer thread after 100 ms,
							// leaving the event thread free while Waiting is shown. The finally
							// block cancels the timer so its thread ends even if setDevKeyValue
							// throws.
							final Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									try {
										setDevKeyValue();
									} finally {
										timer.cancel();
									}
								}
							}, 100);
						}
					}
				});
				btnSet.setActionCommand("OK");
				buttonPane.add(btnSet);
				getRootPane().setDefaultButton(btnSet);
			}
			{
				btnClose = new JButton(Lang.CLOSE[Lang.lang]);
				btnClose.setBounds(695, 5, 80, 27);
				btnClose.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {

						DlgHisPara.this.setVisible(false);
					}
				});
				btnClose.setActionCommand("Cancel");
				buttonPane.add(btnClose);
			}
			{
				btnAdd = new JButton(Lang.ADD[Lang.lang]);
				btnAdd.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						
						DlgAddHisPara dlg = new DlgAddHisPara(DlgHisPara.this.getBounds());
						dlg.setVisible(true);
						if (dlg.confirmed) {
							// A key already present in kvList is refused with an alert, and the
							// list is left unchanged.
							KeyValue kv = device.findKeyValue(dlg.key);
							if (kv != null) {
								String word = String.format(Lang.ALERTSAMEPARA[Lang.lang], dlg.key);
								DlgAlert alert = new DlgAlert(DlgHisPara.this.getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
								alert.setVisible(true);
								return ;
							}
							// updateListView adds panels only for keys not yet in pnlList, so
							// existing panels keep what the user typed.
							device.kvList.add(new KeyValue(dlg.key, dlg.type));
							updateListView();
						}
					}
				});
				btnAdd.setActionCommand("OK");
				btnAdd.setBounds(425, 5, 80, 27);
				buttonPane.add(btnAdd);
			}
			{
				btnDel = new JButton(Lang.DELETE[Lang.lang]);
				btnDel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {

						String[] keyList = new String[device.kvList.size()];
						for (int i = 0; i < device.kvList.size(); i++) {
							keyList[i] = device.kvList.get(i).key;
						}
						DlgDelHisPara dlg = new DlgDelHisPara(DlgHisPara.this.getBounds(), keyList);
						dlg.setVisible(true);
						if (dlg.confirmed) {
							// The deleted key's panel is dropped, and the others are re-added in
							// order so setPnlVisible recomputes their cells and the gap closes.
							// For example, deleting index 1 moves the old index-2 panel from row 1
							// column 0 to row 0 column 1.
							device.delKeyValue(dlg.key);
							for (int i = 0; i < pnlList.size(); i++) {
								if (pnlList.get(i).key.equals(dlg.key)) {
									pnlList.remove(i);
									break;
								}
							}
							// A copy is needed because pnlList is cleared and refilled one panel
							// at a time, and setPnlVisible reads pnlList.size() for each new
							// position.
							ArrayList<PnlKeyValue> remain = new ArrayList<PnlKeyValue>(pnlList);
							pnlList.clear();
							pnlListView.removeAll();
							for (PnlKeyValue pnl : remain) {
								pnlList.add(pnl);
								setPnlVisible(pnl);
							}
							updateListView();
						}
					}
				});
				btnDel.setActionCommand("OK");
				btnDel.setBounds(515, 5, 80, 27);
				buttonPane.add(btnDel);
			}
		}
		_init();
	}
	
	private void _init()
	{
		// Parameters are fetched and the grid is built only when sycGetinCmd returns true;
		// otherwise the dialog opens empty.
		if (device.sycGetinCmd()) {
			device.sycCmdGet_FLSPARA();
			updateListView();
		}
	}
	
	private boolean checkParas()
	{
		HisParaManager spm = HisParaManager.sharedInstance();
		for (int i = 0; i < pnlList.size(); i++) {
			PnlKeyValue pnlkv = pnlList.get(i);
			// Called before the panel's type and value fields are read. Types other than 0 to 3
			// leave state empty and pass the check.
			pnlkv.getKeyValue();
			
			String state = "";
			if (pnlkv.type == 0) {
				state = spm.checkPara(pnlkv.hfHisType, pnlkv.key, pnlkv.valueInt);
			} else if (pnlkv.type == 1 || pnlkv.type == 2) {
				state = spm.checkPara(pnlkv.hfHisType, pnlkv.key, pnlkv.valueStr);
			} else if (pnlkv.type == 3) {
				state = spm.checkPara(pnlkv.hfHisType, pnlkv.key, pnlkv.valueBool);
			}
			
			// The first non-blank message is shown with its key, and the panels after it are not
			// checked.
			if (!EUtil.isBlank(state)) {
				DlgAlert dlg = new DlgAlert(this.getBounds(), 1, Lang.ALERT[Lang.lang], state + "(" + pnlkv.key + ")", null);
				dlg.setVisible(true);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Initially 0; it keeps its previous value when kvList has no integer HFScriptFunction entry.
	 */
	private int HFScriptFunction = 0;
	private void updateListView()
	{
		profKeyName = keyNameMatch(device);
		if (profKeyName != null) {
			for (int i = 0; i < device.kvList.size(); i++) {
				KeyValue kv = device.kvList.get(i);
				KeyName kn = profKeyName.getName(kv.key);
				// Names are applied only when the profile has a non-empty name for the key. For
				// types other than 2, hexShow is then forced to -1.
				if (kn != null && !kn.name.equals("")) {
					kv.keyName = kn.name;
					kv.hexShow = kn.hexShow;					// 目前hexShow对于其它无针对设置或实际含义
					if (kv.type != 2) {
						kv.hexShow = -1;
					}
				}
			}
		}
		
		for (int i = 0; i < device.kvList.size(); i++) {
			KeyValue kv = device.kvList.get(i);
			// The first integer entry with this key selects the profile passed to HisParaManager
			// and to each new panel.
			if (kv.key.equals("HFScriptFunction") && kv.type == 0) {
				HFScriptFunction = kv.valueInt;
				break;
			}
		}
		
		HisParaManager spm = HisParaManager.sharedInstance();
		// Runs before any panel is built, so the panels show kvList as this call leaves it.
		spm.hisParaProfileFit(device.kvList, HFScriptFunction);
		
		for (int i = 0; i < device.kvList.size(); i++) {
			KeyValue kv = device.kvList.get(i);
			if (kv.type == 0) {
				addPnl(HFScriptFunction, kv.key, kv.keyName, kv.type, kv.valueInt);
			} else if (kv.type == 2 || kv.type == 1) {
				addPnl(HFScriptFunction, kv.key, kv.keyName, kv.type, kv.valueStr, kv.hexShow);
			} else if (kv.type == 3) {
				addPnl(HFScriptFunction, kv.key, kv.keyName, kv.type, kv.valueBool);
			}
		}
		// Row count from the panel count. For example, 5 panels give num 4, which gives 3 rows and
		// a height of 123. With 0 panels, -1/2 is 0, so one row.
		int num = pnlList.size() - 1;
		int row = num / 2 + 1;
		pnlListView.setPreferredSize(new Dimension(780, (pnlHeight + 1) * row));
		pnlListView.revalidate();
		pnlListView.repaint();
		
		// Once a profile exists for this function, key-name edit, add and delete stay disabled,
		// because nothing here enables them again.
		if (spm.hasHisParaProfile(HFScriptFunction)) {
			btnUpdateKeyName.setEnabled(false);
			btnDel.setEnabled(false);
			btnAdd.setEnabled(false);
		}
	}
	
	private void setDevKeyValue()
	{
		// Checked again on the timer thread; on failure it returns before Waiting is shown.
		if (!checkParas()) {
			return;
		}
		
		Waiting.showView(this.getBounds(), 20000, null, null);
		for (int i = 0; i < pnlList.size(); i++) {
			PnlKeyValue pnl = pnlList.get(i);
			KeyValue kv = device.findKeyValue(pnl.key);
			// Panels whose key is no longer in kvList are skipped. The key name is copied for
			// every type, but a blank string value is not passed on.
			if (kv != null) {
				
				kv.keyName = pnl.keyName;
				if (kv.type == 0) {
					kv.valueInt = pnl.valueInt;
					doSetHisPara(device, kv.key);
				} else if (kv.type == 2 || kv.type == 1) {
					kv.valueStr = pnl.valueStr;
					if (!EUtil.isBlank(kv.valueStr)) {
						doSetHisPara(device, kv.key);
					}
				} else if (kv.type == 3) {
					kv.valueBool = pnl.valueBool;
					doSetHisPara(device, kv.key);
				}
			}
		}
		// After all per-key calls, one last call with a null key, made before Waiting is hidden.
		doSetHisPara(device, null);
		Waiting.hideView();
	}
	
	private void doSetHisPara(DeviceSerial dev, String key)
	{
		dev.sycCmdSet_FLSPARA(key);
	}
	
	/**
	 * Scans regular files whose name ends in ".kn"; for "a.kn", lastIndexOf gives length - 3. A
	 * score of 100 or more is returned at once. Otherwise the highest score wins, with ties going
	 * to the file listed first. A missing directory gives null.
	 */
	private Prof keyNameMatch(DeviceSerial dev)
	{
		String workHome = EUtil.getWorkHome();
		File dir = new File(workHome + "/data/KeyName");
		int percent = 0;
		Prof profRet = null;
		if (dir.exists() && dir.isDirectory()) {
			for(File file:dir.listFiles()) {
				if(file.isFile()){
					String fileName = file.getAbsolutePath();
					int idx = fileName.lastIndexOf(".kn");
					if (idx == fileName.length() - 3) {
						
						Prof prof = new Prof(fileName);
						int tmp = prof.match(dev.kvList);
						if (tmp >= 100) {
							return prof;
						}
						if (tmp > percent) {
							percent = tmp;
							profRet = prof;
						}
					}
				}
			}
		}
		return profRet;
	}
	
	/**
	 * Only panels whose key appears in knList with a different name are renamed, on both the panel
	 * and its KeyValue; other keys keep their names.
	 */
	private void udpateKeyName(DeviceSerial dev, ArrayList<KeyName> knList)
	{
		for (int i = 0; i < pnlList.size(); i++) {
			PnlKeyValue pnl = pnlList.get(i);
			
			KeyName kn = findKeyName(knList, pnl.key);
			if (kn != null && !kn.name.equals(pnl.keyName)) {
				pnl.updateKeyName(kn.name);
				
				KeyValue kv = dev.findKeyValue(pnl.key);
				if (kv != null) {
					kv.keyName = kn.name;
				}
			}
		}
	}
	
	/**
	 * Linear search returning the first entry with an equal key, or null.
	 */
	private KeyName findKeyName(ArrayList<KeyName> knList, String key)
	{
		for (int i = 0; i < knList.size(); i++) {
			KeyName kn = knList.get(i);
			if (kn.key.equals(key)) {
				return kn;
			}
		}
		return null;
	}
	
	private void addPnl(int hisType, String key, String keyName, int type, String value, int hexShow)
	{
		// A duplicate key is ignored silently, so rebuilding from kvList never doubles a panel.
		if (checkKey(key)) {
			PnlKeyValue pnl = new PnlKeyValue(hisType);
			pnl.setKeyValue(key, keyName, type, value, hexShow);
			pnlList.add(pnl);
			setPnlVisible(pnl);
		}
	}
	
	private void addPnl(int hisType, String key, String keyName, int type, int value)
	{
		if (checkKey(key)) {
			PnlKeyValue pnl = new PnlKeyValue(hisType);
			pnl.setKeyValue(key, keyName, type, value);
			pnlList.add(pnl);
			setPnlVisible(pnl);
		}
	}
	
	private void addPnl(int hisType, String key, String keyName, int type, boolean value)
	{
		if (checkKey(key)) {
			PnlKeyValue pnl = new PnlKeyValue(hisType);
			pnl.setKeyValue(key, keyName, type, value);
			pnlList.add(pnl);
			setPnlVisible(pnl);
		}
	}
	
	/**
	 * True when no panel in pnlList already uses this key.
	 */
	private boolean checkKey(String key)
	{
		for (int i = 0; i < pnlList.size(); i++) {
			PnlKeyValue pnl = pnlList.get(i);
			if (pnl.key.equals(key)) {
				return false;
			}
		}
		return true;
	}
	
	private void setPnlVisible(PnlKeyValue pnl)
	{
		// Must be called right after pnl is appended, because its cell comes from pnlList.size().
		// The fourth panel gives num 3, row 1, col 1, so x is 385 and y is 41.
		int num = pnlList.size() - 1;
		int row = num / 2;
		int col = num % 2;
		int posX = col == 0?0:385;
		int posY = row * (pnlHeight + 1);
		pnl.setBounds(posX, posY, pnlWidth, pnlHeight);
		pnlListView.add(pnl);
	}
	
	/**
	 * Centres the current size on the caller's centre, clamping left and top at 0. A centre of
	 * (300, 200) with 800x527 gives left -100 and top -63, both clamped to 0.
	 */
	private void updateBounds(Rectangle bounds)
	{
		Rectangle boudNow = this.getBounds();
		
		int centx = (int)bounds.getCenterX();
		int centy = (int)bounds.getCenterY();
		int width = (int) boudNow.getWidth();
		int height = (int) boudNow.getHeight();
		int left = centx - width / 2 > 0? centx - width / 2: 0;
		int top = centy - height / 2 > 0? centy - height / 2: 0;
		setBounds(left, top, width, height);
	}
}
