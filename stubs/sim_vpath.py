"""Virtual-path side of the simulated modules (loaded by device_sim.py, stands in for the
modules' virtual-path and P2P firmware).

When a set-config (10005) gives a module a socket {"Protocol":"UDP-CLIENT","VcomEn":n>0,
"LocalPort":p,"Server":s,"ServerPort":q[,"VcomTCPPort":t][,"DevMac":..]}, the module opens UDP
p on its own address and carries the path:
  * heartbeat command from the program (8 bytes A5 5A 'V' 'P' 01 vpIdx flags xor, see
    iotservice.device.vpath.VPathProto) -> answered with moduleConfirm (cmd 02; flags bit0 set
    while the local TCP link is up);
  * JSON Hello (CID 22026) -> HelloOk (CID 22028);
  * anything else is user data: it goes out on the simulated UART, which has a loopback plug,
    so the bytes come back and are sent to the path again (a VNet socket, one with DevMac,
    carries IP packets instead: the simulated LAN behind the module answers ICMP echo requests;
    so does any path for data that is a whole IPv4 packet).
Remote paths (through the bridge, sim_bridge.py): see RemotePath.
A socket with VcomEn 7 is the master of a D2D path to the modules of its VPMacList, carried
through the bridge (see D2DMaster); its module's UART is then the local TCP port of uart_listen,
the end a user types into (the slaves keep their loopback plug).
With VcomTCPPort the module also connects by TCP from port p+1 to s:t (the program's
VComTcpServer) and echoes what comes over it. A socket removed or changed by a later set-config
(or a reload 20001) is closed.

It also answers the P2P JCMD 50001 (-> 50002): {"NatType":1} asks the module's NAT type (the
STUN stand-in, stubs/stun_sim.py, reports the modules as full cone), {"Conn":1|0} starts or
stops the module's P2P session, which the STUN stand-in plays.
"""
import json
import socket
import struct
import threading

MAGIC = b"\xa5\x5aVP"
CMD_HEARTBEAT, CMD_CONFIRM = 1, 2
D2D_ASK_AGAIN = 3.0  # s between 22020 asks for slaves not yet confirmed


def xor(b):
    x = 0
    for c in b:
        x ^= c
    return x


def pack_cmd(cmd, idx, flags):
    b = MAGIC + bytes([cmd & 0xFF, idx & 0xFF, flags & 0xFF])
    return b + bytes([xor(b)])


def is_cmd(b):
    return len(b) == 8 and b[:4] == MAGIC and b[7] == xor(b[:7])


def checksum(b):
    if len(b) % 2:
        b += b"\0"
    s = sum(struct.unpack("!%dH" % (len(b) // 2), b))
    while s >> 16:
        s = (s & 0xFFFF) + (s >> 16)
    return ~s & 0xFFFF


def path_reply(data, name, flags, uart):
    """A path socket's answer to one datagram (None: none): heartbeat -> moduleConfirm with
    flags, Hello -> HelloOk, a HelloOk -> nothing, anything else -> uart(data)."""
    if is_cmd(data):
        return pack_cmd(CMD_CONFIRM, data[5], flags) if data[4] == CMD_HEARTBEAT else None
    if data[:1] == b"{" and b'"CID"' in data:
        try:
            req = json.loads(data.decode("utf-8"))
        except ValueError:
            req = None
        if isinstance(req, dict) and int(req.get("CID", 0)) == 22026:
            return json.dumps({"CID": 22028, "SN": req.get("SN", 0), "PL": {"Type": name}}).encode("utf-8")
        if isinstance(req, dict) and int(req.get("CID", 0)) == 22028:
            return None
    return uart(data)


def uart_carried(m, rout, rx, tx):
    """Counts bytes the UART a socket routes to ("uart", "uart1".."uartN") received / sent
    (get-status RxCnt/TxCnt)."""
    d = str(rout)[4:]
    c = m.setdefault("uart_cnt", {}).setdefault(int(d) - 1 if d.isdigit() and int(d) > 0 else 0, [0, 0])
    c[0] += rx
    c[1] += tx


def is_ipv4(b):
    """An IPv4 packet (a VNet socket set up before the module learnt the adapter MAC)."""
    return len(b) >= 20 and b[0] == 0x45 and struct.unpack("!H", b[2:4])[0] == len(b) and checksum(b[:20]) == 0


def lan_answer(packet, ttl=64):
    """The LAN behind a VNet module: an ICMP echo request gets its echo reply (with TTL ttl;
    None keeps the request's)."""
    if len(packet) < 28 or packet[0] >> 4 != 4 or packet[9] != 1:
        return None
    ihl = (packet[0] & 0x0F) * 4
    icmp = bytearray(packet[ihl:])
    if icmp[0] != 8:
        return None
    ip = bytearray(packet[:ihl])
    ip[12:16], ip[16:20] = packet[16:20], packet[12:16]
    if ttl is not None:
        ip[8] = ttl
    ip[10:12] = b"\0\0"
    ip[10:12] = struct.pack("!H", checksum(bytes(ip)))
    icmp[0] = 0
    icmp[2:4] = b"\0\0"
    icmp[2:4] = struct.pack("!H", checksum(bytes(icmp)))
    return bytes(ip) + bytes(icmp)


class PathSock:
    """One virtual-path socket of a module."""

    def __init__(self, m, cfg):
        self.m = m
        self.cfg = dict(cfg)
        self.name = cfg["Name"]
        self.vnet = bool(cfg.get("DevMac"))
        self.closed = False
        server = cfg.get("Server") or "0.0.0.0"
        self.peer = (server, int(cfg.get("ServerPort", 0))) if server != "0.0.0.0" else None
        self.udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.udp.bind((m["ip"], int(cfg["LocalPort"])))
        self.tcp = None
        threading.Thread(target=self.udp_loop, daemon=True).start()
        tcp_port = int(cfg.get("VcomTCPPort", 0) or 0)
        if tcp_port and self.peer:
            threading.Thread(target=self.tcp_loop, args=((server, tcp_port),), daemon=True).start()

    def key(self):
        return json.dumps(self.cfg, sort_keys=True)

    def uart(self, data):
        """Bytes out of the module's UART; the loopback plug returns them."""
        if self.vnet or is_ipv4(data):
            ans = lan_answer(data)
            if ans or self.vnet:
                return ans
        uart_carried(self.m, self.cfg.get("Rout"), len(data), len(data))
        return data

    def udp_loop(self):
        while not self.closed:
            try:
                data, addr = self.udp.recvfrom(65535)
            except OSError:
                return
            back = path_reply(data, self.name, 1 if self.tcp else 0, self.uart)
            if back and not self.closed:
                try:
                    self.udp.sendto(back, addr)
                except OSError:
                    pass

    def tcp_loop(self, server):
        """The local TCP (HFVCOM) link to the program's VComTcpServer."""
        while not self.closed:
            s = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
            s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
            try:
                s.bind((self.m["ip"], int(self.cfg["LocalPort"]) + 1))
                s.connect(server)
            except OSError:
                s.close()
                for _ in range(20):
                    if self.closed:
                        return
                    threading.Event().wait(0.1)
                continue
            self.tcp = s
            try:
                while not self.closed:
                    data = s.recv(4096)
                    if not data:
                        break
                    back = self.uart(data)
                    if back:
                        s.sendall(back)
            except OSError:
                pass
            self.tcp = None
            s.close()

    def close(self):
        self.closed = True
        self.udp.close()
        t = self.tcp
        if t is not None:
            try:
                t.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass
            t.close()


class RemotePath:
    """A path to one of the module's sockets through the bridge (sim_bridge.py): the bridge
    announces it with 22022 {PL:{SID,Type}}, the module confirms with 22010 {PL:{SID}}, then
    the path's frames carry the path SID on channel 2/3 and are handled as on a local path."""

    def __init__(self, link, sid, name, rout):
        self.link, self.sid, self.name, self.rout = link, sid, name, rout

    def uart(self, data):
        if is_ipv4(data):
            return lan_answer(data)
        uart_carried(self.link.m, self.rout, len(data), len(data))
        return data

    def recv(self, data):
        if data[:6] == b"hfvcom" and len(data) >= 8:
            data = data[8:]
        back = path_reply(data, self.name, 0, self.uart)
        if back:
            self.link.send(3, back, self.sid)


def bridge_open(link, req):
    """22022 from the bridge: a remote path to one of the module's path sockets."""
    m = link.m
    pl = req.get("PL", {})
    name = str(pl.get("Type", ""))
    base = name.split("-")[0] if name not in m.get("vpaths", {}) else name
    sid = str(pl.get("SID", "")).encode("ascii")
    if len(sid) != 16 or (name not in m.get("vpaths", {}) and base not in m.get("vpaths", {})):
        return
    m.setdefault("remote_paths", {})[sid] = RemotePath(link, sid, name, m["vpaths"][base].cfg.get("Rout"))
    link.send(0, json.dumps({"CID": 22010, "SN": req.get("SN", 0), "DevMac": m["mac"],
                             "PL": {"SID": sid.decode("ascii")}}).encode("utf-8"))


def bridge_data(link, sid, data):
    """A path frame (channel 2/3) relayed by the bridge."""
    p = link.m.get("remote_paths", {}).get(sid)
    if p is not None and data:
        p.recv(data)


class D2DMaster:
    """The master socket of a D2D path (VcomEn 7): through the bridge (sim_bridge.py) the module
    asks a path to the socket of the same name on each module of its VPMacList with 22020
    {PL:{DesMac,Type}} (the bridge announces it to that slave with 22022, the slave confirms with
    22010, the master gets 22011 {PL:{DesMac,Type,SID}}), asking again every D2D_ASK_AGAIN s until
    each slave is confirmed. Bytes from the module's UART go to every slave on channel 2 under
    that path's SID; what the slaves send back (channel 3) goes out on the UART."""

    key = PathSock.key

    def __init__(self, m, cfg):
        self.m, self.cfg, self.name = m, dict(cfg), cfg["Name"]
        self.slaves = [str(mac).upper() for mac in cfg.get("VPMacList") or []]
        self.sids = {}  # slave MAC -> path SID
        self.link = None
        self.asked = 0.0

    def tick(self, link, now):
        self.link = link
        if link.sid is None or now - self.asked < D2D_ASK_AGAIN:
            return
        self.asked = now
        for mac in self.slaves:
            if mac not in self.sids:
                link.send(0, json.dumps({"CID": 22020, "SN": link.sn, "DevMac": self.m["mac"],
                                         "PL": {"DesMac": mac, "Type": self.name}}).encode("utf-8"))

    def confirmed(self, mac, sid):
        self.sids[mac] = sid
        self.m.setdefault("remote_paths", {})[sid] = self

    def send(self, data):
        uart_carried(self.m, self.cfg.get("Rout"), len(data), 0)
        for sid in list(self.sids.values()):
            self.link.send(2, data, sid)

    def recv(self, data):
        uart_carried(self.m, self.cfg.get("Rout"), 0, len(data))
        uart_out(self.m, data)

    def close(self):
        for sid in self.sids.values():
            self.m.get("remote_paths", {}).pop(sid, None)


def d2d_tick(link, now):
    """Called by the bridge link: the module's D2D masters ask for the paths still missing."""
    for p in list(link.m.get("vpaths", {}).values()):
        if isinstance(p, D2DMaster):
            p.tick(link, now)


def d2d_confirmed(link, rsp):
    """22011 from the bridge: the path to one slave of a D2D master is made."""
    pl = rsp.get("PL", {})
    mac, sid = str(pl.get("DesMac", "")).upper(), str(pl.get("SID", "")).encode("ascii")
    p = link.m.get("vpaths", {}).get(pl.get("Type"))
    if rsp.get("RC", 0) == 0 and isinstance(p, D2DMaster) and mac in p.slaves and len(sid) == 16:
        p.confirmed(mac, sid)


def uart_out(m, data):
    """Bytes out of the module's UART to whoever is on its UART port."""
    for c in list(m.get("uart_clients", [])):
        try:
            c.sendall(data)
        except OSError:
            pass


def uart_in(m, c):
    """Bytes typed on the UART port go into the module's D2D master paths."""
    while True:
        try:
            data = c.recv(4096)
        except OSError:
            data = b""
        if not data:
            break
        for p in list(m.get("vpaths", {}).values()):
            if isinstance(p, D2DMaster):
                p.send(data)
    m["uart_clients"].remove(c)
    c.close()


def uart_listen(modules, port):
    """Each module's UART as a local TCP port on its own address (port; 0: a free one), printed."""
    for m in modules:
        srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        srv.bind((m["ip"], port))
        srv.listen(4)
        m["uart_clients"] = []
        print("device_sim: UART of %s %s at %s:%d" % ((m["type"], m["mac"]) + srv.getsockname()), flush=True)

        def accept(m=m, srv=srv):
            while True:
                c, _ = srv.accept()
                m["uart_clients"].append(c)
                threading.Thread(target=uart_in, args=(m, c), daemon=True).start()
        threading.Thread(target=accept, daemon=True).start()


def sync(m):
    """Open / close the module's path sockets to match its SOCK configuration."""
    paths = m.setdefault("vpaths", {})
    want = {}
    for s in m["config"].get("SOCK", []):
        if str(s.get("Protocol", "")).upper() == "UDP-CLIENT" and int(s.get("VcomEn", 0) or 0) > 0 \
                and int(s.get("LocalPort", 0) or 0) > 0:
            want[s["Name"]] = s
    for name in list(paths):
        p = paths[name]
        if name not in want or p.key() != json.dumps(dict(want[name]), sort_keys=True):
            p.close()
            del paths[name]
    for name, cfg in want.items():
        if name not in paths:
            try:
                paths[name] = D2DMaster(m, cfg) if int(cfg.get("VcomEn", 0)) == 7 else PathSock(m, cfg)
            except OSError as e:
                print("device_sim: %s path %s: %s" % (m["ip"], name, e), flush=True)


def stun_jcmd(m, req):
    """50001 -> 50002: NAT type of the module, or start/stop of its P2P session."""
    rsp = {"CID": 50002, "RC": 0}
    if "NatType" in req:
        rsp.update({"NatType": "NAT_TYPE_FULLCONE", "CanScan": 0})
    elif "Conn" in req:
        m["p2p"] = int(req.get("Conn", 0)) == 1
        m["p2p_mac"] = req.get("MAC", "")
    else:
        rsp["RC"] = 1
    return rsp


def install(handlers):
    """Hooks the path sockets onto set-config / reload and adds the P2P JCMD."""
    def after(orig):
        def h(m, req):
            rsp = orig(m, req)
            sync(m)
            return rsp
        return h
    for cid in (10005, 20001):
        if cid in handlers:
            handlers[cid] = after(handlers[cid])
    handlers.setdefault(50001, stun_jcmd)
