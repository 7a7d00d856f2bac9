/*
 * Holds the application's interface text in two languages. Each public constant is a String array
 * whose index 0 is the English text and index 1 the Chinese text, matching LANG_EN and LANG_CN.
 * The static field lang records the active language and starts at LANG_EN, and setLang changes it
 * from a short language code. Indexing any constant with lang gives the text for the active
 * language, which works only while every array keeps that order and length. Some entries carry %s
 * markers for java.util.Formatter, and some begin or end with a space or colon so that a value can
 * be joined on.
 */
package util;

/**
 * Every member is static, so the class works as one table for the whole process. There is no
 * instance state, and the implicit default constructor has nothing to set up. Every array literal
 * below holds exactly two strings, English first. Source files full of non-ASCII literals depend
 * on the compiler reading them with the encoding they were saved in. If the two differ, the
 * Chinese entries compile into garbled text with no error reported.
 */
public class Lang {
    /**
     * Position of the English entry in every array. It must stay 0 because each literal lists
     * English first. Changing it without reordering all the literals would swap the languages
     * throughout the table.
     */
    public static final int LANG_EN = 0;
    /**
     * Position of the Chinese entry, the second element of each literal. Each array has length 2,
     * so 1 is the highest valid index. Any larger value used as an index throws
     * ArrayIndexOutOfBoundsException on the first lookup.
     */
    public static final int LANG_CN = 1;
    /**
     * Active language, shared by everything in the process because it is static. It starts as
     * LANG_EN, so until setLang("CN") runs, STOP[lang] yields "Stop". Only 0 and 1 are valid
     * indices into the two-element arrays. setLang writes only those two values, but a direct
     * assignment of any other int makes every lookup throw.
     */
    public static int lang = LANG_EN;
    
    /**
     * Each entry below has the same shape: a public static final reference to a two-element array.
     * final fixes which array the name refers to, not the array's contents. Assigning an element,
     * for example AUTOUPGRADE[0] = "x", changes that text for every reader in the process.
     */
    public static final String AUTOUPGRADE[] = {"Auto Upgrade","自动升级"};
    public static final String TAG[] = {"Tag","标记"};
    public static final String LAN[] = {"LAN","局域网"};
    /**
     * The English entries of SCAN and STOP read "Begin" and "Stop", so the pair labels a
     * begin/stop action rather than the scan the name suggests. Go by the text, not the field
     * name, when picking a constant for a control.
     */
    public static final String SCAN[] = {"Begin","启动服务"};
    public static final String STOP[] = {"Stop","停止服务"};
    public static final String EDIT[] = {"Edit","设备编辑"};
    public static final String CONFIG[] = {"Config","设备编辑"};
    public static final String STATUS[] = {"Status","设备状态"};
    /**
     * VCOM and VIRCOM hold identical text in both languages but are separate arrays. Editing one
     * leaves the other unchanged, so a wording change must be made in each constant that carries
     * the wording.
     */
    public static final String VCOM[] = {"Vircom","虚拟串口"};
    public static final String VNET[] = {"VNet","虚拟网卡"};
    public static final String VNETNAME[] = {"VNet Name","虚拟网卡名称"};
    public static final String VNETIP[] = {"VNet IP","虚拟网卡地址"};
    /**
     * The run of constants beginning with V mixes VPath, VCOM and VTH labels. The field name is
     * only an identifier. The English text is what tells apart similar constants such as VCOMLIST
     * and VPATHLIST, which hold the same English text "VirPath List".
     */
    public static final String VPATH[] = {"VirPath","虚拟通道"};
    public static final String VPD2D[] = {"VPath D2D","D2D通道"};
    /**
     * Both entries end with a colon. A value placed right after this label therefore needs no
     * separator of its own, and removing the colon from only one language would make the two
     * layouts differ.
     */
    public static final String VPSLAVE[] = {"Slave:","从设备:"};
    public static final String VCOMNAME[] = {"VCOM Name","虚拟串口名称"};
    public static final String VTHNAME[] = {"VTH Name","透传通道名称"};
    /**
     * The English entry here is a three-word phrase, while the neighbouring labels are mostly one
     * or two words. Where a label's width matters, compare both language entries, because their
     * lengths vary independently.
     */
    public static final String HIGHTHROUGHPUT[] = {"High Through Put","大数据量传输"};
    public static final String D2DNAME[] = {"D2D Name","设备通道名称"};
    public static final String SELECTDEV[] = {"Select Dev","设备选择"};
    public static final String VPATHLIST[] = {"VirPath List","虚拟通道列表"};
    public static final String ADDVPATH[] = {"Add VPath","添加虚拟通道"};
    public static final String VPATHEDIT[] = {"VirPath Edit","设置虚拟通道"};
    public static final String VTHROUGH[] = {"VirThrough","透传通道"};
    public static final String VCOMSTATUS[] = {"Vircom Sta.","虚拟串口状态"};
    public static final String ABOUT[] = {"About","关于我们"};
    public static final String HELP[] = {"Help","帮助"};
    public static final String SELECT[] = {"Select","选择"};
    public static final String SELECTALL[] = {"Select All","全选"};
    /**
     * SN, IP and MAC are short names, but their arrays are shown. Each is an ordinary two-element
     * entry with English first. MAC's English text is the longer "MAC Address", not the bare
     * abbreviation.
     */
    public static final String SN[] = {"SN","序号"};
    public static final String HOSTNAME[] = {"HostName","主机名"};
    public static final String DEVTYPE[] = {"DevType","设备类型"};
    public static final String MAC[] = {"MAC Address","MAC地址"};
    public static final String MACLIST[] = {"MAC List","MAC地址列表"};
    public static final String DEVICEMAC[] = {"Device MAC","设备MAC"};
    /**
     * WHILTELIST and BLACKLIST form a matching pair of list labels. The identifier WHILTELIST is
     * used as it stands, and any code that refers to it must spell it the same way, because Java
     * identifiers must match exactly.
     */
    public static final String WHILTELIST[] = {"White List","白名单"};
    public static final String BLACKLIST[] = {"Black List","黑名单"};
    public static final String UPTIME[] = {"Up Time","开机时间"};
    /**
     * The English text begins with a digit while the identifier begins with a letter. Only the
     * identifier is limited by Java naming rules; the string content may start with any character.
     */
    public static final String CELLSTATE[] = {"4G State","4G状态"};
    public static final String IP[] = {"IP","IP地址"};
    public static final String POSITION[] = {"Position","位置"};    
    public static final String STATE[] = {"Status","状态"};
    public static final String PHONE[] = {"Phone","电话号码"};
    public static final String SWVER[] = {"SW Ver","软件版本"};
    
    /**
     * EPTOOL and EPTOOLSERIAL differ only by the trailing word in English. They are two
     * independent arrays, so a rename of the base phrase has to be applied to both entries of both
     * arrays.
     */
    public static final String EPTOOL[] = {"I.O.T Service","I.O.T 服务软件"};
    public static final String EPTOOLSERIAL[] = {"I.O.T Service Serial","I.O.T 串口服务软件"};
    public static final String TOOLS[] = {"Tools","工具"};
    public static final String SERIALCONFIG[] = {"Serial Config","串口配置工具"};
    public static final String SYSTEM[] = {"System","系统"};
    /**
     * PRODUCTID and DEVTYPE hold the same Chinese text but different English text. Switching lang
     * can therefore make two labels that differ in English read the same, and the reverse can
     * happen elsewhere in the table.
     */
    public static final String PRODUCTID[] = {"Product ID","设备类型"};
    public static final String CUSTOMERID[] = {"Customer ID","客户标志"};
    public static final String SOFTWAREVER[] = {"Software Version","软件版本"};
    /**
     * FREEMEMORY and MAXBLOCKSIZE label two separate memory figures. Their texts give no unit, so
     * any unit shown next to them has to come from whatever formats the value.
     */
    public static final String FREEMEMORY[] = {"Total Free Memory","空闲RAM大小"};
    public static final String MAXBLOCKSIZE[] = {"Max Block Size","最大RAM块大小"};
    
    public static final String NETWORK[] = {"Network","网络"};
    /**
     * DHCP's English and Chinese entries are the same string, as are those of DNS, TELNET, XON,
     * XOFF and INDEX. Switching lang leaves these labels unchanged, but each still needs both
     * elements so that indexing with LANG_CN stays in bounds.
     */
    public static final String DHCP[] = {"DHCP","DHCP"};
    public static final String MASK[] = {"Mask","子网掩码"};
    public static final String ETHWAN[] = {"Eth Wan","以太网WAN"}; 
    public static final String LANSEPARATE[] = {"LAN Separate","支持LAN隔离"};
    /**
     * PORTFORWARDSETUP and PORTFORWARDEN start a group of port-mapping labels that runs through
     * DESPORT. The source and destination port labels form a pair whose texts are kept parallel in
     * both languages.
     */
    public static final String PORTFORWARDSETUP[] = {"Port Forward Setup","端口映射配置"};
    public static final String PORTFORWARDEN[] = {"Port Forward Enable","端口映射使能"};
    public static final String IPADRESS[] = {"IP Address","IP地址"};
    public static final String SRCPORT[] = {"Src Port","源端口"};
    public static final String DESPORT[] = {"Des Port","目的端口"};    
    public static final String GATEWAY[] = {"Gate Way","网关"};
    public static final String DNS[] = {"DNS","DNS"};
    
    /**
     * The UART group ends at FAILFRAMES. The receive, send and fail constants come in byte and
     * frame pairs, and each pair differs only in its last English word.
     */
    public static final String UART[] = {"UART","串口"};
    public static final String UARTPARA[] = {"UART Para","串口参数"};
    public static final String DTUPARA[] = {"DTU Para","DTU参数"};
    /**
     * The counter labels carry no number themselves. A count displayed with them has to be joined
     * on by the caller, and neither entry ends with a separator.
     */
    public static final String RECVBYTES[] = {"Recv Bytes","接收字节数"};
    public static final String RECVFRAMES[] = {"Recv Frames","接收帧数"};
    public static final String SENDBYTES[] = {"Send Bytes","发送字节数"};
    public static final String SENDFRAMES[] = {"Send Frames","发送帧数"};
    public static final String FAILBYTES[] = {"Fail Bytes","失败字节数"};
    public static final String FAILFRAMES[] = {"Fail Frames","失败帧数"};
    
    /**
     * SOCK and SOCKPARA share the English text "SOCKET" but differ in Chinese. Choosing between
     * them only matters when lang is LANG_CN.
     */
    public static final String SOCK[] = {"SOCKET","连接"};    
    public static final String SOCKPARA[] = {"SOCKET","连接参数"};    
    public static final String SOCKNAME[] = {"SOCKET Name","连接名称"};  
    /**
     * The four REGISTMODE* constants label the choices for when a registration packet is sent:
     * disable, on link, with data, or both. Their Chinese entries are full sentences while the
     * English ones are single words, so the display width differs a lot between languages.
     */
    public static final String REGISTMODEDISABLE[] = {"Disable","禁用"}; 
    public static final String REGISTMODELINK[] = {"Link","连接成功时发送"};
    public static final String REGISTMODEDATA[] = {"Data","有数据发送时在数据前发送"};
    public static final String REGISTMODEBOTH[] = {"Both","连接成功和数据发送时发送"};   
    public static final String PROTO[] = {"Protocol","协议"};    
    public static final String COMMENTS[] = {"Comments","说明"};
    public static final String SERVERIP[] = {"Server IP","服务器IP"};
    public static final String CLIENTIP[] = {"Client IP","客户端IP"};
    
    /**
     * RELOAD's English text is "Reload". FACTORYDEFAULT uses different English for what
     * ALERTRELOAD and CHECKRELOAD call a reload, so search by meaning as well as by name when
     * changing this wording.
     */
    public static final String RELOAD[] = {"Reload","恢复出厂设置"};
    public static final String RESTART[] = {"Restart","重新启动"};
    public static final String CONFIRM[] = {"Confirm","确认"};
    public static final String CANCEL[] = {"Cancel","取消"};
    public static final String CLOSE[] = {"Close","关闭"};
    public static final String CLOSING[] = {"Closing","正在退出"};
    public static final String ADDDEVICE[] = {"Add Device","添加设备"};
    public static final String EDITDEVICE[] = {"Edit Device","编辑设备"};
    public static final String DELDEVICE[] = {"Delete Device","删除设备"};
    public static final String ADDATTR[] = {"Add Attribute","添加属性"};
    public static final String EDITATTR[] = {"Edit Attribute","编辑属性"};
    public static final String DELATTR[] = {"Delete Attribute","删除属性"};
    public static final String OPATTR[] = {"Operate Attribute","属性操作"};
    /**
     * The task, attribute and device add/edit/delete constants follow one pattern per object type.
     * Adding a new object type in the same style means three new arrays, each with both entries.
     */
    public static final String ADDTASK[] = {"Add Task","添加任务"};
    public static final String DELTASK[] = {"Delete Task","删除任务"};
    public static final String EDITTASK[] = {"Edit Task","编辑任务"};
    public static final String TASKID[] = {"Task ID","任务标志"};
    public static final String ATTRSEL[] = {"Attr Select","属性选择"};
    /**
     * ALERT is a short title word. The ALERT* constants that follow it hold full message
     * sentences, and most of them end with an exclamation or question mark in both languages.
     */
    public static final String ALERT[] = {"Alert","警告"};
    /**
     * The limit of 32 appears as literal text in both entries. The string holds no link to any
     * numeric constant, so changing the limit means editing both sentences by hand.
     */
    public static final String ALERTD2DMAXNUM[] = {"D2D Max device number is 32!","D2D设备数量不能超过32!"};
    public static final String INFOMATION[] = {"Infomation","提示"};
    /**
     * Both entries are complete sentences with their own punctuation. Text appended to them would
     * follow the final mark directly.
     */
    public static final String NEEDAUTHOR[] = {"NOT Authorized! Pls contact with vendor!","本功能需要授权,请联系销售!"};
    /**
     * Both entries end with a pair of dashes. A parameter name appended to the string therefore
     * reads as the subject of the message, for example with "x" the English becomes "His para name
     * is not unique--x".
     */
    public static final String HISPARAREPEAT[] = {"His para name is not unique--","脚本参数名不能重复--"};
    /**
     * The English entry is two sentences joined with an ASCII full stop, while the Chinese entry
     * uses full-width punctuation. Each language keeps its own punctuation style throughout the
     * table.
     */
    public static final String CONFIGOKRST[] = {"Config OK! And Restart Device.","设置成功！并重启设备。"};
    
    public static final String SETUP[] = {"Setup","设置"};
    public static final String USER[] = {"User","用户名"};
    public static final String NAME[] = {"Name","名称"};
    public static final String ATTR[] = {"Attribute","属性"}; 
    public static final String TASK[] = {"Task","任务"}; 
    public static final String DATATYPE[] = {"Data Type","数据类型"}; 
    /**
     * FUNCID, REGADDR, REGNUM and BYTEORDER label Modbus register settings, as the later MODBUS*
     * and ALERTMODBUS* constants also name that protocol. They hold plain labels with no value
     * ranges in the text.
     */
    public static final String FUNCID[] = {"FuncID","功能码"}; 
    public static final String REGADDR[] = {"Reg Addr","寄存器地址"}; 
    public static final String REGNUM[] = {"Reg Num","寄存器数量"}; 
    public static final String BYTEORDER[] = {"Byte Order","字节序"}; 
    
    /**
     * ACCOUNT and PASSWORD hold only label text, not credentials. The serial-port labels that
     * follow, through FLOWCTRL, name the usual data bits, stop bits, parity and flow-control
     * settings.
     */
    public static final String ACCOUNT[] = {"Account","账号"};
    public static final String PASSWORD[] = {"Password","密码"};    
    public static final String INPUTPASSWORD[] = {"Input Web Login Password","请输入设备WEB登录密码"};   
    public static final String BAUDRATE[] = {"Baudrate","波特率"};
    public static final String DATABITS[] = {"Data Bits","数据位"};
    public static final String STOPBITS[] = {"Stop Bits","停止位"};    
    public static final String PARITY[] = {"Parity","校验位"};
    public static final String FLOWCTRL[] = {"Flow Control","流控"};
    public static final String BUFSIZE[] = {"Buffer Size","缓冲区大小"}; 
    public static final String UARTNO[] = {"UART No","UART编号"}; 
    /**
     * SERVADDR and SERVERADDR hold the same English text but different Chinese text. They are
     * distinct arrays, so pick the one whose Chinese wording fits the screen.
     */
    public static final String SERVADDR[] = {"Server Addr","服务器端地址"};
    public static final String ADDRESS[] = {"Address","地址"};
    
    /**
     * The DEVCFG* and VPATH* constants come in start/end pairs for port ranges. The text describes
     * the range ends, and the order in which the two values relate is left to whatever reads them.
     */
    public static final String COMMUNICATION[] = {"Communication","通讯"};
    public static final String DEVCONFIGEN[] = {"Device Config Enable","使能设备配置"};
    public static final String DEVCFGPORT[] = {"Device Cfg Port","设备配置端口"};
    public static final String DEVCFGPORTSTRT[] = {"Device Cfg Port Start","设备配置起始端口"};
    public static final String DEVCFGPORTEND[] = {"Device Cfg Port End","设备配置结束端口"};
    public static final String VPATHUDPPORT[] = {"VirPath UDP Port","虚拟通道UDP端口"};
    public static final String VPATHUDPENABLE[] = {"VirPath UDP Enable","使能虚拟通道UDP"};
    public static final String VPATHTCPENABLE[] = {"VirPath TCP Enable","使能虚拟通道TCP"};
    /**
     * VTHTCPSERVERPORT's Chinese entry matches the VPATH TCP labels rather than the VTH name. Its
     * English text is the one that names VTH.
     */
    public static final String VTHTCPSERVERPORT[] = {"VTH TCP Server Port","虚拟通道TCP服务端口"}; 
    
    public static final String VPATHTCPPORTSTRT[] = {"VirPath TCP Port Start","虚拟通道TCP起始端口"};
    public static final String VPATHTCPPORTEND[] = {"VirPath TCP Port End","虚拟通道TCP结束端口"};
    public static final String VCOMPARASYNCH[] = {"VCOM Parameter Synch","虚拟串口参数同步"};
    /**
     * VCOMFRAMETIME and FRAMETIME both label a framing time but appear in different sections. They
     * are two arrays, so editing one does not change the other.
     */
    public static final String VCOMFRAMETIME[] = {"VCOM Frame Time","虚拟串口成帧时间"};
    public static final String OTHERS[] = {"Others","其它"};    
    public static final String PORT[] = {"Port","端口号"};
    public static final String SERVPORT[] = {"Server Port","服务器端口号"};
    public static final String LOCALPORT[] = {"Local Port","本地端口号"};
    /**
     * KEEPALIVE and TIMEOUT have short English text, while their Chinese entries name TCP
     * explicitly. Translation length is not kept even between languages.
     */
    public static final String KEEPALIVE[] = {"Keep Alive","TCP保活间隔"};
    public static final String TIMEOUT[] = {"Time Out","TCP接收超时"};
    public static final String INTERVAL[] = {"Interval","间隔时间"};
    /**
     * INDEX holds the text "ID" in both languages, not the word index. Go by the text when
     * choosing it as a label.
     */
    public static final String INDEX[] = {"ID","ID"};
    public static final String ROUT[] = {"Rout","连接到"};
    public static final String LONGITUDE[] = {"Longitude","经度"};
    public static final String LATITUDE[] = {"Latitude","纬度"};
    /**
     * EXPORT/IMPORT and EXPORTCONFIG/IMPORTCONFIG are two pairs with near-identical meaning. Each
     * pair is separate, so rewording one pair leaves the other as it was.
     */
    public static final String EXPORT[] = {"Export","导出设置"};
    public static final String IMPORT[] = {"Import","导入设置"};
    public static final String EXPORTCONFIG[] = {"Export Config","导出配置"};
    public static final String IMPORTCONFIG[] = {"Import Config","导入配置"};
    public static final String NEWSOCK[] = {"New SOCKET","新建连接"};
    public static final String DETAIL[] = {"Detail","高级设置"};
    public static final String TELNET[] = {"Telnet","Telnet"};
    public static final String TELNETPORT[] = {"Telnet Port","Telnet端口"};
    public static final String TELNETECHO[] = {"Telnet Echo","Telnet回显"};
    public static final String EMBEDDEDWEB[] = {"Embedded Web","内嵌网页"};
    public static final String WEBPORT[] = {"Web Port","内嵌网页端口"};
    /**
     * IPV6, IPV6ADDR and IPV6DHCP keep the protocol name unchanged in both languages. IPV6DHCP's
     * two entries are the same string.
     */
    public static final String IPV6[] = {"IPv6","IPv6"};
    public static final String IPV6ADDR[] = {"IPv6 Address","IPv6地址"};
    public static final String IPV6DHCP[] = {"IPv6 DHCP","IPv6 DHCP"};
    /**
     * SECURITY and SECUKEY label an encryption setting and its key. The strings hold only label
     * text, with no key material.
     */
    public static final String SECURITY[] = {"Security","数据加密"};
    public static final String SECUKEY[] = {"Security Key","加密密码"};
    public static final String CONNECTMODE[] = {"Connect Mode","连接模式"};
    public static final String STOPSERIAL[] = {"Stop Serial","断开连接字符串"};
    public static final String UARTPROTO[] = {"UART Protocol","UART协议"};
    public static final String FRAMELEN[] = {"Frame Length","帧长"};
    public static final String FRAMETIME[] = {"Frame Time","成帧时间"};
    public static final String TAGEN[] = {"Tag Enable","成帧标记"};
    public static final String TAGSTART[] = {"Tag Start","开始标记"};
    public static final String TAGEND[] = {"Tag End","结束标记"};
    public static final String SWFLOWCTRL[] = {"SW Flow Control","软件流控"};
    public static final String XON[] = {"Xon","Xon"};
    public static final String XOFF[] = {"Xoff","Xoff"};
    /**
     * CLIGETIN, SERIALSTRING and CLIWAITTIME belong to the command-line entry settings.
     * SERIALSTRING holds the same hyphenated text in both languages.
     */
    public static final String CLIGETIN[] = {"Cli GetIn","Cli进入方式"};
    public static final String SERIALSTRING[] = {"Serial-String","Serial-String"};
    public static final String CLIWAITTIME[] = {"Cli Wait Time","Cli超时时间"};
    public static final String SETUPDETAIL[] = {"Setup Detail","高级设置"};
    public static final String BROADCASTSCAN[] = {"BroadCast Scan","全网广播搜索"};
    public static final String DEVFASTSETTING[] = {"Fast Setting","设备快速配置"};
    public static final String BASIC[] = {"Basic","基本设置"};
    public static final String ADVANCE[] = {"Advance","高级版"};
    public static final String BASICVER[] = {"Basic","基础版"};
    public static final String SOCKDEL[] = {"SOCKET Del","删除连接"};
    public static final String HTTPSETUP[] = {"Http Setup","Http 设置"};
    public static final String TYPE[] = {"Type","类型"};
    /**
     * Path, Version, Language, Zone, SoftwareSetting and VCOMModify use mixed-case names. Java
     * identifiers are case-sensitive, so Language and LANGUAGE are two different fields even
     * though they hold the same text.
     */
    public static final String Path[] = {"Path","路径"};
    public static final String Version[] = {"Version","版本"};
    /**
     * The English entry ends with a space and the Chinese entry ends with a colon. An example
     * string appended directly after either one reads correctly without any extra separator.
     */
    public static final String EG[] = {"eg. ","如:"};
    /**
     * The English text ends with a space so that an appended version number stays apart from "is".
     * For example, with "1.0" appended it reads "Now is 1.0".
     */
    public static final String NOWVERV[] = {"Now is ","当前版本"};
    public static final String DEVICEFIRMWARE[] = {"Device Firmware","设备版本"};
    public static final String GUARTFIRMWARE[] = {"4G Firmware","4G模块版本"};
    public static final String Language[] = {"Language","语言"};
    public static final String UDPSCANPORT[] = {"UDP Scan Port","UDP扫描端口"};
    public static final String UDPLOCALPORT[] = {"UDP Local Port","UDP本地端口"};
    public static final String TCPSERVPORT[] = {"TCP Server Port","TCP服务端口"}; 
    public static final String Zone[] = {"Zone","域名"};
    public static final String SoftwareSetting[] = {"Software Setting","软件设置"};
    public static final String VCOMModify[] = {"VCOM Modify","虚拟串口修改"};
    public static final String ADD[] = {"Add","添加"};
    public static final String DELETE[] = {"Delete","删除"};
    public static final String DELETESCRIPT[] = {"Delete Script","删除脚本"};
    /**
     * REFRESH and FRESH share the English text "Refresh" but differ in Chinese. Choosing between
     * them changes only the Chinese display.
     */
    public static final String REFRESH[] = {"Refresh","刷新列表"}; 
    public static final String DEVTABLEFILTER[] = {"Device Table Filter","设备列表过滤"}; 
    public static final String FILTER[] = {"Filter","过滤"}; 
    public static final String CLEAR[] = {"Clear","清除"};
    public static final String DELETESELECTDEV[] = {"Delete Selected Device","删除已选设备"};
    public static final String MODIFY[] = {"Modify","修改"};
    
    /**
     * CONNECTED, HIGHSPEED and DISCONNECT are status words. SERVCONNECTED and SERVDISCONNECT
     * further down hold similar English but longer Chinese text.
     */
    public static final String CONNECTED[] = {"Connected","已连接"};
    public static final String HIGHSPEED[] = {"High","高速"};
    public static final String DISCONNECT[] = {"Disconnect","未连接"};
    /**
     * SOCKFAIL holds the same English text in both positions, so the status reads the same
     * whichever language is active.
     */
    public static final String SOCKFAIL[] = {"Sock Fail","Sock Fail"};
    
    public static final String RTCTIME[] = {"RTC Time","实时时间"};
    public static final String ONLINE[] = {"Online","在线"};
    public static final String OFFLINE[] = {"Offline","离线"};
    public static final String RESCAN[] = {"Rescan","重新扫描"};
    
    /**
     * SOCKFULL's English wording names a limit being exceeded, while its Chinese wording speaks of
     * too few connections. Both describe the same condition from opposite sides.
     */
    public static final String SOCKFULL[] = {"Device socket number exceeds limit!","设备连接数量不够！"};
    public static final String MODULESN[] = {"ModuleSN","模块编号"};
    public static final String GSLQ[] = {"GSLQ","信号质量"};
    public static final String SOCKID[] = {"Socket ID","连接ID"};
    public static final String OPEN[] = {"Open","打开界面"};
    public static final String EXIT[] = {"Exit","退出程序"};
    
    /**
     * The NTP labels through NTPGMT name server, port and time-zone settings. NTPGMT carries no
     * offset format in its text.
     */
    public static final String NTPSERVER[] = {"NTP Server","NTP服务器"};
    public static final String NTPPORT[] = {"NTP Port","NTP端口"};
    public static final String NTPGMT[] = {"NTP GMT","NTP时区"};
    public static final String VPNSERVER[] = {"VPN Server","VPN服务器"};
    
    /**
     * LOCAL and REMOTE are single words, while REMOTEACCESS and REMOTEACCESSENABLE build longer
     * labels from the same idea. Each is a separate array.
     */
    public static final String LOCAL[] = {"Local","本地"};
    public static final String REMOTE[] = {"Remote","远程"};
    public static final String REMOTEACCESS[] = {"Remote Access","远程连接"};
    public static final String REMOTEACCESSENABLE[] = {"Remote Access Enable","使能远程连接"};
    public static final String SOCKTYPE[] = {"Socket Type","连接类型"};
    public static final String SERIALPORT[] = {"Serial Port","串口设备"};
    public static final String SOCKETPORT[] = {"Socket Port","连接端口号"};
    /**
     * CLOSETOTRAY's English text says "Start up to Tray", describing startup rather than closing.
     * Go by the text when using it.
     */
    public static final String CLOSETOTRAY[] = {"Start up to Tray","启动时最小化到托盘"};  
    
    public static final String UPGRADETOOL[] = {"Upgrade Tool","升级工具"}; 
    public static final String MANAGEMENT[] = {"Management","管理"};   
    public static final String STARTSCAN[] = {"Start Scan","开始扫描"}; 
    public static final String STOPSCAN[] = {"Stop Scan","停止扫描"};
    public static final String START[] = {"Start","开始"};
    public static final String EPORTSETTING[] = {"EPort Config","EPort配置"};
    public static final String EPORTSTATUS[] = {"EPort Status","EPort状态"};
    
    public static final String SOFTWARESETTING[] = {"Software Setting","软件设置"};
    public static final String ABOUTUS[] = {"About Us","关于我们"};
    public static final String DEFAULTSETTING[] = {"Default Setting","恢复设置"}; 
    public static final String LANGUAGE[] = {"Language","语言"}; 
    public static final String BROADCASTSEARCH[] = {"Broadcast Search","全广播搜索"}; 
    
    /**
     * The MODBUS* constants are titles for management and edit views. Each one joins the protocol
     * name with a view name in both languages.
     */
    public static final String MODBUSDEVMANAGE[] = {"Modbus Device Management","Modbus设备管理"}; 
    public static final String MODBUSDEVEDIT[] = {"Modbus Device Edit","Modbus设备编辑"}; 
    public static final String MODBUSATTREDIT[] = {"Modbus Attribute Edit","Modbus属性编辑"}; 
    public static final String MODBUSTASKEDIT[] = {"Modbus Task Edit","Modbus任务编辑"}; 
    public static final String MODBUSATTROP[] = {"Modbus Attribute Operate","Modbus属性操作"}; 
    
    /**
     * SCANLISTSETTING and SCANLIST relate to a list of scan addresses. BEGINSERVICE and
     * STOPSSERVICE repeat the text of SCAN and STOP but are separate arrays.
     */
    public static final String SCANLISTSETTING[] = {"ScanList Setting","单播扫描设置"}; 
    public static final String SCANLIST[] = {"Scan List","单播扫描地址"};
    public static final String BEGINSERVICE[] = {"Begin Service","启动服务"}; 
    public static final String STOPSSERVICE[] = {"Stop Service","停止服务"}; 
    public static final String DEVICESETTING[] = {"Device Setting","设备编辑"};
    public static final String DEVICESSTATUS[] = {"Device Status","设备状态"}; 
    public static final String VIRCOM[] = {"Vircom","虚拟串口"}; 
    public static final String SETTING[] = {"Setting","设置"};
    public static final String VCOMSETUP[] = {"VirPath Setup","虚拟通道设置"};
    public static final String VCOMLIST[] = {"VirPath List","虚拟通道列表"}; 
    
    /**
     * The rule constants through QOSRULEEDIT label the fields of a QoS rule. MINPLEN and MAXPLEN
     * bound the packet length, and UBW and DBW name upload and download bandwidth.
     */
    public static final String ADDRULE[] = {"Add Rule","添加规则"};
    public static final String EDITRULE[] = {"Edit Rule","编辑规则"};
    public static final String DELRULE[] = {"Delete Rule","删除规则"};
    public static final String DIR[] = {"Dir","方向"};
    /**
     * AF is a two-letter name, and its array holds "AF" in English and a different term in
     * Chinese. The text is shown here, and nothing in the code explains further what the letters
     * stand for.
     */
    public static final String AF[] = {"AF","优先级"};
    public static final String SIP[] = {"SRC IP","源地址"};
    public static final String DIP[] = {"DES IP","目的地址"};
    public static final String PLEN[] = {"Pack Len","包长"};
    public static final String MINPLEN[] = {"Min Pack Len","最小包长"};
    public static final String MAXPLEN[] = {"Max Pack Len","最大包长"};
    public static final String UBW[] = {"Upload BW","上行带宽"};
    public static final String DBW[] = {"Download BW","下行带宽"};
    public static final String QOSRULEEDIT[] = {"QOS Rule Edit","QOS规则编辑"};
    
    /**
     * The wireless group runs from MODE through MOBILENETWORK. The STA* and AP* constants come in
     * pairs whose English entries differ only by the prefix.
     */
    public static final String QOSEDIT[] = {"QOS Edit","QOS编辑"};
    public static final String MODE[] = {"Mode","模式"};
    public static final String RSSI[] = {"RSSI","信号强度"};
    public static final String SSID[] = {"SSID","无线名称"};
    public static final String WIFIKEY[] = {"Key","无线密码"};
    public static final String STASSID[] = {"STA SSID","STA无线名称"};
    public static final String APSSID[] = {"AP SSID","AP无线名称"};
    public static final String APKEY[] = {"AP Key","AP无线密码"};
    public static final String STAKEY[] = {"STA Key","STA无线密码"};
    public static final String WIFISCAN[] = {"Scan","扫描"};
    public static final String WIFIROAMING[] = {"WiFi Roaming","WiFi漫游"};
    public static final String SCANRSSITHRESHOLD[] = {"Scan RSSI Threshold","RSSI扫描门限"};
    public static final String CONNECTRSSITHRESHOLD[] = {"Connect RSSI Threshold","RSSI连接门限"};
    public static final String HIDE[] = {"Hide","隐藏"};
    public static final String APCHANNEL[] = {"AP Channel","AP信道"};
    public static final String CHANNEL[] = {"Channel","信道"};  
    public static final String HASKEY[] = {"Has Key","是否加密"};    
    /**
     * YES and NO are plain answer words, used as a pair with HASKEY just above. Each holds two
     * entries like every other array in the table.
     */
    public static final String YES[] = {"Yes","是"};
    public static final String NO[] = {"No","否"};
    public static final String NETWORKMODE[] = {"Network Mode","网络模式"};
    public static final String COPYDEVICEMAC[] = {"Copy Device MAC","复制MAC到剪切板"};
    public static final String MOBILENETWORK[] = {"Mobile Network","移动网络"};
    
    /**
     * The firmware constants through NEWVERSION label upload and listing fields. APPLICATION and
     * WEBPAGE name two kinds of file.
     */
    public static final String EXPORTDEVICELIST[] = {"Export Device List","输出设备列表"}; 
    public static final String FIRMWAREUPLOAD[] = {"Firmware Upload","升级文件上传"}; 
    public static final String FIRMWARELIST[] = {"Firmware List","升级文件列表"}; 
    public static final String FIRMWAREVERSION[] = {"Firmware Ver","升级固件版本"}; 
    public static final String APPFILENAME[] = {"APP FileName","升级程序文件名"}; 
    public static final String WEBFILENAME[] = {"WEB FileName","网页文件名"}; 
    public static final String CFGFILENAME[] = {"Cfg FileName","配置文件名"}; 
    public static final String SCRIPTFILENAME[] = {"Script FileName","脚本文件名"}; 
    public static final String PRODUCTTYPE[] = {"Product Type","产品型号"}; 
    public static final String FIRMWARETYPE[] = {"Firmware Type","文件类型"}; 
    public static final String FILENAME[] = {"File Name","文件名"}; 
    public static final String APPLICATION[] = {"Application","应用程序"}; 
    public static final String WEBPAGE[] = {"Web Page","网页文件"}; 
    public static final String NEWVERSION[] = {"New Ver","新版本"}; 
    
    /**
     * UPGRADE and STOPUPGRADE share a screen role, and UPGRADESELECTED, UPGRADEALL and
     * UPGRADEWEBSELECTED name three distinct upgrade targets. CONFIRMUPGRADE* further down hold
     * the matching confirmation sentences.
     */
    public static final String UPGRADE[] = {"Upgrade","升级"};
    public static final String STOPUPGRADE[] = {"Stop","停止升级"};
    public static final String UPGRADESELECTED[] = {"Upgrade Firmware Selected","升级选择设备的程序"};
    public static final String UPGRADESEL[] = {"Upgrade Selected","升级选择"};
    public static final String UPGRADEALL[] = {"Upgrade Firmware All","升级所有设备的程序"};
    public static final String UPGRADEWEBSELECTED[] = {"Upgrade Web Selected","升级选择设备的网页"};
    public static final String UPGRADING[] = {"Upgrading","升级中"};
    public static final String UPGRADINGWEB[] = {"Web Upgrading","升级网页中"};
    /**
     * HEARTBEAT and HEARTBEATSERIAL label an enable flag and the heartbeat content. HEARTBEATTIME
     * and HEARTBEATMODE appear later in the table as separate arrays.
     */
    public static final String HEARTBEAT[] = {"HeartBeat","心跳使能"};
    public static final String HEARTBEATSERIAL[] = {"HeartBeat Serial","心跳包"}; 
    public static final String UPGRADEAPP[] = {"Upgrade APP","固件升级"};
    public static final String UPGRADEWEB[] = {"Upgrade Web","网页升级"}; 
    public static final String UPGRADECFG[] = {"Upgrade Cfg","配置升级"}; 
    public static final String UPGRADESCRIPT[] = {"Upgrad Script","脚本升级"}; 
    public static final String DOWNSCRIPT[] = {"Update Script","下载脚本"}; 
    public static final String MODBUSSETUP[] = {"Modbus Setup","Modbus设置"}; 
    public static final String FSETTINGLOCAL[] = {"F-Setting Local","本地设备保存出厂参数"}; 
    
    public static final String WELCOME[] = {"Welcome","欢迎词"};
    public static final String LOADNLOG[] = {"Load NLog","读取NLog"};
    public static final String SLEEPEN[] = {"SleepEn","休眠使能"};
    public static final String SLEEPTIME[] = {"Sleep Time","休眠时间"};
    public static final String GPSINTERVAL[] = {"GPS Interval","GPS发送间隔"}; 
    
    /**
     * The entries through REGISTCODE are setting labels. BURSTTIME's English and Chinese wording
     * describe the same setting in different terms.
     */
    public static final String GPSHEAD[] = {"GPS Head","GPS数据头"}; 
    public static final String MAXCLIENTNUM[] = {"Max Client Num","最大连接数"}; 
    public static final String MODBUSTIME[] = {"Modbus Timeout","Modbus超时时间"}; 
    public static final String HEARTBEATTIME[] = {"HeartBeat Time","心跳时间"}; 
    public static final String HEARTBEATMODE[] = {"HeartBeat Mode","心跳模式"}; 
    public static final String BURSTTIME[] = {"Burst Time","断开时间"}; 
    public static final String REGISTMODE[] = {"Regist Mode","注册包模式"}; 
    public static final String REGISTCODE[] = {"Regist Code","注册包"}; 
    
    public static final String REGISTCODEEDIT[] = {"Regist Code Edit","注册代码编辑"}; 
    public static final String DATATAGEN[] = {"Data Tag","数据标记使能"}; 
    public static final String DATATAG[] = {"Data Tag Code","数据标记"}; 
    
    /**
     * The message sentences start here. Entries with no %s are shown as they are, while those with
     * %s need formatting before display.
     */
    public static final String READ[] = {"Read","读取"};
    public static final String SEND[] = {"Send","发送"};
    public static final String DELETEDEVICE[] = {"Delete Device","删除设备"};
    public static final String ALERTERROR[] = {"Error Input","输入错误"};
    public static final String ALERTCONFIRM[] = {"Please Confirm","请确认"};
    public static final String SOFTWAREDEFAULT[] = {"Default Software Setting?","恢复软件设置为默认值？"};
    public static final String ALERTRESTART[] = {"Do you want to do Restart?","是否重启？"};
    public static final String ALERTRELOAD[] = {"Do you want to do Reload?","是否恢复出厂设置？"};
    public static final String ALERTDOCONFIG[] = {"To Change Configuration?","是否更新设置？"};
    /**
     * ALERTINPUTSOCKNAME, ALERTASCIISOCKNAME and ALERTINPUTSOCKNAMEILEGEL are three separate
     * messages about socket-name input. Each carries its own punctuation in both languages.
     */
    public static final String ALERTINPUTSOCKNAME[] = {"Please input SOCKET name!","请输入连接名称！"};
    public static final String ALERTASCIISOCKNAME[] = {"SOCKET name shall be ASCII code!","连接名称不能为中文!"};
    public static final String ALERTVPNAMEEXIST[] = {"VPath/VCOM name reused!","虚拟串口/虚拟通道的名称已使用！"};
    public static final String ALERTVPLOCALEXIST[] = {"VPath local port reused!","虚拟串口本地断开已使用！"};
    public static final String ALERTINPUTSOCKNAMEILEGEL[] = {"SOCKET name is illegel!","连接名称错误！"};
    public static final String ALERTONLYONED2D[] = {"Device can have only one D2D!","设备只允许一条D2D通道!"};
    /**
     * The \" escapes put literal quotation marks inside both entries. Removing a backslash would
     * end the string literal early and stop the file from compiling.
     */
    public static final String ALERTERRORTLS[] = {"SOCK must be TCP-Client when secu is \"TLS\"!","加密为\"TLS\"时，连接协议必须是\"TCP-Client\"！"};
    /**
     * This entry and the ones after it contain %s, a java.util.Formatter conversion.
     * String.format(ALERTNEWSOCK[LANG_EN], "s1") yields "Do you want to new SOCKET:s1!". Each
     * entry here has one %s, so a single argument fills it. Passing no argument throws
     * MissingFormatArgumentException.
     */
    public static final String ALERTNEWSOCK[] = {"Do you want to new SOCKET:%s!","是否新建连接:%s!"};
    /**
     * ALERTFORBIDSOCKNAME, ALERTSAMESOCKNAME and ALERTSAMEPARA each take one argument in both
     * languages. Keeping the count of %s equal across the two entries lets one format call serve
     * either value of lang.
     */
    public static final String ALERTFORBIDSOCKNAME[] = {"SOCKET Name can not be %s!","连接名称不能为%s！"};
    public static final String ALERTSAMESOCKNAME[] = {"SOCKET Name %s is existed!","连接名称%s已存在！"};
    public static final String ALERTSAMEPARA[] = {"Key %s is existed!","参数名%s已存在！"};
    public static final String ALERTSAMESOCKNAMEMODIFY[] = {"SOCKET Name %s is existed!Modify the SOCKET?","连接名称%s已存在!是否更新?"};
    /**
     * The VNet messages through ALERTVNETIPERROR describe address rules as text only. The subnet
     * and uniqueness conditions they name are not checked by anything in this class.
     */
    public static final String ALERTVNETIPCHECKFAILED[] = {"VNet IP/DTU IP/PLC IP shall be in the same subnet!","VNet IP/DTU IP/PLC IP必须在同一个子网内!"};

    public static final String ALERTVNETSAMEIP[] = {"VNet IP/DTU IP/PLC IP shall not be same!","VNet IP/DTU IP/PLC IP地址不能重复!"};
    public static final String ALERTVNETIPCHECKFAILED2[] = {"DTU IP and PC IP shall not be in the same subnet!","DTU IP和电脑IP不能在同一个子网内!"};
    public static final String ALERTVNETIPCHECKFAILED3[] = {"All the PLC IP shall be in the same subnet!","所有的PCL IP必须在同一个子网内!"};
    public static final String ALERTVNETIPERROR[] = {"VNet IP Error!","虚拟网卡地址输入错误，请重新输入!"};
    
    public static final String ALERTPLCIPERROR[] = {"PLC IP Error!","PLC IP输入错误，请重新输入!"};
    /**
     * The limit "<4" is written literally in English, while the Chinese text states it as no more
     * than four. Both describe the same bound of at most three.
     */
    public static final String ALERTPLCIPTOOMUCH[] = {"The number of PLC IP shall <4!","PLC IP不能超过4个!"};
    public static final String ALERTWRONGIPFORMAT[] = {"Wrang IP format!","IP地址格式错误!"};
    /**
     * ALERTCONNECTERROR, ALERTDOAGAIN, ALERTCONNTIMEOUT and ALERTCONNFAILED are separate
     * connection messages. Each is complete on its own and takes no format argument.
     */
    public static final String ALERTCONNECTERROR[] = {"Connect EPort ERROR!","连接EPort出错！"};
    public static final String ALERTDOAGAIN[] = {"Please do it again!","请重新连接！"};
    public static final String ALERTCONNTIMEOUT[] = {"Connect Timeout!","连接超时！"};
    public static final String ALERTCONNFAILED[] = {"Connect Failed!","连接失败！"};
    public static final String ALERTSOCKDEL[] = {"Do you want to delete SOCKET %s!","是否删除连接 %s！"};
    
    /**
     * ALERTEXPORTOK and ALERTEXPORTFAIL form a pair. ALERTIMPORTCONFIRM takes one %s, for example
     * a file name, and ALERTIMPORTFINISHED takes none.
     */
    public static final String ALERTEXPORTOK[] = {"Export finished!","配置导出完成！"};
    public static final String ALERTEXPORTFAIL[] = {"Export failed!","配置导出失败！"};
    public static final String ALERTIMPORTCONFIRM[] = {"To update EPort with file: %s?","是否更新EPort配置为: %s?"};
    public static final String ALERTIMPORTFINISHED[] = {"Import finished. EPort will restart...","导入完成，模块正在重启..."};
    public static final String HIFLYING[] = {"Acme Devices Ltd.","示例设备公司"};
    public static final String HIFLYINGURL[] = {"www.vendor.example","www.vendor.example"};
    /**
     * ALERTDEVICETIMEOUT and DEVICEOFFLINE both take one %s placed inside parentheses. With "d1",
     * the English of the first becomes "Device(d1) is timeout!".
     */
    public static final String ALERTDEVICETIMEOUT[] = {"Device(%s) is timeout!","设备(%s)已超时！"};
    public static final String ALERTTOEXIT[] = {"Do you want to exit!","是否退出程序！"};
    public static final String MINTOTRAY[] = {"Minimize to Tray","最小化到托盘"};
    /**
     * ALERTLOCALPORT takes one %s. Its English and Chinese sentences place the argument at
     * different points, which the formatter handles because each entry carries its own marker.
     */
    public static final String ALERTLOCALPORT[] = {"Local port is not available, see %s!","本地端口已被 %s 占用!"};
    public static final String ALERTADDVCOMFAILED[] = {"Add Vcom Failed!","虚拟串口创建失败!"};
    public static final String ALERTADDVNETFAILED[] = {"Add Vnet Failed!","虚拟网口创建失败!"};
    public static final String ALERTREMOVEVCOMFAILED[] = {"Remove Vcom Failed!","虚拟串口删除失败!"};
    public static final String ALERTINPUTUDPPORT[] = {"Please input Port!","请输入端口号!"};
    
    /**
     * ALERTDELMODBUSDEV and ALERTDELMODBUSATTR each take one %s, the name of the item being
     * deleted, inside a confirmation question.
     */
    public static final String ALERTDELMODBUSDEV[] = {"Confirm to Delete Device %s?","确认删除设备 %s?"};
    public static final String ALERTDELMODBUSATTR[] = {"Confirm to Delete Attribute %s?","确认删除设备属性 %s?"};
    
    /**
     * ALERTUPGRADE4G through SETSUCCESS are plain messages with no format markers. ALERTNEWVERSION
     * and NEWVERCONTENT hold identical text as two separate arrays.
     */
    public static final String ALERTUPGRADE4G[] = {"To upgrade 4G,Please confirm 4G connect OK!","升级4G模块,请确认4G已正常连接!"};
    public static final String ALERTGETINCMDFAIL[] = {"Getin Cmd Mode failed!","进入命令模式失败!"};
    public static final String ALERTONLYFORAT[] = {"This Tool only support AT-Cmd!","工具只支持AT命令设备!"};
    public static final String ALERTNEWVERSION[] = {"IOTService has New Version,to upgrade?","IOTService有新版本,是否升级?"};
    public static final String ALERTSETFAILED[] = {"Set failed!","设置失败!"};
    public static final String ALERTSAMELOCALPORT[] = {"Local Port is same as other socket!","连接本地端口号不能重复!"};
    public static final String SETSUCCESS[] = {"Set Success!","设置成功!"};
    
    /**
     * FSETUPDATE and FSETCLEAR label factory-setting actions. The version and file-name prompts
     * that follow take no arguments.
     */
    public static final String FSETUPDATE[] = {"F-Set Update","设置默认参数"};
    public static final String FSETCLEAR[] = {"F-Set Clear","清除默认参数"};
    public static final String ALERTVERSION[] = {"Please input Version!","请输入版本号！"};
    public static final String ALERTWRONGVERSION[] = {"Wrong Version or FileName!","版本号或文件名错误！"};
    public static final String ALERTFILENAME[] = {"Please input filename!","请输入文件名！"};
    
    public static final String ALERTINPUTNAME[] = {"Please input name!","请输入名称！"};
    /**
     * ALERTINPUTFORMAT builds a prompt around a field name.
     * String.format(ALERTINPUTFORMAT[LANG_EN], "Port") yields "Please input Port!". The Chinese
     * entry puts the name straight after its verb with no space.
     */
    public static final String ALERTINPUTFORMAT[] = {"Please input %s!","请输入%s！"};
    public static final String WEBSOCKINFO[] = {"WebSocket Info","WebSocket参数"};
    public static final String MQTTSOCKINFO[] = {"MQTT Info","MQTT参数"};
    public static final String ALIIOTSOCKINFO[] = {"ALI-IOT Info","ALI-IOT参数"};
    public static final String ALERTINPUTSECRET[] = {"Please input Product/Device Secret!","请输入产品或设备Secret！"};
    public static final String ALERTSELECTDEV[] = {"Please select a device!","请选择设备！"};
    
    /**
     * The three CONFIRMUPGRADE* sentences pair with UPGRADESELECTED, UPGRADEALL and
     * UPGRADEWEBSELECTED above, each naming the same target.
     */
    public static final String CONFIRMUPGRADESELECTFW[] = {"Confirm to upgrade Select device's Firmware!","确认升级选择设备的程序!"};
    public static final String CONFIRMUPGRADEALLFW[] = {"Confirm to upgrade All devices' Firmware!","确认升级所有设备的程序!"};
    public static final String CONFIRMUPGRADESELECTWEB[] = {"Confirm to upgrade Select device's Web Page!","确认升级选择设备的网页!"};
    
    /**
     * ALERTDEVISUPGRADEING through TOENABLEREMOTEACCESS are plain messages. TOENABLEREMOTEACCESS
     * is a question, and REMOTEACCESSDISABLED has no closing mark in either language.
     */
    public static final String ALERTDEVISUPGRADEING[] = {"Device is upgrading!","设备正在升级中！"};
    public static final String ALERTWRONGPARA[] = {"Wrong Parameters!","参数输入错误！"};
    public static final String REMOTEACCESSDISABLED[] = {"Remote Access is disabled","远程功能已禁止"};
    public static final String TOENABLEREMOTEACCESS[] = {"Do you want to enable Remote Access?","是否需要使能远程功能？"};
    public static final String SETREMOTEACCESSINFO[] = {"Set Remote Access Information","设置服务器信息"};
    public static final String SERVICEID[] = {"Service ID","Service ID"};
    
    /**
     * SERVICENAME and ALERTINPUTSERVICEID relate to the service identifier labelled by SERVICEID.
     * SERVICEID holds identical text in both languages.
     */
    public static final String SERVICENAME[] = {"Service Name","服务器名称"};
    public static final String ALERTINPUTSERVICEID[] = {"Please input Service ID!","请输入服务器标志！"};
    public static final String ALERTSOFTWAREUPDATE[] = {"Software Setting updated, to reopen Application!","软件设置更新，需要重启软件！"};
    public static final String ALERTRUNASADMINISTRATOR[] = {"Please run the program with administrator privileges","请用管理员权限运行程序！"};
    public static final String ALERTSCRIPTUPDATE[] = {"Script updated!To Restart?","脚本更新完成！重启模块？"};
    
    /**
     * The script messages through ALERTHASNOSCRIPT come in finished/failed pairs for update,
     * delete and load. Two of them end with a question about restarting.
     */
    public static final String ALERTSCRIPTCODEERR[] = {"Script file Code Error?","脚本文件编码错误？"};
    public static final String ALERTSCRIPTUPDATEFAILED[] = {"Script updated failed!","脚本更新失败！"};
    public static final String ALERTSCRIPTDELETE[] = {"Script delete!To Restart?","脚本删除完成！重启模块？"};
    public static final String ALERTSCRIPTDELETEFAILED[] = {"Script delete failed!","脚本删除失败！"};
    public static final String ALERTSCRIPTLOAD[] = {"Load Script Finished!","读取脚本完成！"};
    
    public static final String ALERTSCRIPTLOADFAILED[] = {"Load Script Failed!","读取脚本失败！"};
    public static final String ALERTNLOGLOAD[] = {"Load NLog Finished!","读取NLog完成！"};
    public static final String ALERTNLOGLOADFAILED[] = {"Load NLog Failed!","读取NLog失败！"};
    public static final String ALERTHASNOSCRIPT[] = {"Device has no Script!","设备没有脚本！"};
    /**
     * ALERTREMOVEVPATH places its %s directly after the word VPath with no space. With "1", the
     * English reads "Confirm to REMOVE VPath1?".
     */
    public static final String ALERTREMOVEVPATH[] = {"Confirm to REMOVE VPath%s?","确认删除虚拟通道%s?"};
    
    public static final String ALERTREUPGRADE[] = {"Confirm to upgrade IOTService?","确认升级IOTService?"};
    public static final String ALERTREUPGRADEOK[] = {"Upgrade finished, to reopen Application!","升级成功，需要重启软件！"};
    public static final String ALERTREUPGRADENOK[] = {"Upgrade failed!","升级失败！"};
    public static final String WRONGSERVID[] = {"Wrong ServiceID!","ServiceID错误!"};
    
    /**
     * Both entries contain "ServId=%s", so the one argument follows the equals sign directly. With
     * "42" the English becomes "IOTService Alarm, ServId=42".
     */
    public static final String IOTSERVICEALARM[] = {"IOTService Alarm, ServId=%s","IOTService告警, ServId=%s"};
    public static final String IOTBRIDGEUNCONNECT[] = {"DalnoVel unconnected! Please check for internet connection of IOTService!!","IOTBridge断开连接！请检查IOTService的Internet网连接是否正常！！"};
    public static final String DEVICEOFFLINE[] = {"Device (%s) is offline!","设备(%s)已离线！"};
    
    /**
     * SERVCONNECTED and SERVDISCONNECT hold short English and longer Chinese text. They are
     * separate from CONNECTED and DISCONNECT above.
     */
    public static final String SERVCONNECTED[] = {"Connected","已连接服务器"};
    public static final String SERVDISCONNECT[] = {"Disconnected","未连接服务器"};
    public static final String ENABLE[] = {"Enable","使能"};
    
    public static final String DISABLE[] = {"Disable","禁用"};  
    public static final String SERVERADDR[] = {"Server Addr","服务器地址"};    
    /**
     * The EMAIL* and SMTP* constants label alarm-mail settings. EMAILPASSWORD holds label text
     * only.
     */
    public static final String EMAILALARM[] = {"EMail Alarm","邮件告警通知"};
    public static final String EMAILALARMENABLE[] = {"EMail Alarm Enable","邮件告警通知使能"};
    public static final String SMTPADDR[] = {"SMTP Address","SMTP地址"};
    public static final String SMTPPORT[] = {"SMTP Port","SMTP端口"};
    public static final String EMAILACCOUNT[] = {"EMail Account","邮箱用户名"};
    public static final String EMAILPASSWORD[] = {"EMail Password","邮箱密码"};
    public static final String EMAILSENDLIST[] = {"EMail Send List (eg. a@a.com;b@b.com)","邮件通知列表(如:a@a.com;b@b.com)"};
    /**
     * The script-parameter labels through KVPARA share a prefix in English but not in Chinese.
     * READFILE and SAVEFILE read "Export Script" and "Import Script", so go by the text.
     */
    public static final String EDITHISPARA[] = {"Edit Script","编辑脚本"};    
    public static final String READDEV[] = {"Read Script Para","读取脚本参数"};
    public static final String READFILE[] = {"Export Script","导出脚本"};
    public static final String SAVEFILE[] = {"Import Script","导入脚本"};
    public static final String ADDPARA[] = {"Add Script Para","添加脚本参数"};
    public static final String DELPARA[] = {"Del Script Para","删除脚本参数"};
    public static final String HISPARA[] = {"His Para","脚本参数"};
    public static final String KVPARA[] = {"K-V Para","键值映射关系"};
    public static final String CONNECTSETUP[] = {"Connect Setup","连接设置"};
    public static final String DEVICESETUP[] = {"Device Setup","设备设置"};
    /**
     * The I/O labels through CONVERTUNIT cover counters, analogue and digital inputs, and relays.
     * UNIT and CONVERTUNIT are separate labels for the raw and the converted unit.
     */
    public static final String DICOUNT[] = {"DI Count","DI 计数"};
    public static final String AIINPUT[] = {"AI Input","模拟量输入"};
    public static final String READMANUAL[] = {"Manually","手动读取"};
    public static final String DIINPUT[] = {"DI Input","数字量输入"};
    /**
     * PLUSE and MINUS use the symbols + and - in English but words in Chinese. ALLPLUSE and
     * ALLMINUS extend the same pair.
     */
    public static final String PLUSE[] = {"+","正"};
    public static final String MINUS[] = {"-","反"};
    public static final String ALLPLUSE[] = {"All +","全正"};
    public static final String ALLMINUS[] = {"All -","全反"};
    public static final String AUTOREPORT[] = {"Auto Report","自动上报"};
    public static final String AUTOREFRESH[] = {"Auto Refresh","自动刷新"};
    public static final String RELAY[] = {"Relay","继电器控制"};
    public static final String INPUTPORT[] = {"Port No.","输入端口"};
    public static final String INITDATA[] = {"Initiate","输入初始值"};
    public static final String READDATA[] = {"Read Data","显示当前值"};
    public static final String COUNT[] = {"Count","显示计数值"};
    public static final String UNITTIME[] = {"Unit Time","单位时间"};
    public static final String FREQUENCY[] = {"Frequency","频率"};
    public static final String UNIT[] = {"Unit","单位"};
    public static final String CONVERTED[] = {"Converted","转换后数值"};
    public static final String CONVERTUNIT[] = {"Unit Conv.","转换后单位"};
    
    public static final String MAX[] = {"MAX","最大值"};
    public static final String MIN[] = {"MIN","最小值"};
    public static final String FOMULA[] = {"Fomula","公式"};
    /**
     * S holds the seconds unit: "s" in English and a single character in Chinese. It holds no
     * leading space, so joining it after a number gives, for example, "5s".
     */
    public static final String S[] = {"s","秒"};
    public static final String REFRESHINTER[] = {"Refresh Inteval","刷新间隔"};
    public static final String CONNECT[] = {"Connect","连接"};
    public static final String DODISCONNECT[] = {"DisConnect","断开连接"};
    public static final String DEVID[] = {"Device ID","设备ID"};
    public static final String IOCONTROL[] = {"IO Ctrl","IO控制"};
    /**
     * COMPORT and COM both label the serial port choice. PCPARA and the OPENCOM/CLOSECOM pair
     * follow for the computer-side port.
     */
    public static final String COMPORT[] = {"COM Port","COM端口"};
    public static final String SETDEVMAC[] = {"Set Mac Addr","设置MAC地址"};
    public static final String PCPARA[] = {"PC Serial Para","计算机串口参数"};
    public static final String COM[] = {"COM","串口号"};
    public static final String OPENCOMFAILED[] = {"Open COM failed!","打开串口失败!"};
    public static final String OPENCOM[] = {"Open COM","打开串口"};
    public static final String CLOSECOM[] = {"Close COM","关闭串口"};
    public static final String READDEVPARA[] = {"Read Device","读设备参数"};
    public static final String READPARA[] = {"Read Device","读取参数"};
    public static final String WRITEPARA[] = {"Write Device","写入参数"};
    public static final String BATCHSET[] = {"Batch Set","批量配置"};
    public static final String CLEARDATA[] = {"Clear","清除数据"};
    public static final String GETINCMD[] = {"GetIn CMD","进入命令模式"};
    public static final String QUITCMD[] = {"Quit CMD","退出命令模式"};
    /**
     * CHECKRESTART, CHECKRELOAD and CHECKCONFIRM are yes/no questions. READDEVPARA and READPARA
     * share the English text "Read Device" but differ in Chinese.
     */
    public static final String CHECKRESTART[] = {"To Restart Device?","是否重启设备？"};
    public static final String AUTODETECT[] = {"Auto","自动检测"};
    public static final String AUTOSTOP[] = {"Stop","停止检测"};
    public static final String CHECKRELOAD[] = {"To Reload Device?","是否恢复出厂设置？"};
    public static final String CONFIRMSET[] = {"Confirm Setting","确认设置"};
    public static final String CHECKCONFIRM[] = {"Confirm to Set?","是否设置设备参数？"};
    /**
     * The SIM and IOT labels are followed by save-as-default and clear-default actions. Each
     * action has a question (CHECK*) and a success message (*OK).
     */
    public static final String SIMPARA[] = {"SIM Para","SIM卡参数"};
    public static final String IOTEN[] = {"IOT En","IOT使能"};
    public static final String IOTTIME[] = {"IOT Time","IOT时间"};
    public static final String SAVEASDEFAULT[] = {"Save As Default","保存为出厂设置"};
    public static final String CLEARDEFAULT[] = {"Clear Default Config","清除出厂设置"};
    public static final String CHECKSAVEASDEFAULT[] = {"Save previous config as Default?","是否保存当前设置为设备出厂设置？"};
    public static final String SAVEASDEFAULTOK[] = {"Success to save default configs!","保存为出厂设置,成功!"};
    public static final String CHECKFSETCLEAR[] = {"To Clear default configs","是否清除默认参数?"};
    public static final String CLEARDEFAULTOK[] = {"Success to clear default configs!","清除出厂设置,成功!"};
    /**
     * MENUTOOLS through AUTORUN label tool entries. SHOWATHELPER and HIDEATHELPER form a toggle
     * pair.
     */
    public static final String MENUTOOLS[] = {"Menu Tools","工具菜单"};
    public static final String FRESH[] = {"Refresh","刷新"};
    public static final String SERAILGPRSTOOL[] = {"Serial-TDU Tool","DTU串口工具"};
    public static final String ATCMDHELPER[] = {"AT+ Helper","AT命令辅助工具"};
    public static final String SHOWATHELPER[] = {"Show AT","显示命令工具"};
    public static final String HIDEATHELPER[] = {"Hide AT","隐藏命令工具"};
    public static final String WEBLANG[] = {"WEB Language","网页语言"};
    public static final String AUTORUN[] = {"Auto Start","开机自启动"};
    
    /**
     * The customer-firmware labels through FIRMARESETTING cover upload fields and prompts.
     * CONFIRMTODELETEFIRMWARE takes one %s, the firmware name.
     */
    public static final String CUSTOMFIRMWARESETTING[] = {"Customer Firmware Setting","客户固件管理"};    
    public static final String DETAILINFO[] = {"Detail Info","详细信息"};
    public static final String UPLOADTIME[] = {"Upload Time","上传时间"};
    public static final String FIRMWAREURL[] = {"Firmware URL","固件路径"};
    public static final String FIRMWAREINFO[] = {"Firmware Info","固件详细信息"};    
    public static final String INPUTURL[] = {"Input URL","输入URL"};
    public static final String SUBMIT[] = {"Submit","提交"};    
    public static final String FIRMWARENAME[] = {"Firmware Name","固件名称"};
    public static final String DESCRIPT[] = {"Descript","描述"};
    public static final String ALERTINPUTURL[] = {"Please input URL!","请输入URL!"};
    public static final String ALERTINPUTFILE[] = {"Please input File!","请输入文件!"};    
    public static final String ALERTSELECTFILE[] = {"Please select File!","请输入正确文件!"};
    public static final String CHECKURL[] = {"Please check URL input is valid!","请检查输入URL是否正确!"};
    /**
     * With "fw1", the English of CONFIRMTODELETEFIRMWARE becomes "Confirm to delete Firmware
     * fw1?". The Chinese entry also places the name after a space.
     */
    public static final String CONFIRMTODELETEFIRMWARE[] = {"Confirm to delete Firmware %s?","确认删除 %s?"};
    public static final String FIRMARESETTING[] = {"Firmware Setting","设备固件设置"};
    public static final String WEBSOCKEDIT[] = {"Websocket Edit","Websocket编辑"};
    public static final String PINGTIME[] = {"Ping Time","Ping间隔"};
    
    /**
     * The MQTT labels come first. The Ali-iot labels PRODUCTKEY, PRODUCTSECRET, DEVICENAME and
     * DEVICESECRET keep their English identifiers as the text in both languages.
     */
    public static final String MQTTEDIT[] = {"MQTT Edit","MQTT编辑"};
    public static final String CLIENTID[] = {"Client ID","客户端标记"};
    public static final String SUBTOPIC[] = {"Subscribe Topic","订阅主题"};
    public static final String SUBQOS[] = {"Subscribe Qos","订阅QOS"};
    public static final String PUBTOPISH[] = {"Publish Topic","发布主题"};    
    public static final String PUBQOS[] = {"Publish Qos","发布QOS"};
    public static final String ALIIOTEDIT[] = {"Ali-iot Edit","Ali-iot编辑"};
    public static final String DOMAINADDR[] = {"Domain Addr","区域"};
    public static final String PRODUCTKEY[] = {"ProductKey","ProductKey"}; 
    public static final String PRODUCTSECRET[] = {"ProductSecret","ProductSecret"};
    public static final String DEVICENAME[] = {"DeviceName","DeviceName"}; 
    public static final String DEVICESECRET[] = {"DeviceSecret","DeviceSecret"}; 
    public static final String ACCESSMODE[] = {"Access Mode","接入模式"};
    public static final String UPLOADTOPIC[] = {"Upload Topic","上传主题 "};
    public static final String DOWNTOPIC[] = {"Down Topic","下发主题"};
    /**
     * UPLOADTOPIC's Chinese entry ends with a trailing space while its English does not. The two
     * entries need not match in whitespace.
     */
    public static final String INTERNETACCESS[] = {"Internet Access","上网许可规则"};
    public static final String SAVECMD[] = {"Save CMD","保存命令"};
    public static final String ALERTSETWITHFILENOK[] = {"Set With file, Failed!","使用文件设置失败!"};
    public static final String ALERTSETWITHFILEOK[] = {"Set With file, Finished!","使用文件设置成功!"};
    public static final String SETANDSAVE[] = {"Set And Save","设置并保存"};
    public static final String SETWITHSAVE[] = {"Set With File","使用文件设置"};
    public static final String ALERTAUTODETECTOK[] = {"Auto Detect OK!","检测设备成功!"};
    public static final String ALERTAUTODETECTNOK[] = {"Auto Detect Failed!","检测不到设备!"};
    public static final String ALERTAUTODETECTSTOP[] = {"Auto Detect Stopped!","检测停止!"};
    /**
     * ALERTONESOCKET4THEPROTO and ALERTSAMESUBNET state configuration rules as text only.
     * ALERTPIDNOTSUPPORT asks the user to update the software.
     */
    public static final String ALERTONESOCKET4THEPROTO[] = {"Too much scoket for WEBSOCK/MQTT/ALI-IOT!","只能有一个Socket支持WEBSOCK/MQTT/ALI-IOT"};
    public static final String ALERTSAMESUBNET[] = {"WAN IP shall not has the same subNet as LAN IP!","WAN地址和LAN地址处于同一子网，请重新输入!"};
    public static final String ALERTPIDNOTSUPPORT[] = {"ProductID is not supported, pls update IOTService!","不支持该产品型号，请更新软件!"};

    /**
     * The English entry begins with a space, so a port or name placed in front of it reads "COM3
     * is ocuppied!". The Chinese entry has no leading space.
     */
    public static final String ALERTVCOMOCUPPIED[] = {" is ocuppied!","已被占用!"};
    public static final String NLOGSETUP[] = {"NLog Setup","NLog设置"};
    public static final String PARSEFILE[] = {"Parse File","模板文件"};
    public static final String LOGFILE[] = {"Log File","Log 文件"};
    public static final String SCRIPT[] = {"Script","脚本"};
    public static final String LOCALTCP[] = {"Local Path Support TCP","局域网虚拟通道支持TCP"};
    /**
     * The three ALERTMODBUSDUPLICATE* messages name duplicate address, name and device ID
     * conditions. None of them takes an argument.
     */
    public static final String ALERTMODBUSDUPLICATEADDR[] = {"Duplicate register address","寄存器地址重复"};
    
    public static final String ALERTMODBUSDUPLICATENAME[] = {"Duplicate register name","寄存器名称重复"};
    public static final String ALERTMODBUSDUPLICATEDEVID[] = {"Duplicate register DevId","设备ID重复"};
    /**
     * This entry takes two arguments in order. String.format(ALERTTXTLENGTHWORD[LANG_EN], "Name",
     * "<=10") yields "Length of Name shall:<=10". The Chinese entry keeps the same order, so the
     * same argument list works for both languages.
     */
    public static final String ALERTTXTLENGTHWORD[] = {"Length of %s shall:%s","%s长度限制:%s"};
    /**
     * ALERTTXTINVALIDEWORD takes one argument and ALERTTXTNUMBERWORD takes two. With "Port" and
     * "1-65535", the English of the latter reads "Port shall:1-65535".
     */
    public static final String ALERTTXTINVALIDEWORD[] = {"%s is invalid","%s格式错误"};
    public static final String ALERTTXTNUMBERWORD[] = {"%s shall:%s","%s数值限制:%s"};
    public static final String VCOMDRIVER[] = {"VCOM Driver","虚拟串口驱动"};
    public static final String ALERTTODELQOSRULE[] = {"To Delete QoS Rule:%s?","是否删除QoS规则:%s?"};
    public static final String ALERTQOSUPDATEOK[] = {"QoS Update OK!","QoS更新成功!"};
    /**
     * The MAC format is given as six colon-separated pairs in both entries. The text contains no
     * %s, so it is shown as it stands.
     */
    public static final String ALERTMACFORMAT[] = {"Input MAC format shall be xx:xx:xx:xx:xx:xx !","输入MAC格式应为: xx:xx:xx:xx:xx:xx !"};
    /**
     * One %s names the field, and the text allows a dotted address with an optional slash suffix.
     * With "IP" the English begins "Input IP format shall be".
     */
    public static final String ALERTIPFORMAT[] = {"Input %s format shall be xx.xx.xx.xx or xx.xx.xx.xx/xx !","输入%s格式应为: xx.xx.xx.xx or xx.xx.xx.xx/xx !"};
    /**
     * The bounds 0 and 65535 cover the full unsigned 16-bit port range. Both entries are
     * identical, so formatting with one argument gives the same result for either lang.
     */
    public static final String ALERTPORTVALUE[] = {"Input %s value shall >=0 <=65535","Input %s value shall >=0 <=65535"};
    
    /**
     * FILEOPENFAILED is a plain message. The VPN labels through KEY follow, and KEY holds the same
     * English text as WIFIKEY but different Chinese.
     */
    public static final String FILEOPENFAILED[] = {"Open File Failed!","文件打开出错!"};
    public static final String VPNCONFIG[] = {"VPN Config","VPN配置"};
    public static final String ROUTE[] = {"Route","路由"};
    public static final String AUTH[] = {"Auth","认证"};
    public static final String LOCALSUBNET[] = {"Local Subnet","本地子网"};
    
    public static final String REMOTESUBNET[] = {"Remote Subnet","远程子网"};
    public static final String AUTOCONNECT[] = {"Auto Connect","自动连接"};
    public static final String DPDTIMEOUT[] = {"DPD Timeout","DPD超时"};
    public static final String CRYPTMODE[] = {"Crypt Mode","加密模式"};
    public static final String KEY[] = {"Key","密码"};
    
    /**
     * D2DADDCLIENT and ADDCLIENT differ only by their prefix. The report labels after them pair an
     * address with an interval.
     */
    public static final String D2DADDCLIENT[] = {"D2D Add Client","D2D 添加从设备"};
    public static final String ADDCLIENT[] = {"Add Client","添加从设备"};
    public static final String DEVADDR[] = {"Device Addr","设备地址"};
    public static final String REPORTADDR[] = {"Report Addr","上报地址"};
    public static final String REPORTINTER[] = {"Report Interval","上报间隔"};
    public static final String FORDISABLE[] = {"for Disable","表示不启用"};
    
    public static final String SEARCHDEV[] = {"Search","搜索设备"};
    public static final String SEARCHDEVOK[] = {"Search device OK!","搜索设备成功!"};
    public static final String SEARCHDEVNOK[] = {"Search device Failed!","搜索设备失败!"};
    public static final String OFFLINEBUFFER[] = {"Offline Buffer","离线缓存"};
    
    /**
     * The group-management labels run through COPYSERVICEID. SEARCH and SEARCHDEV share the
     * English text "Search" but differ in Chinese.
     */
    public static final String GROUPSETTING[] = {"Group Setting","分组管理"};
    public static final String SEARCH[] = {"Search","搜索"};
    public static final String GROUPEDIT[] = {"Group Edit","分组编辑"};
    public static final String ADDGROUP[] = {"Add Group","添加分组"};
    public static final String DELGROUP[] = {"Remove Group","删除分组"};
    public static final String EDITGROUP[] = {"Edit Group","编辑分组"};
    
    public static final String RECREATEGROUP[] = {"Recreate Group","重建分组"};
    public static final String DEVICEEDIT[] = {"Device Edit","设备管理"};
    public static final String MOVETOGROUP[] = {"Move To Group","添加到分组"};
    public static final String DELFROMGROUP[] = {"Remove From Group","从分组删除"};
    public static final String GROUP[] = {"Group","分组"};
    public static final String COPY[] = {"Copy","复制"};
    
    public static final String GROUPNAME[] = {"Group Name","分组名称"};
    public static final String DEVICELIST[] = {"Device List","设备列表"};
    public static final String COPYSERVICEID[] = {"Copy ServiceId","复制ServiceId"};
    public static final String SELECTEDDEVICE[] = {"Selected Device","选择设备"};
    /**
     * Both English entries end with a space so that a group name appended after them stays apart,
     * as in "To Recreate Group g1". Their Chinese entries also end with a space.
     */
    public static final String ALERTRECREATEGROUP[] = {"To Recreate Group ","是否重建分组 "};
    public static final String ALERTDELETEGROUP[] = {"To Delete Group ","是否删除分组 "};
    
    public static final String ALERTSELECTINTABLE[] = {"Please Select Devices in the table!","请在表格中选择设备!"};
    /**
     * The English entry ends with "name:" and no trailing space, so an appended name follows the
     * colon directly, as in "name:g1".
     */
    public static final String ALERTADDGROUPOK[] = {"Add Group OK, name:","添加分组成功, 分组名称:"};
    public static final String ALERTGROUPNAMEEXIST[] = {"Group Name is Exist!","分组名称不能重复!"};
    public static final String ALERTEDITGROUPOK[] = {"Edit Group OK!","编辑分成完成!"};
    public static final String ALERTNOUPDATE[] = {"Please Update Group Name or Description!","请修改分组名称或描述!"};
    
    public static final String ALERTINPUTGROUPNAME[] = {"Please Input Group Name!","请输入分组名称!"};
    /**
     * The limit of 10 appears as literal text in both entries. Changing the allowed length means
     * editing both strings.
     */
    public static final String ALERTGROUPNAMELENGTH[] = {"Length of Group Name shall:<=10-byte!","分组名称长度限制:<=10位!"};
    
    /**
     * UPGRADEDEV, UPGRADEDEVWEB and UPGRADEDEV4G are action labels. The confirmation questions
     * after them, ALERTDEFAULT and DELETECONFIRMSTR, take no argument.
     */
    public static final String UPGRADEDEV[] = {"Upgrade Firmware","升级固件"};
    public static final String UPGRADEDEVWEB[] = {"Upgrade Web Page","升级网页"};
    public static final String UPGRADEDEV4G[] = {"Upgrade 4G Module","升级4G模块"};
    public static final String CUSTOMERSETTING[] = {"Customer Setting","客户设置"};
    public static final String DEVICESLOCATION[] = {"Device Location","设备位置"};
    public static final String REMOTERESTART[] = {"Restart Device","重启设备"};
    public static final String FACTORYDEFAULT[] = {"Factory Default","恢复出厂设置"};
    public static final String ALERTDEFAULT[] = {"Restore the device to factory default?","是否将设备恢复出厂设置？"};
    public static final String DELETEDEV[] = {"Delete Device","删除设备"};
    public static final String DELETECONFIRMSTR[] = {"Confirm to delete the selected device?","确认删除所选设备？"};
    public static final String COPYDEV[] = {"Copy Device MAC","复制设备MAC"};
    /**
     * NEWVERTITLE and NEWVERCONTENT pair a title with a question. NEWVERCONTENT holds the same
     * text as ALERTNEWVERSION.
     */
    public static final String NEWVERTITLE[] = {"New Version","新版本"};
    public static final String NEWVERCONTENT[] = {"IOTService has New Version,to upgrade?","IOTService有新版本,是否升级?"};
    
    /**
     * Sets lang from a short code. The comparison uses String.equals and is case-sensitive:
     * setLang("CN") makes STOP[lang] the second entry, while setLang("cn") changes nothing.
     * Because equals is called on the argument, passing null throws NullPointerException before
     * lang is touched.
     */
    public static void setLang(String language){
        // Each branch writes one of the two index constants, so lang can only become 0 or 1
        // through this method.
        if(language.equals("EN")){
            lang = LANG_EN;
        } else if(language.equals("CN")){
            lang = LANG_CN;
        }
    }


}
