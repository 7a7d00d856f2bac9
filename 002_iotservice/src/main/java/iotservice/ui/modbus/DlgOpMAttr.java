/*
 * Shows a modal dialog for viewing and editing the register values of one Modbus attribute as
 * stacked rows, one row per block of registers. The constructor builds the window and calls _init,
 * which lays out rows from the attribute's current value and schedules one device read 100 ms
 * later. Each completed read, whether from that timer or from the Read button, calls update, which
 * throws away every row and rebuilds them from the refreshed value. The rows are built by addPnl,
 * which picks the row class from the attribute type and appends each row to the matching list.
 * Send gathers the values back from that list, in order, into an array of the attribute's type,
 * stores it as the attribute's value and writes it to the device.
 */
package iotservice.ui.modbus;

import iotservice.device.Device;
import iotservice.device.jcmd.JcmdCB;
import iotservice.device.setup.modbus.ModbusAttr;
import iotservice.device.setup.modbus.ModbusDev;
import iotservice.main.Resource;

import java.awt.BorderLayout;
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

public class DlgOpMAttr extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JPanel panel;
	/**
	 * One list per row kind; only the list that matches the attribute type gets rows, and its
	 * order is the order in which values are gathered on Send.
	 */
	private ArrayList<PnlRegFloat> pnlRegFloatList = new ArrayList<PnlRegFloat>();
	private ArrayList<PnlRegTxt> pnlRegTxtList = new ArrayList<PnlRegTxt>();
	private ArrayList<PnlRegBtn> pnlRegBtnList = new ArrayList<PnlRegBtn>();
	private ArrayList<PnlRegLong> pnlRegLongList = new ArrayList<PnlRegLong>();

	/**
	 * Count of rows placed so far; each new row goes at y = pnlPos*pnlHeight, and update sizes the
	 * scrolled panel from it.
	 */
	private int pnlPos = 0;
	private ModbusAttr modbusAttr;

	private int pnlWidth = 660;
	private int pnlHeight = 45;
	/**
	 * Set by every constructor call, so sharedInstance returns the most recently created dialog,
	 * or null before any has been created.
	 */
	private static DlgOpMAttr instance = null;

	public static DlgOpMAttr sharedInstance(){
		return instance;
	}
	/**
	 * Create the dialog.
	 */
	public DlgOpMAttr(Rectangle bounds, final Device dev, final ModbusDev md, final ModbusAttr ma) {
		// Kept so that update can rebuild the rows from the same attribute without taking
		// arguments.
		modbusAttr = ma;
		instance = this;
	
		setTitle(Lang.MODBUSATTROP[Lang.lang]);
		setResizable(false);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setBounds(100, 100, 704, 365);
		// Centers the default 704x365 size on the caller's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, every child, including each register row, is placed by setBounds.
		contentPanel.setLayout(null);
		{
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBounds(0, 0, 686, 281);
			contentPanel.add(scrollPane);
			{
				panel = new JPanel();
				panel.setLayout(null);
				scrollPane.setViewportView(panel);
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton btnRead = new JButton(Lang.READ[Lang.lang]);
				btnRead.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Reads with a 5000 timeout; the callback ignores state and always
						// rebuilds the rows from whatever ma.value now holds.
						dev.doModbusAttrRead(md, ma, 5000,new JcmdCB(){
							@Override
							public void cb(int state) {
								update();
							}
							
						});
					}
				});
				btnRead.setActionCommand("OK");
				buttonPane.add(btnRead);
			}
			{
				JButton okButton = new JButton(Lang.SEND[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The branch must match the type that addPnl used, because only that row
						// list was filled. LONG is sent as int[], ULONG as long[], and any type
						// not listed is sent as boolean[].
						if(ma.type == ModbusAttr.TYPE_SHORT||ma.type == ModbusAttr.TYPE_CHAR){
							int val[] =getPnlInt(ma.registNum);
							ma.value = (Object)val;
						}else if(ma.type == ModbusAttr.TYPE_FLOAT){
							double val[] =getPnlFloat(ma.registNum);
							ma.value = (Object)val;
						}else if(ma.type == ModbusAttr.TYPE_LONG){
							int val[] =getPnlLong(ma.registNum);
							ma.value = (Object)val;
						}else if(ma.type == ModbusAttr.TYPE_ULONG){
							long val[] =getPnlULong(ma.registNum);
							ma.value = (Object)val;
						}else{
							boolean val[] =getPnlBool(ma.registNum);
							ma.value = (Object)val;
						}
						// The callback is null, so the rows are not refreshed after a write.
						dev.doModbusAttrWrite(md, ma, 5000, null);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Pressing Enter in the dialog triggers Send.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CLOSE[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Only hides the dialog; the object and the static instance stay in place.
						DlgOpMAttr.this.setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}

		// Runs last, because the rows are added to panel, which is created above.
		_init(dev,md,ma);
	}

	private void _init(final Device dev, final ModbusDev md, final ModbusAttr ma){
		int addr = ma.registAddr;
		int num = ma.registNum;
		int mod;

		int hasRead = 0;
		int rd;
		if(ma.type == ModbusAttr.TYPE_FLOAT||ma.type == ModbusAttr.TYPE_LONG||ma.type == ModbusAttr.TYPE_ULONG)
			num *= 2;	// float or long is 4 bytes, means that it use 2 regs.
		while (num > 0){
			rd=addPnl(ma, addr, num, hasRead);
			num -= rd;
			if(ma.type == ModbusAttr.TYPE_FLOAT||ma.type == ModbusAttr.TYPE_LONG||ma.type == ModbusAttr.TYPE_ULONG){
				// next reg
				mod = addr%10;
				// For 2-register types, rd is the number of registers consumed (twice the number
				// of values shown) and hasRead counts values. For example, with registAddr 3 and
				// registNum 4, num is 8; the first row takes 2 values (rd 4), addr becomes 3+3+4 =
				// 10, hasRead becomes 2, and a second row takes the remaining 2 values at 10.
				addr += (mod + rd);

				hasRead += rd/2;
			}else{
				addr += rd;
				hasRead += rd;
			}
		}

		// One-shot: run cancels its own timer, so the read fires once after 100 ms and the timer
		// thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				timer.cancel();
				dev.doModbusAttrRead(md, ma, 5000, new JcmdCB(){
					@Override
					public void cb(int state) {
						update();
					}
				});
				
			}
		}, 100);

	}

	/**
	 * Concatenates each row's values, in list order, into an array of len (registNum). If the rows
	 * hold fewer values, the tail stays 0; if they hold more, System.arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	private int[] getPnlInt(int len){
		int[] ret = new int[len];
		
		PnlRegTxt pnl;
		int[] tmp;
		int pos = 0;
		
		for(int i=0; i<pnlRegTxtList.size(); i++){
			pnl = pnlRegTxtList.get(i);
			tmp = pnl.getInt();
			System.arraycopy(tmp, 0, ret, pos, tmp.length);
			pos += tmp.length;
		}
		
		return ret;
	}
	
	private double[] getPnlFloat(int len){
		double[] ret = new double[len];
		
		PnlRegFloat pnl;
		double[] tmp;
		int pos = 0;
		
		for(int i=0; i<pnlRegFloatList.size(); i++){
			pnl = pnlRegFloatList.get(i);
			tmp = pnl.getFloat();
			System.arraycopy(tmp, 0, ret, pos, tmp.length);
			pos += tmp.length;
		}
		
		return ret;
	}

	private int[] getPnlLong(int len){
		int[] ret = new int[len];
		
		PnlRegLong pnl;
		int[] tmp;
		int pos = 0;
		
		for(int i=0; i<pnlRegLongList.size(); i++){
			pnl = pnlRegLongList.get(i);
			tmp = pnl.getLong();
			System.arraycopy(tmp, 0, ret, pos, tmp.length);
			pos += tmp.length;
		}
		
		return ret;
	}
	/**
	 * Walks the same long-row list as getPnlLong but reads each row as long[] for ULONG
	 * attributes.
	 */
	private long[] getPnlULong(int len){
		long[] ret = new long[len];
		
		PnlRegLong pnl;
		long[] tmp;
		int pos = 0;
		
		for(int i=0; i<pnlRegLongList.size(); i++){
			pnl = pnlRegLongList.get(i);
			tmp = pnl.getULong();
			System.arraycopy(tmp, 0, ret, pos, tmp.length);
			pos += tmp.length;
		}
		
		return ret;
	}
	
	/**
	 * Same concatenation for coil rows; missing entries stay false.
	 */
	private boolean[] getPnlBool(int len){
		boolean[] ret = new boolean[len];
		
		PnlRegBtn pnl;
		boolean[] tmp;
		int pos = 0;
		for(int i=0; i<pnlRegBtnList.size(); i++){
			pnl = pnlRegBtnList.get(i);
			tmp = pnl.getBool();
			System.arraycopy(tmp, 0, ret, pos, tmp.length);
			pos += tmp.length;
		}
		
		return ret;
	}

	private void update(){
		// Repeats the _init layout from modbusAttr after a read, starting from empty lists and
		// pnlPos 0 so that no old rows remain.
		panel.removeAll();
		
		pnlRegFloatList = new ArrayList<PnlRegFloat>();
		pnlRegTxtList = new ArrayList<PnlRegTxt>();
		pnlRegBtnList = new ArrayList<PnlRegBtn>();
		pnlRegLongList = new ArrayList<PnlRegLong>();

		pnlPos = 0;

		int addr = modbusAttr.registAddr;
		int num = modbusAttr.registNum;
		int mod;

		int hasRead = 0;
		int rd;
		if(modbusAttr.type == ModbusAttr.TYPE_FLOAT||modbusAttr.type == ModbusAttr.TYPE_LONG||modbusAttr.type == ModbusAttr.TYPE_ULONG)
			num *= 2;
		while (num > 0){
			rd=addPnl(modbusAttr, addr, num, hasRead);
			num -= rd;
			if(modbusAttr.type == ModbusAttr.TYPE_FLOAT||modbusAttr.type == ModbusAttr.TYPE_LONG||modbusAttr.type == ModbusAttr.TYPE_ULONG){
				mod = addr%10;
				addr += (mod + rd);

				hasRead += rd/2;
			}else{
				addr += rd;
				hasRead += rd;
			}
		}
		
		EUtil.sleep(100);
		// The height is one row more than the row count; three rows give 45*4 = 180. This lets the
		// scroll pane cover every row.
		panel.setPreferredSize(new Dimension(pnlWidth, pnlHeight*(pnlPos+1)));		
		panel.repaint();
	}
	/**
	 * refresh for boolean attr
	 * */
	public void refresh(){
		// Re-adds the existing boolean rows without rebuilding them, passing addr 0 and a null
		// value to each row's set. No other list is re-added, so for other types the panel is left
		// empty.
		panel.removeAll();
		PnlRegBtn pnl;
		for(int i = 0; i<pnlRegBtnList.size(); i++){
			pnl = pnlRegBtnList.get(i);
			pnl.set(0, null);
			panel.add(pnl);
		}

		EUtil.sleep(100);
		panel.setPreferredSize(new Dimension(pnlWidth, pnlHeight*(pnlPos+1)));
		panel.repaint();
	}
	/**
	 * Adds one row and returns the registers it consumed. A 1-register row runs up to the next
	 * multiple of 10: addr 23 with 30 left gives rd 7 (23..29). A 2-register row uses addr%5
	 * instead, is capped at left/2 values, and returns twice that count.
	 */
	private int addPnl(ModbusAttr ma, int addr, int left, int hasRead){
		int rd;
		int mod;
		mod = addr%10;
		rd = 10 - mod;
		if(rd > left)
			rd = left;

		if(ma.type == ModbusAttr.TYPE_SHORT||ma.type == ModbusAttr.TYPE_CHAR){
			addPnlInt(ma, addr, rd, hasRead);
		}else if(ma.type == ModbusAttr.TYPE_FLOAT||ma.type == ModbusAttr.TYPE_LONG||ma.type == ModbusAttr.TYPE_ULONG){
			mod = addr%5;
			rd = 5 - mod;
			if(rd > left/2)
				rd = left/2;
			if(ma.type == ModbusAttr.TYPE_FLOAT)
				addPnlFloat(ma, addr, rd, hasRead);
			else
				addPnlLong(ma, addr, rd, hasRead);
			rd *= 2;
		}else{
			addPnlBool(ma, addr, rd, hasRead);
		}
		return rd;
	}

	private void addPnlInt(ModbusAttr ma, int addr, final int rd, int hasRead){

		// ma.value must be int[] or null; any other array type makes the cast throw
		// ClassCastException. hasRead is the offset of this row's first value in that array.
		int[] val = (int[]) ma.value;
		int v[] = new int[rd];
		if(val == null){
			for(int i=0; i<rd; i++)
				v[i] = 0;
		}else
			System.arraycopy(val, hasRead, v, 0, rd);

		PnlRegTxt pnl = new PnlRegTxt();
		pnl.set(addr, v);
		pnl.setBounds(0, pnlPos*pnlHeight, pnlWidth,pnlHeight);
		pnlRegTxtList.add(pnl);
		pnlPos++;
		panel.add(pnl);
	}

	private void addPnlFloat(ModbusAttr ma, final int addr, int rd, int hasRead){

		// ma.value must be double[] or null here.
		double[] val = (double[]) ma.value;
		double v[] = new double[rd];
		if(val == null){
			for(int i=0; i<rd; i++)
				v[i] = 0;
		}else
			System.arraycopy(val, hasRead, v, 0, rd);

		PnlRegFloat pnl = new PnlRegFloat();
		pnl.set(addr, v);
		pnl.setBounds(0, pnlPos*pnlHeight, pnlWidth,pnlHeight);
		pnlRegFloatList.add(pnl);
		pnlPos++;
		panel.add(pnl);
	}

	private void addPnlLong(ModbusAttr ma, final int addr, int rd, int hasRead){

		// Long rows read ma.value as an int[], ulong rows as the long[] parseRead stores.
		PnlRegLong pnl = new PnlRegLong();
		if(ma.value instanceof long[]){
			long v[] = new long[rd];
			System.arraycopy((long[]) ma.value, hasRead, v, 0, rd);
			pnl.set(addr, v);
		}else{
			int[] val = (int[]) ma.value;
			int v[] = new int[rd];
			// With no value yet, the row shows zeros.
			if(val == null){
				for(int i=0; i<rd; i++)
					v[i] = 0;
			}else
				System.arraycopy(val, hasRead, v, 0, rd);
			pnl.set(addr, v);
		}
		pnl.setBounds(0, pnlPos*pnlHeight, pnlWidth,pnlHeight);
		pnlRegLongList.add(pnl);
		pnlPos++;
		panel.add(pnl);
	}

	private void addPnlBool(ModbusAttr ma, final int addr, int rd, int hasRead){

		// ma.value must be boolean[] or null here.
		boolean[] val = (boolean[]) ma.value;
		boolean v[] = new boolean[rd];
		if(val == null){
			for(int i=0; i<rd; i++)
				v[i] = false;
		}else
			System.arraycopy(val, hasRead, v, 0, rd);

		PnlRegBtn pnl = new PnlRegBtn();
		pnl.set(addr, v);
		pnl.setBounds(0, pnlPos*pnlHeight, pnlWidth,pnlHeight);
		pnlRegBtnList.add(pnl);
		pnlPos++;
		panel.add(pnl);
	}
	
}
