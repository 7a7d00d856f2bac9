"""Bridge link of the simulated modules (loaded by device_sim.py, enabled by --bridge HOST:PORT;
stands in for the modules' cloud-link firmware, which logs a module in to the bridge server
dalnovel.DalnoVel so that IOTService can reach it from anywhere).

Every module opens a UDP socket on its own loopback address and talks LowProto frames
(common/LowProto.java: 0xAA 0x55, flags = channel (bits 1..0, 0 service, 1 JCMD), SN, 16-char
SID, data length little-endian, data; a frame without data carries a 4-byte time and is the
heartbeat) to the bridge:
  * login: {"CID":10010,"SN":n,"DevMac":mac,"PL":{ModuleType,Version,LocalIp,LocalPort,HostName,
    CustomerID}} on the service channel with the SID 0000000000000000; the bridge answers 10011
    with PL.SID, used in every later frame;
  * a heartbeat every `beat` seconds; when the bridge has been silent for three beats (or never
    answered the login), the module logs in again;
  * JCMD frames (channel 1, data = 12-char MAC + JSON) are handled exactly like the module's
    JCMDs on the LAN (device_sim.handle) and the answer goes back on channel 1 with the MAC;
  * virtual paths (sim_vpath.py): 22022 opens a path to one of the module's path sockets
    (RemotePath), a D2D master socket asks its slaves' paths with 22020 (answered 22011), and the
    paths' frames travel on channels 2/3.
  * 20024 {PL:{URL, Type}} (an upgrade the bridge sends, dalnovel.proto.ProtoUpgrade) is taken as
    20005 on the LAN (sim_upgrade.py: the module downloads the URL); once the download is over (and
    a new APP has restarted the module) the module logs in again with the version it now runs.
"""
import json
import socket
import struct
import threading
import time

import sim_upgrade
import sim_vpath

SID_NONE = b"0000000000000000"
CH_SERV, CH_JCMD = 0, 1
LOGIN_RETRY = 3.0


def pack(channel, sid, data, sn):
    head = b"\xaa\x55" + bytes([channel & 0x03, sn & 0xFF]) + sid
    if data:
        return head + struct.pack("<I", len(data)) + data
    return head + struct.pack("<I", 0) + struct.pack("<I", int(time.time()) & 0xFFFFFFFF)


def parse(b):
    """(channel, sid, mac, data) of one frame, or None; data None for a heartbeat."""
    if len(b) < 24 or b[0] != 0xAA or b[1] != 0x55 or b[2] & 0x40:  # encrypted frames are not used
        return None
    channel = b[2] & 0x03
    sid = bytes(b[4:20])
    n = struct.unpack("<I", b[20:24])[0]
    data = bytes(b[24:24 + n]) if n > 0 else None
    mac = None
    if data is not None and channel == CH_JCMD:
        if len(data) < 12:
            return None
        mac, data = data[:12].decode("ascii", "replace"), data[12:]
    return channel, sid, mac, data


class BridgeLink(threading.Thread):
    def __init__(self, m, handle, addr, dev_port, beat, log):
        threading.Thread.__init__(self, daemon=True)
        self.m, self.handle, self.addr, self.dev_port, self.beat, self.log = m, handle, addr, dev_port, beat, log
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind((m["ip"], 0))
        self.sock.settimeout(0.5)
        self.sid = None
        self.sn = 0
        self.last_recv = 0.0
        self.last_login = 0.0
        self.last_beat = 0.0

    def send(self, channel, data, sid=None):
        """One frame with the module's SID (or sid, a path's)."""
        self.sn = (self.sn + 1) & 0xFF
        self.sock.sendto(pack(channel, sid or self.sid or SID_NONE, data, self.sn), self.addr)

    def login(self, now):
        m = self.m
        self.sid = None
        self.last_login = now
        req = {"CID": 10010, "SN": self.sn, "DevMac": m["mac"],
               "PL": {"ModuleType": m["type"], "Version": m["version"], "LocalIp": m["ip"],
                      "LocalPort": self.dev_port, "HostName": m["config"]["SYS"].get("HostName", m["hostname"]),
                      "CustomerID": m["custid"]}}
        self.log(m["ip"], "bridge login", self.addr)
        self.send(CH_SERV, json.dumps(req).encode("utf-8"))

    def tick(self, now):
        if self.sid is None or now - self.last_recv > 3 * self.beat:
            if now - self.last_login >= LOGIN_RETRY:
                self.login(now)
        elif now - self.last_beat >= self.beat:
            self.last_beat = now
            self.send(CH_SERV, None)
        sim_vpath.d2d_tick(self, now)  # D2D masters ask for their slaves' paths (sim_vpath.py)

    def recv(self, b):
        f = parse(b)
        if f is None:
            return
        channel, sid, mac, data = f
        self.last_recv = time.time()
        if data is None:
            return  # heartbeat answer
        if channel == CH_SERV:
            try:
                rsp = json.loads(data.decode("utf-8"))
            except ValueError:
                return
            if rsp.get("CID") == 10011:
                if rsp.get("RC") == 0:
                    self.sid = rsp["PL"]["SID"].encode("ascii")
                    self.last_beat = self.last_recv
                    self.log(self.m["ip"], "bridge SID", self.sid)
                else:
                    self.log(self.m["ip"], "bridge login refused", rsp)
            elif rsp.get("CID") == 22022:
                sim_vpath.bridge_open(self, rsp)  # a remote virtual path (sim_vpath.py)
            elif rsp.get("CID") == 22011:
                sim_vpath.d2d_confirmed(self, rsp)  # a D2D master's path to a slave (sim_vpath.py)
            elif rsp.get("CID") == 20024:
                self.upgrade(rsp.get("PL") or {})
        elif channel == CH_JCMD and self.sid is not None:
            if mac is not None and mac.upper() != self.m["mac"]:
                return
            out = self.handle(self.m, data, self.addr)
            if out is not None:
                self.log(self.m["ip"], "bridge JCMD", data[:100], "->", out[:100])
                self.send(CH_JCMD, self.m["mac"].encode("ascii") + bytes(out))
        elif channel in (2, 3):
            sim_vpath.bridge_data(self, sid, data)  # virtual-path frames (sim_vpath.py)

    def upgrade(self, pl):
        out = self.handle(self.m, json.dumps({"CID": 20005, "PL": pl}).encode("utf-8"), self.addr)
        if out is None or json.loads(out.decode("utf-8")).get("RC") != 0:
            return
        kind, m = str(pl.get("Type")).lower(), self.m

        def report():
            while m["upgrade"].get(kind) == sim_upgrade.RC_BUSY or time.time() < m["down_until"]:
                time.sleep(0.2)
            self.login(time.time())
        threading.Thread(target=report, daemon=True).start()

    def run(self):
        while True:
            self.tick(time.time())
            try:
                b, _ = self.sock.recvfrom(65535)
            except socket.timeout:
                continue
            except OSError:
                time.sleep(0.5)
                continue
            self.recv(b)


def start(modules, handle, bridge, dev_port, beat, log):
    """One link per module to bridge ("host:port")."""
    host, _, port = bridge.rpartition(":")
    addr = (socket.gethostbyname(host or "127.0.0.1"), int(port))
    for m in modules:
        BridgeLink(m, handle, addr, dev_port, beat, log).start()
