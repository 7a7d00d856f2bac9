/*
 * Builds a Swing window that shows and drives an eight-channel I/O device held in a DevIO object:
 * digital input states, digital-input counters with a rate column, analog inputs with an optional
 * formula conversion, and eight relay outputs. Button and menu handlers call DevIO to read inputs
 * or set outputs, or they open setup dialogs that get the frame bounds and the same DevIO. The
 * display changes only when updateView copies DevIO's arrays into the labels, tables and relay
 * buttons. Each relay button picks its command from its selected flag, and within this class only
 * updateDO sets that flag, so correct toggling depends on updateView running after each device
 * change. waitForConnect, setInitOK and connectOK let outside code show or hide a waiting view and
 * enable the setup menu items once a connection exists.
 */
package iotservice.app.io.dev.ui;

import iotservice.app.io.AppIOProf;
import iotservice.app.io.dev.DevIO;
import iotservice.app.io.dev.Regists;
import iotservice.main.Prof;
import iotservice.ui.Waiting;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import util.Calculator;
import util.EUtil;
import util.Lang;

/**
 * Holds one DevIO for its whole life; every view reads from it and every handler writes to it or
 * asks it to read the device.
 */
public class FMAppIO extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private JTable tblCount;
	private JTable tblAI;
	private JLabel lblDI1;
	private JLabel lblDI2;
	private JLabel lblDI3;
	private JLabel lblDI4;
	private JLabel lblDI5;
	private JLabel lblDI6;
	private JLabel lblDI7;
	private JLabel lblDI8;
	private JButton btnRL1;
	private JButton btnRL2;
	private JButton btnRL3;
	private JButton btnRL4;
	private JButton btnRL5;
	private JButton btnRL6;
	private JButton btnRL7;
	private JButton btnRL8;
	private JCheckBox chckAutoRefresh;
	private JLabel lblVersion;

	private DevIO devIO;
	/**
	 * Refers to the frame itself, because inside the anonymous listeners this means the listener;
	 * they use it to pass the frame's bounds to dialogs and to Waiting.
	 */
	private FMAppIO instance;
	private JMenuItem mntmConnectSetup;
	private JMenuItem mntmDeviceSetup;
	private JMenuItem mntmDetailSetup;
	
	/**
	 * Create the frame.
	 */
	public FMAppIO(DevIO devIO,boolean inited) {
		instance = this;
		setTitle("I/O "+Lang.SETUP[Lang.lang] +" V2.0f");
		this.devIO = devIO;
		//字体显示问题，先判断支持，如有支持再改字体
		Prof prof = Prof.sharedInstance();
		// InitGlobalFont checks the font again itself; it runs before any component is built
		// because Swing components take their default font from UIManager when they are created.
		if (prof.fontYaheiSupport) {		
			InitGlobalFont(new Font("微软雅黑", Font.PLAIN, 12));		
		}
		// Closing this window ends the whole JVM, not just the frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 972, 660);

		//添加菜单栏
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		JMenu mnSetup = new JMenu(Lang.SETUP[Lang.lang]);
		menuBar.add(mnSetup);
		
		mntmDeviceSetup = new JMenuItem(Lang.DEVICESETUP[Lang.lang]);
		mntmDeviceSetup.setEnabled(false);
		mntmDeviceSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The item stays disabled until initialisation or connectOK enables it; the dialog
				// gets the device's setup object as well as the DevIO itself.
				DlgAppIOSet dlg = new DlgAppIOSet(instance.getBounds(),devIO.devIoSetup,devIO);
				dlg.setVisible(true);
			}
		});
		mntmConnectSetup = new JMenuItem(Lang.CONNECTSETUP[Lang.lang]);
		mntmConnectSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgItfSetup dlg = new DlgItfSetup(instance.getBounds(),instance,devIO);
				dlg.setVisible(true);
				// A result of 1 leaves the menu as it is, -1 disables the device and detail items,
				// and any other value changes nothing.
				if(dlg.isOK==1)
				{
					
				}				else if(dlg.isOK==-1){
					//取消了或者意外了，需要禁用
					mntmDeviceSetup.setEnabled(false);
					mntmDetailSetup.setEnabled(false);
				}
				  
				
			}
		});
		mnSetup.add(mntmConnectSetup);
		// Connection setup is enabled only before initialisation, and the device and detail items
		// follow the opposite rule below, so at start the two groups are never enabled together.
		if(inited) {
			mntmConnectSetup.setEnabled(false);//初始化后：该项不可用；
		}else {
			mntmConnectSetup.setEnabled(true);//初始化前：该项可用；
		}
		
		mnSetup.add(mntmDeviceSetup);
		
		mntmDetailSetup = new JMenuItem(Lang.DETAIL[Lang.lang]);
		mntmDetailSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgReportSetup dlg = new DlgReportSetup(instance.getBounds(),devIO);
				dlg.setVisible(true);
			}
		});
		mntmDetailSetup.setEnabled(false);
		mnSetup.add(mntmDetailSetup);
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// Null layout: each child is placed in pixels by setBounds, so resizing the window leaves
		// every position fixed.
		contentPane.setLayout(null);

		// This overrides the earlier setEnabled(false) calls on both items.
		if(inited) {
			mntmDeviceSetup.setEnabled(true);
			mntmDetailSetup.setEnabled(true);
		}
		else {
			mntmDeviceSetup.setEnabled(false);//初始化前：该项不可用；
			mntmDetailSetup.setEnabled(false);
		}
		//-----------DI Count
		JPanel panelCount = new JPanel();
		panelCount.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.DICOUNT[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelCount.setBounds(14, 13, 767, 266);
		contentPane.add(panelCount);
		panelCount.setLayout(null);
		
	    tblCount = CreateCountTable();
		//将JTable放入JScrollPane中
		JScrollPane countScrollPane = new JScrollPane(tblCount);
		//设置显示滚动条策略
		countScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		// Eight rows at 25 pixels take 200 pixels, which with the header fit in the 230-pixel-high
		// pane, so both scroll bars can be turned off.
		countScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		//设置JScrollPane的显示大小
		countScrollPane.setBounds(14, 23, 739, 230);
		panelCount.add(countScrollPane);
		//----AI Input
		JPanel panelAI = new JPanel();
		panelAI.setLayout(null);
		panelAI.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.AIINPUT[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelAI.setBounds(14, 292, 645, 289);
		contentPane.add(panelAI);
		
		this.tblAI = CreateADITable();
		//将JTable放入JScrollPane中
		JScrollPane aiScrollPane = new JScrollPane(tblAI);
		
		//设置显示滚动条策略
		
		aiScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		aiScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		//设置JScrollPane的显示大小
		aiScrollPane.setBounds(14, 46, 614, 230);
		panelAI.add(aiScrollPane);
		
		JButton btnAIMenual = new JButton(Lang.READMANUAL[Lang.lang]);
		btnAIMenual.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only asks DevIO to read every analog input; this handler does not redraw the
				// table, which changes only when updateView runs.
				devIO.doGetAIAll();
			}
		});
		btnAIMenual.setBounds(510, 13, 118, 27);
		panelAI.add(btnAIMenual);
		
		
	    //----DI State
		JPanel panelDI = new JPanel();
		panelDI.setLayout(null);
		panelDI.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.DIINPUT[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelDI.setBounds(795, 13, 146, 266);
		contentPane.add(panelDI);
		
		JButton btnDIMenual = new JButton(Lang.READMANUAL[Lang.lang]);
		btnDIMenual.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only asks DevIO for the digital inputs, passing false unchanged; the DI labels
				// change only in updateView.
				devIO.doGetDigital(false);
			}
		});
		btnDIMenual.setBounds(14, 29, 118, 27);
		panelDI.add(btnDIMenual);
		
		// Each DI row sits 23 pixels below the one before, from y=69 for DI1 to y=230 for DI8; the
		// rows are added out of order but placed by their y values.
		JLabel lblDI1Title = new JLabel("DI1:");
		lblDI1Title.setBounds(14, 69, 51, 18);
		panelDI.add(lblDI1Title);
		
		lblDI1 = new JLabel("0");
		lblDI1.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI1.setBounds(70, 69, 62, 18);
		panelDI.add(lblDI1);
		
		JLabel lblDI2Title = new JLabel("DI2:");
		lblDI2Title.setBounds(14, 92, 51, 18);
		panelDI.add(lblDI2Title);
		
		lblDI2 = new JLabel("0");
		lblDI2.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI2.setBounds(70, 92, 62, 18);
		panelDI.add(lblDI2);
		
		JLabel lblDI4Title = new JLabel("DI4:");
		lblDI4Title.setBounds(14, 138, 51, 18);
		panelDI.add(lblDI4Title);
		
		lblDI4 = new JLabel("0");
		lblDI4.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI4.setBounds(70, 138, 62, 18);
		panelDI.add(lblDI4);
		
		JLabel lblDI3Title = new JLabel("DI3:");
		lblDI3Title.setBounds(14, 115, 51, 18);
		panelDI.add(lblDI3Title);
		
		lblDI3 = new JLabel("0");		
		lblDI3.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI3.setBounds(70, 115, 62, 18);
		panelDI.add(lblDI3);
		
		JLabel lblDI8Title = new JLabel("DI8:");
		lblDI8Title.setBounds(14, 230, 51, 18);
		panelDI.add(lblDI8Title);
		
		lblDI8 = new JLabel("0");
		lblDI8.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI8.setBounds(70, 230, 62, 18);
		panelDI.add(lblDI8);
		
		JLabel lblDI7Title = new JLabel("DI7:");
		lblDI7Title.setBounds(14, 207, 51, 18);
		panelDI.add(lblDI7Title);
		
		lblDI7 = new JLabel("0");
		lblDI7.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI7.setBounds(70, 207, 62, 18);
		panelDI.add(lblDI7);
		
		JLabel lblDI6Title = new JLabel("DI6:");
		lblDI6Title.setBounds(14, 184, 51, 18);
		panelDI.add(lblDI6Title);
		
		lblDI6 = new JLabel("0");
		lblDI6.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI6.setBounds(70, 184, 62, 18);
		panelDI.add(lblDI6);
		
		lblDI5 = new JLabel("0");
		lblDI5.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI5.setBounds(70, 161, 62, 18);
		panelDI.add(lblDI5);
		
		JLabel lblDI5Title = new JLabel("DI5:");
		lblDI5Title.setBounds(14, 161, 51, 18);
		panelDI.add(lblDI5Title);
		
		JPanel panelRelay = new JPanel();
		panelRelay.setLayout(null);
		panelRelay.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.RELAY[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelRelay.setBounds(673, 292, 268, 240);
		contentPane.add(panelRelay);
		
		// Each relay button sends doSetDO on channel 15 plus its number, so RL1 uses 16 and RL8
		// uses 23. It sends the opposite of what it shows: a button that setButtonSel marked on
		// sends false, and any other sends true.
		btnRL1 = new JButton("RL1 "+Lang.PLUSE[Lang.lang]);
		btnRL1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(btnRL1.isSelected()) {
					System.out.println("set false");
					devIO.doSetDO(16,false);
				}
				else {
					System.out.println("set true");
					devIO.doSetDO(16,true);
				}
			}
		});
		btnRL1.setBounds(27, 31, 99, 27);
		panelRelay.add(btnRL1);
		
		btnRL2 = new JButton("RL2 "+Lang.PLUSE[Lang.lang]);
		btnRL2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(btnRL2.isSelected()) {
					devIO.doSetDO(17,false);
				}
				else 
					devIO.doSetDO(17,true);
			}
		});
		btnRL2.setBounds(27, 71, 99, 27);
		panelRelay.add(btnRL2);
		
		btnRL4 = new JButton("RL4 "+Lang.PLUSE[Lang.lang]);
		btnRL4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(btnRL4.isSelected()) 
					devIO.doSetDO(19,false);				
				else 
					devIO.doSetDO(19,true);
			}
		});
		btnRL4.setBounds(27, 152, 99, 27);
		panelRelay.add(btnRL4);
		
		btnRL3 = new JButton("RL3 "+Lang.PLUSE[Lang.lang]);
		btnRL3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(btnRL3.isSelected()) 
					devIO.doSetDO(18,false);
				
				else 
					devIO.doSetDO(18,true);
			}
		});
		btnRL3.setBounds(27, 112, 99, 27);
		panelRelay.add(btnRL3);
		
		btnRL8 = new JButton("RL8 "+Lang.PLUSE[Lang.lang]);
		btnRL8.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(btnRL8.isSelected()) 
					devIO.doSetDO(23,false);
				else 
					devIO.doSetDO(23,true);
			}
		});
		btnRL8.setBounds(140, 152, 99, 27);
		panelRelay.add(btnRL8);
		
		btnRL7 = new JButton("RL7 "+Lang.PLUSE[Lang.lang]);
		btnRL7.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(btnRL7.isSelected()) 
					devIO.doSetDO(22,false);
				else 
					devIO.doSetDO(22,true);
			}
		});
		btnRL7.setBounds(140, 112, 99, 27);
		panelRelay.add(btnRL7);
		
		btnRL5 = new JButton("RL5 "+Lang.PLUSE[Lang.lang]);
		btnRL5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(btnRL5.isSelected()) 
					devIO.doSetDO(20,false);
				else 
					devIO.doSetDO(20,true);
			}
		});
		btnRL5.setBounds(140, 31, 99, 27);
		panelRelay.add(btnRL5);
		
		btnRL6 = new JButton("RL6 "+Lang.PLUSE[Lang.lang]);
		btnRL6.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(btnRL6.isSelected()) 
					devIO.doSetDO(21,false);
				else 
					devIO.doSetDO(21,true);
			}
		});
		btnRL6.setBounds(140, 71, 99, 27);
		panelRelay.add(btnRL6);
		
		JButton btnAllOn = new JButton(Lang.ALLPLUSE[Lang.lang]);
		btnAllOn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Sets all eight outputs with a single call using 0xFF; updateView then redraws
				// from whatever DevIO holds once doSetDO returns.
				devIO.doSetDO(0xFF);
				updateView();
			}
			
		});
		btnAllOn.setBounds(27, 193, 99, 27);
		panelRelay.add(btnAllOn);
		
		JButton btnAllOff = new JButton(Lang.ALLMINUS[Lang.lang]);
		btnAllOff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 0x00 turns all eight outputs off through the same single call.
				devIO.doSetDO(0x00);
				updateView();
			}
		});
		btnAllOff.setBounds(140, 193, 99, 27);
		panelRelay.add(btnAllOff);
		
		JPanel panelRefresh = new JPanel();
		panelRefresh.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		// panelRefresh keeps JPanel's default FlowLayout, left-aligned here, so the checkbox and
		// the version labels sit in one row.
		FlowLayout fl_panelRefresh = (FlowLayout) panelRefresh.getLayout();
		fl_panelRefresh.setAlignment(FlowLayout.LEFT);
		panelRefresh.setBounds(673, 535, 267, 42);
		contentPane.add(panelRefresh);
		
		chckAutoRefresh = new JCheckBox(Lang.AUTOREFRESH[Lang.lang]);
		panelRefresh.add(chckAutoRefresh);
		chckAutoRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Copies the checkbox into DevIO and also writes it to the shared AppIOProf and
				// saves, so each click updates the stored profile.
				if(!chckAutoRefresh.isSelected()) 
					devIO.autoRefresh = false;
				else 
					devIO.autoRefresh = true;				
				AppIOProf ioProf = AppIOProf.sharedInstance();
				ioProf.autoRefresh = devIO.autoRefresh;
				ioProf.save();//保存配置。
			}
			
		});
		//------读取配置并更新。
		AppIOProf ioProf = AppIOProf.sharedInstance();
		// The profile value is applied first and then replaced by devIO.autoRefresh, so the box
		// ends up showing DevIO's flag.
		chckAutoRefresh.setSelected(ioProf.autoRefresh);
		if(devIO.autoRefresh) 
			chckAutoRefresh.setSelected(true);
		else 
			chckAutoRefresh.setSelected(false);
		JLabel lblVersionTitle = new JLabel(Lang.Version[Lang.lang]+":");
		panelRefresh.add(lblVersionTitle);
		
		lblVersion = new JLabel("0");
		panelRefresh.add(lblVersion);
		lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);
		
	}
	
	
	
	/**
	 * Builds the read-only eight-row DI counter table with six columns: port, initial value, read
	 * value, count, interval and frequency. Each row lists three values, and DefaultTableModel
	 * pads short rows to the column count, so count, interval and frequency start empty until
	 * updateDICount fills them.
	 */
	private JTable CreateCountTable() {
		// 设置表头
		Object[] columnNames = {
			Lang.INPUTPORT[Lang.lang], //"输入端口：", 
			Lang.INITDATA[Lang.lang],//"初始值：",
			Lang.READDATA[Lang.lang],//"读取值：",
			Lang.COUNT[Lang.lang],//"当前计数：",
			Lang.UNITTIME[Lang.lang],//"单位时间：",
			Lang.FREQUENCY[Lang.lang]//"频率："
			};
			
		// 初始化表格数据
		Object[][] rowData = { 
			{ "DI1", "", "" },
			{ "DI2", "", "" }, 
			{ "DI3", "", "" }, 
			{ "DI4", "", "" }, 
			{ "DI5", "", "" }, 
			{ "DI6", "", "" }, 
			{ "DI7", "", "" }, 
			{ "DI8", "", "" } 
		};
			
		// 初始化表格模型
		DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
			private static final long serialVersionUID = 1L;
			// 用于禁止编辑单元格
			public boolean isCellEditable(int row, int column) {
				// Every cell refuses editing, so only setValueAt calls from code change the table.
				return false;
			}
		};
			
		// 依此模型创建表格
		JTable table = new JTable(model);
		table.setModel(model);
		// 设置表格选择模式为单选
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// 为表格添加鼠标监听器
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});
		table.setRowHeight(25);	
		//设置列的宽度
		table.getColumnModel().getColumn(0).setPreferredWidth(25);


		// 设置表格内容居中
		DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
		tcr.setHorizontalAlignment(JLabel.CENTER);
		// DefaultTableModel reports Object as every column's class, so this centred renderer draws
		// all cells.
		table.setDefaultRenderer(Object.class, tcr);
		
		return table;			
	}
	
	/**
	 * Builds the read-only eight-row AI table with five columns: port, read value, unit, converted
	 * value and converted unit; short rows are padded the same way, so the last two columns start
	 * empty until updateAI writes them.
	 */
	private JTable CreateADITable() {
		// 设置表头
		Object[] columnNames = {
			Lang.INPUTPORT[Lang.lang], //"输入端口：", 
			Lang.READDATA[Lang.lang],//"读取值：",
			Lang.UNIT[Lang.lang],//"单位：" ：
			Lang.CONVERTED[Lang.lang],//"（转换）：",
			Lang.CONVERTUNIT[Lang.lang],//"转换单位："：
			};
			
		// 初始化表格数据
		Object[][] rowData = { 
			{ "AI1", "", "" },
			{ "AI2", "", "" }, 
			{ "AI3", "", "" }, 
			{ "AI4", "", "" }, 
			{ "AI5", "", "" }, 
			{ "AI6", "", "" }, 
			{ "AI7", "", "" }, 
			{ "AI8", "", "" } 
		};
			
		// 初始化表格模型
		DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
			private static final long serialVersionUID = 1L;
			// 用于禁止编辑单元格
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
			
		// 依此模型创建表格
		JTable table = new JTable(model);
		table.setModel(model);
		// 设置表格选择模式为单选
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// 为表格添加鼠标监听器
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});
		table.setRowHeight(25);	
		//设置列的宽度
		table.getColumnModel().getColumn(0).setPreferredWidth(25);
		
		// 设置表格内容居中
		DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
		tcr.setHorizontalAlignment(JLabel.CENTER);
		table.setDefaultRenderer(Object.class, tcr);
		
		return table;			
	}
	
	/**
	 * Copies all DevIO state into the window in one pass. It reads eight entries from DIList,
	 * DICountList, AIList, DOList and the setup lists, so each must hold at least eight. Like all
	 * Swing updates, it belongs on the event thread, where the button handlers here call it.
	 */
	public void updateView() {
		updateDI(devIO);
		
		updateDICount(devIO);
		updateAI(devIO);
		updateDO(devIO);
		lblVersion.setText(devIO.version + "");
	}
	
	private void updateDI(DevIO dev) {
		// true shows "1" and false shows "0".
		lblDI1.setText(dev.DIList[0]?"1":"0");
		lblDI2.setText(dev.DIList[1]?"1":"0");
		lblDI3.setText(dev.DIList[2]?"1":"0");
		lblDI4.setText(dev.DIList[3]?"1":"0");
		lblDI5.setText(dev.DIList[4]?"1":"0");
		lblDI6.setText(dev.DIList[5]?"1":"0");
		lblDI7.setText(dev.DIList[6]?"1":"0");
		lblDI8.setText(dev.DIList[7]?"1":"0");
	}
	
	private void updateDICount(DevIO dev) {
		// 更新表格数据
		for(int i=0;i<8;i++) {
			// Column 1 gets the configured initial value and column 2 the raw count read from the
			// device.
			tblCount.setValueAt(dev.devIoSetup.DICountInitList[i]+"",i,1);
			tblCount.setValueAt(dev.DICountList[i]+"",i,2);
			
			// With no saved counter for this input, the count, interval and frequency columns show
			// "-".
			if(dev.CountSaveList[i] != null) {
				int tempAll = dev.CountSaveList[i].All();
				tblCount.setValueAt(tempAll+"", i, 3);
				tblCount.setValueAt(dev.devIoSetup.DICountIntervalList[i]+"", i, 4);
				// Frequency is the counter total divided by the interval in float, with two
				// decimals: a total of 120 over an interval of 60 gives "2.00". A zero interval
				// gives Infinity, or NaN when the total is also 0, because float division does not
				// throw.
				String f = String.format("%.02f", (float)tempAll / dev.devIoSetup.DICountIntervalList[i]);
				
				tblCount.setValueAt(f, i, 5);
			}
			else {
				tblCount.setValueAt("-", i, 3);
				tblCount.setValueAt("-", i, 4);
				tblCount.setValueAt("-", i, 5);
			}
		}
	}
	
	/**
	 * For each analog input it writes the raw value first. When a setup exists it replaces that
	 * with the value converted for the input unit, then fills the unit and the formula result with
	 * its unit. Rows without a setup keep only the raw value and leave columns 2 to 4 as they
	 * were.
	 */
	private void updateAI(DevIO dev) {
		// 更新表格数据
		for(int i=0;i<8;i++) {
			tblAI.setValueAt(dev.AIList[i],i,1);
			if(dev.devIoSetup.AISetupList[i] != null) {
				double aiVal = Regists.valueConvert(dev.AIList[i], dev.devIoSetup.AISetupList[i].unitInput);
				// Replaces the raw value written just above with the converted value, shown with
				// two decimals.
				tblAI.setValueAt(String.format("%.02f",aiVal),i,1);
				tblAI.setValueAt(dev.devIoSetup.AISetupList[i].unitInput,i,2);
				
				double max = dev.devIoSetup.AISetupList[i].maxVal;
				double min =  dev.devIoSetup.AISetupList[i].minVal;
				String formula = dev.devIoSetup.AISetupList[i].formula;
				
				// A blank formula shows "-" in both result columns.
				if ((!EUtil.isBlank(formula))){//设置了公式
					//AI 位处理
					//公式中的变量定义: 表示原输入值 AI 。
					//最大值和最小值的作用：原AI值超出最大值或最小值时，不做运算，显示 MAX 或 MIN 提示
					if ((formula.indexOf("MAX") >= 0)&&(isMaxMinAvailible(max,min))) {//有定义了MAX 替换，并且范围合法
						
						// Example: with max 20, a value of 12.0 turns every MAX into "20.0". A
						// value of 25.0 shows "MAX" and "-", and continue skips the rest of this
						// row.
						if (aiVal <= max) {//在范围内，正常
							formula = formula.replace("MAX", "" + max);
						} 
						
						else {//超出范围，显示错误提示
							
							tblAI.setValueAt("MAX", i,3);
							tblAI.setValueAt("-", i,4);
							continue;
						}
					}
					if ((formula.indexOf("MIN") >= 0)&&(isMaxMinAvailible(max,min))) {//有定义了MIN 替换,范围合法
						// Mirror of the MAX case: with min 4, a value of 3.0 shows "MIN" and skips
						// the row, and 12.0 turns every MIN into "4.0".
						if (aiVal >= min) {//在范围内，正常
							formula = formula.replace("MIN", "" + min);
						} 
						else {//超出范围，显示错误提示
							
							tblAI.setValueAt("MIN", i,3);
							tblAI.setValueAt("-", i,4);
							continue;
						}
					}
					
					// 替换公式中的AI值并计算
					formula = formula.replace("AI", "" + aiVal);
					
					// By now every MAX, MIN and AI has been replaced as text; for example
					// "AI*10/MAX" with max 20 and value 12.0 becomes "12.0*10/20.0". A null result
					// from Calculator.conversion is shown as "NaN" with "-" for the unit.
					Double d = Calculator.conversion(formula);//取得计算后的浮点数值。
					if (d == null) {//计算表达式有误
						tblAI.setValueAt("NaN", i,3);
						tblAI.setValueAt("-", i,4);
						
					} else {//公式计算无误：				
						tblAI.setValueAt(String.format("%.02f", d), i,3);
						tblAI.setValueAt(dev.devIoSetup.AISetupList[i].unitConvert,i,4);
					}					
				}else {//没有设置公式.
					tblAI.setValueAt("-", i,3);
					tblAI.setValueAt("-", i,4);
				}
								
			}
		}
	}
	
	/**
	 * 判断最大值和最小值是否有效
	 * 无效状态：max=0且min=0；
	 * 有效状态：max>min；
	 * 其余情况均视为无效。
	 * @return true == 有效 false == 无效
	 */
	private boolean isMaxMinAvailible(double max,double min) {//无效状态：max=0&min=0
		// Values closer than 1e-6 count as equal. Examples: (0, 0) is invalid, (20, 4) is valid,
		// (5, 5) is invalid, and (0, -5) is valid because only the both-near-zero pair is excluded
		// before the max > min test.
		double checkd = 1e-6;//float的精度范围																
		if (max >= (-1.0 * checkd) && max <= checkd) {// max=0。
			if (min >= (-1.0 * checkd) && min < checkd){//min=0
				return false;
			}
		} 
		// The zero test above matters for pairs such as max 1e-6 and min -1e-6, which would
		// otherwise pass this check, since 1e-6 > 0.
		if (max > min + checkd){//max>min。
			return true;
		}

		return false;
	}
	
	/**
	 * Copies DOList[0..7] onto RL1..RL8; the selected flag set here is what each relay button
	 * reads to choose its next command.
	 */
	private void updateDO(DevIO dev) {
		if(dev.DOList[0]) 
			setButtonSel(btnRL1,1,true);
		else
			setButtonSel(btnRL1,1,false);
		if(dev.DOList[1]) 
			setButtonSel(btnRL2,2,true);
		else
			setButtonSel(btnRL2,2,false);
		if(dev.DOList[2]) 
			setButtonSel(btnRL3,3,true);
		else
			setButtonSel(btnRL3,3,false);
		if(dev.DOList[3]) 
			setButtonSel(btnRL4,4,true);
		else
			setButtonSel(btnRL4,4,false);
		if(dev.DOList[4]) 
			setButtonSel(btnRL5,5,true);
		else
			setButtonSel(btnRL5,5,false);
		if(dev.DOList[5]) 
			setButtonSel(btnRL6,6,true);
		else
			setButtonSel(btnRL6,6,false);
		if(dev.DOList[6]) 
			setButtonSel(btnRL7,7,true);
		else
			setButtonSel(btnRL7,7,false);
		if(dev.DOList[7]) 
			setButtonSel(btnRL8,8,true);
		else
			setButtonSel(btnRL8,8,false);
		
	}
	
	/**
	 * idx is the 1-based relay number and is used only in the label. On shows the PLUSE text,
	 * becomes selected and turns green; off shows the MINUS text, becomes unselected and turns
	 * red.
	 */
	private void setButtonSel(JButton btn,int idx,boolean sel) {
		if(sel) {
			btn.setText("RL"+idx+" "+Lang.PLUSE[Lang.lang]);
			btn.setSelected(true);
			btn.setBackground(Color.GREEN);
			
		}
		else {
			btn.setText("RL"+idx+" "+Lang.MINUS[Lang.lang]);
			btn.setSelected(false);
			btn.setBackground(Color.RED);
		}
	}
	
	//显示等待连接提示；
	public void waitForConnect() {
		// Shows Waiting over this frame's area, passing 7000, null and an empty string; setInitOK
		// hides it again.
		Waiting.showView(instance.getBounds(), 7000, null, "");
	}
	
	//初始化OK，关闭等待提示；
	public void setInitOK() {
		Waiting.hideView();
	}
	
	//连接成功，可以启用菜单栏；
	public void connectOK() {
		// Re-enables the two items that a -1 result from DlgItfSetup disables.
		mntmDeviceSetup.setEnabled(true);
		mntmDetailSetup.setEnabled(true);
	}
	/**
	 * 判断系统是否支持指定字体
	 */
	private static boolean supportFont(String fontName) {
		// Scans every installed font face and returns true at the first one whose face name equals
		// fontName exactly and that can draw '中'; with no such face it returns false, and
		// InitGlobalFont then does nothing.
		GraphicsEnvironment e = GraphicsEnvironment
		.getLocalGraphicsEnvironment();
		Font[] fonts = e.getAllFonts();
		for (Font font : fonts) {
			String fn = font.getFontName();
			if (fn.equals(fontName)) {
				boolean b =  font.canDisplay('中');
				if(b) {
					return true;
				}
				
			}
		}
		return false;
	}

	/**
	 * 设置全局字体
	 */
	private static void InitGlobalFont(Font font) {
		// Replaces every UIManager default whose value is a FontUIResource with one shared
		// FontUIResource of this font, and leaves other defaults alone. Components created
		// afterwards pick up the new font, while ones already built keep their old one.
		if(supportFont(font.getName())){
			FontUIResource fontRes = new FontUIResource(font);
			for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				Object value = UIManager.get(key);
				if (value instanceof FontUIResource) {
					UIManager.put(key, fontRes);
				}
			}
		}
		
		
	}
}
