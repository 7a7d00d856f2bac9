#!/usr/bin/env python3
"""Stand-in for the STUN main server, the STUN assistant server and the modules' side of the
P2P tunnel, as the P2P tool of IOTService (DlgStunTool, iotservice.itf.stun.client) uses them.
Everything is UDP with JSON text on loopback.

Main server (--main 127.0.0.1:3478), answers to the datagram's sender:
  1001 login {"id","type"}               -> 1002 {"natType": last reported (0 = none),
                                                  "servB": assistant address}
  1003 {"id","local"}                     -> 1004 {"local", "public": the sender's address}
  1005 {"id","local"}                     -> 1007 {"local","public"} sent from the assistant's
                                             address (a different IP: the full-cone test)
  1011 {"id","ipType","natType"}          -> 1012 (the report is kept for later 1002 / 2002)
  2001 {"toolId","devId","secret","local"} (from the tool's session socket)
       -> the module devId gets the request (2012), answers with its session address (2011),
          and the server sends 2002 {"toolId","devId","secret","peer":{"ipType","natType",
          "local","public"},"this":{"local","public"}} to the tool's session socket.
          Unknown modules (see --devices) get nothing, so the tool times out.
Assistant (--assist 127.0.0.20:3479): 1003 -> 1004 (same mapping: no symmetric NAT);
  1009 -> 1010 sent from another port of the assistant.

Module peer: for each 2001 the module opens its own session socket on --peer-ip and, with the
tool, punches the hole (2005 hello every 200 ms until answered, 2006 answers), then sends the
application heartbeat "@"+secret every --heartbeat seconds (the tool's "Connected2"), answers
the in-band commands "@"+secret+JSON ({"cid":1001} -> {"cid":1002,"keys":[{"id","key",
"kcpEnable":0}]}, {"cid":1003,"setKeys"/"unsetKeys":[..]}) and handles key frames
FE FF | keyId | flag | len(2, big endian) | data on the keys the tool set:
  cli   : a small command line: typed bytes are echoed (flag 1); on Enter the line is run
          ("help", "mac", "ver", "uptime", "keys"; anything else is echoed back as an answer);
  uart* : the simulated UART has a loopback plug: the bytes are reported as sent (flag 1) and
          as received (flag 0);
  vnet* : IP packets; the LAN behind the module answers ICMP echo requests (flag 0);
  other : echoed (flag 1).
While the tool has them set, the module also talks on its own, once a second: on uart* it polls
the serial device behind it ("poll N", flag 1) and the device answers ("reading N, uptime S s",
flag 0), N counting the polls of the session; on other it reports itself ("module MAC up S s,
keys ...", flag 1), as the tool's "uart" and "other" panels show.
A session ends when the tool has been silent for 3 heartbeats (or 60 s before the first).
Keys named in --kcp-keys are announced with kcpEnable 1: their key frames then travel inside
KCP (the standard ARQ protocol: 24-byte little-endian segment header, conv 0x00KK7F7E for key
KK), which the peer speaks too (acks, in-order delivery, retransmission after 200 ms).

The module peers report themselves as behind a full-cone NAT (ipType 3, natType 1), as the
device stand-in (stubs/device_sim.py) answers for JCMD 50001.
The first line printed is "stun_sim main 127.0.0.1:PORT assist IP:PORT".
"""
import argparse
import json
import socket
import struct
import sys
import threading
import time

from sim_vpath import lan_answer

KEYS = [("cli", 1), ("uart", 2), ("other", 3), ("vnet", 4)]


def addr_of(a):
    return {"ip": a[0], "port": a[1]}


class KcpLink:
    """A minimal KCP end point (no fragmentation: frames stay below the MTU)."""
    PUSH, ACK, WASK, WINS = 81, 82, 83, 84
    HEAD = struct.Struct("<IBBHIIII")

    def __init__(self, conv, out, deliver):
        self.conv = conv
        self.out = out            # out(bytes): one UDP datagram
        self.deliver = deliver    # deliver(bytes): one received message
        self.snd_nxt = 0
        self.rcv_nxt = 0
        self.unacked = {}         # sn -> [segment bytes, last send time]
        self.rcv_buf = {}
        self.lock = threading.Lock()

    @staticmethod
    def now():
        return int(time.time() * 1000) & 0xFFFFFFFF

    def seg(self, cmd, sn, ts, data=b""):
        return self.HEAD.pack(self.conv, cmd, 0, 128, ts, sn, self.rcv_nxt, len(data)) + data

    def send(self, data):
        with self.lock:
            b = self.seg(self.PUSH, self.snd_nxt, self.now(), data)
            self.unacked[self.snd_nxt] = [b, time.time()]
            self.snd_nxt += 1
        self.out(b)

    def input(self, pkt):
        pos = 0
        while pos + 24 <= len(pkt):
            conv, cmd, frg, wnd, ts, sn, una, n = self.HEAD.unpack_from(pkt, pos)
            data = pkt[pos + 24:pos + 24 + n]
            pos += 24 + n
            if conv != self.conv:
                return
            with self.lock:
                for k in [k for k in self.unacked if k < una]:
                    del self.unacked[k]
                if cmd == self.ACK:
                    self.unacked.pop(sn, None)
                    continue
                if cmd == self.WASK:
                    self.out(self.seg(self.WINS, 0, ts))
                    continue
                if cmd != self.PUSH:
                    continue
                self.out(self.seg(self.ACK, sn, ts))
                if sn >= self.rcv_nxt:
                    self.rcv_buf[sn] = data
                ready = []
                while self.rcv_nxt in self.rcv_buf:
                    ready.append(self.rcv_buf.pop(self.rcv_nxt))
                    self.rcv_nxt += 1
            for d in ready:
                self.deliver(d)

    def tick(self):
        t = time.time()
        with self.lock:
            late = [v for v in self.unacked.values() if t - v[1] > 0.2]
            for v in late:
                v[1] = t
        for v in late:
            self.out(v[0])


class Peer:
    """The module's side of one P2P session."""

    def __init__(self, sim, dev_id, tool_id, secret, tool_addr):
        self.sim = sim
        self.dev_id = dev_id
        self.tool_id = tool_id
        self.secret = secret
        self.tool_addr = tool_addr
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind((sim.args.peer_ip, 0))
        self.addr = self.sock.getsockname()
        self.punched = False
        self.closed = False
        self.keys_set = set()
        self.cli_line = b""
        self.polls = 0
        self.kcp = {}  # key id -> KcpLink
        self.started = time.time()
        self.last_heard = 0.0
        self.log("session %s, tool at %s:%d" % (secret, tool_addr[0], tool_addr[1]))

    def log(self, msg):
        print("stun_sim peer %s: %s" % (self.dev_id, msg), flush=True)

    def send(self, data):
        if not self.closed:
            try:
                self.sock.sendto(data, self.tool_addr)
            except OSError:
                pass

    def send_json(self, obj):
        self.send(json.dumps(obj).encode("utf-8"))

    def start(self):
        threading.Thread(target=self.recv_loop, daemon=True).start()
        threading.Thread(target=self.tick_loop, daemon=True).start()

    def close(self):
        if not self.closed:
            self.closed = True
            self.sock.close()
            self.log("session closed")

    def tick_loop(self):
        hb = self.sim.args.heartbeat
        last_hb = 0.0
        last_own = 0.0
        while not self.closed:
            now = time.time()
            if not self.punched:
                if now - self.started > 240:
                    self.close()
                    return
                self.send_json({"cid": 2005, "id": self.dev_id, "secret": self.secret})
            else:
                for k in list(self.kcp.values()):
                    k.tick()
                if now - last_hb >= hb:
                    self.send(("@" + self.secret).encode())
                    last_hb = now
                if now - last_own >= 1:
                    self.own_traffic()
                    last_own = now
                silent = now - (self.last_heard or self.started)
                if silent > (3 * max(hb, self.sim.args.tool_heartbeat) if self.last_heard else 60):
                    self.close()
                    return
            time.sleep(0.2)

    def recv_loop(self):
        while not self.closed:
            try:
                data, addr = self.sock.recvfrom(65535)
            except OSError:
                return
            if data[:1] == b"{":
                try:
                    msg = json.loads(data.decode("utf-8"))
                except ValueError:
                    msg = None
                if isinstance(msg, dict) and msg.get("secret") == self.secret:
                    if msg.get("cid") == 2005 and msg.get("id") == self.tool_id:
                        self.tool_addr = addr
                        self.send_json({"cid": 2006, "id": self.dev_id, "secret": self.secret})
                        self.hole_ok()
                    elif msg.get("cid") == 2006 and msg.get("id") == self.tool_id:
                        self.tool_addr = addr
                        self.hole_ok()
                continue
            if addr != self.tool_addr:
                continue
            self.last_heard = time.time()
            head = ("@" + self.secret).encode()
            if data.startswith(b"!" + self.secret.encode()):
                continue
            if data.startswith(head):
                rest = data[len(head):]
                if rest:
                    self.in_band(rest)
                continue
            if len(data) >= 24 and data[0] == 0x7E and data[1] == 0x7F and data[2] in self.kcp:
                self.kcp[data[2]].input(data)
                continue
            self.key_packet(data)

    def key_packet(self, data):
        if len(data) >= 6 and data[0] == 0xFE and data[1] == 0xFF:
            n = (data[4] << 8) | data[5]
            if n <= len(data) - 6:
                self.key_data(data[2], data[6:6 + n])

    def hole_ok(self):
        if not self.punched:
            self.punched = True
            self.last_heard = time.time()
            self.log("hole punched, tool at %s:%d" % self.tool_addr)

    def in_band(self, raw):
        try:
            cmd = json.loads(raw.decode("utf-8"))
        except ValueError:
            return
        cid = cmd.get("cid")
        if cid == 1001:
            keys = [{"id": i, "key": k, "kcpEnable": 1 if k in self.sim.kcp_keys else 0} for k, i in KEYS]
            self.send(("@" + self.secret + json.dumps({"cid": 1002, "keys": keys})).encode())
        elif cid == 1003:
            for k in cmd.get("setKeys", []):
                self.keys_set.add(k)
                key_id = next((i for n, i in KEYS if n == k), None)
                if k in self.sim.kcp_keys and key_id is not None and key_id not in self.kcp:
                    self.kcp[key_id] = KcpLink(0x7F00 | (key_id << 16) | 0x7E, self.send, self.key_packet)
            for k in cmd.get("unsetKeys", []):
                self.keys_set.discard(k)
            self.log("keys %s" % sorted(self.keys_set))

    def key_frame(self, key_id, flag, data):
        for i in range(0, len(data), 1024):
            part = data[i:i + 1024]
            frame = bytes([0xFE, 0xFF, key_id, flag & 1, len(part) >> 8, len(part) & 0xFF]) + part
            if key_id in self.kcp:
                self.kcp[key_id].send(frame)
            else:
                self.send(frame)

    def key_data(self, key_id, data):
        name = next((k for k, i in KEYS if i == key_id), None)
        if name is None or name not in self.keys_set:
            return
        if name == "cli":
            self.cli(key_id, data)
        elif name.startswith("uart"):
            self.key_frame(key_id, 1, data)
            self.key_frame(key_id, 0, data)
        elif name.startswith("vnet"):
            back = lan_answer(data, None)
            if back:
                self.key_frame(key_id, 0, back)
        else:
            self.key_frame(key_id, 1, data)

    def own_traffic(self):
        """What the module sends on its own on the set uart and other keys."""
        up = int(time.time() - self.started)
        for name, key_id in KEYS:
            if name not in self.keys_set:
                continue
            if name.startswith("uart"):
                self.polls += 1
                self.key_frame(key_id, 1, ("poll %d\r\n" % self.polls).encode())
                self.key_frame(key_id, 0, ("reading %d, uptime %d s\r\n" % (self.polls, up)).encode())
            elif name == "other":
                line = "module %s up %d s, keys %s\r\n" % (self.dev_id, up, ",".join(sorted(self.keys_set)))
                self.key_frame(key_id, 1, line.encode())

    def cli(self, key_id, data):
        out = b""
        for c in data:
            if c in (13, 10):
                line = self.cli_line.decode("utf-8", "replace").strip()
                self.cli_line = b""
                out += b"\r\n" + self.cli_run(line).encode("utf-8") + b"\r\n> "
            elif c == 8:
                if self.cli_line:
                    self.cli_line = self.cli_line[:-1]
                    out += b"\x08"
            else:
                self.cli_line += bytes([c])
                out += bytes([c])
        if out:
            self.key_frame(key_id, 1, out)

    def cli_run(self, line):
        if not line:
            return ""
        word = line.split()[0].lower()
        if word == "help":
            return "help mac ver uptime keys"
        if word == "mac":
            return self.dev_id
        if word == "ver":
            return "stun_sim module peer"
        if word == "uptime":
            return "%d s" % int(time.time() - self.started)
        if word == "keys":
            return ",".join(sorted(self.keys_set))
        return "echo: " + line


class Sim:
    def __init__(self, args):
        self.args = args
        self.reports = {}  # id -> (ipType, natType)
        self.peers = {}    # devId -> Peer
        self.lock = threading.Lock()
        self.main = self.udp(args.main)
        self.assist = self.udp(args.assist)
        self.assist2 = self.udp((args.assist[0], 0))
        self.kcp_keys = {k.strip() for k in args.kcp_keys.split(",") if k.strip()}
        self.devices = None if args.devices in ("", "*") else {d.strip().upper() for d in args.devices.split(",")}

    @staticmethod
    def udp(addr):
        s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        s.bind(addr)
        return s

    @staticmethod
    def reply(sock, obj, to):
        sock.sendto(json.dumps(obj).encode("utf-8"), to)

    def main_loop(self):
        while True:
            data, a = self.main.recvfrom(65535)
            try:
                req = json.loads(data.decode("utf-8"))
                self.on_main(req, a)
            except (ValueError, KeyError, TypeError, AttributeError) as e:
                print("stun_sim: bad request from %s:%d: %s" % (a[0], a[1], e), flush=True)

    def on_main(self, req, a):
        cid = req.get("cid")
        if cid == 1001:
            ip_type, nat_type = self.reports.get(req["id"], (0, 0))
            self.reply(self.main, {"cid": 1002, "natType": nat_type,
                                   "servB": addr_of(self.assist.getsockname())}, a)
        elif cid == 1003:
            self.reply(self.main, {"cid": 1004, "local": req["local"], "public": addr_of(a)}, a)
        elif cid == 1005:
            self.reply(self.assist, {"cid": 1007, "local": req["local"], "public": addr_of(a)}, a)
        elif cid == 1011:
            self.reports[req["id"]] = (int(req["ipType"]), int(req["natType"]))
            self.reply(self.main, {"cid": 1012}, a)
        elif cid == 2001:
            self.connect(req, a)

    def connect(self, req, a):
        dev_id, tool_id, secret = req["devId"], req["toolId"], req["secret"]
        if self.devices is not None and dev_id.upper() not in self.devices:
            print("stun_sim: connect to unknown module %s ignored" % dev_id, flush=True)
            return
        with self.lock:
            old = self.peers.pop(dev_id, None)
            if old:
                old.close()
            peer = Peer(self, dev_id, tool_id, secret, a)
            self.peers[dev_id] = peer
        # 2012 to the module and its 2011 answer stay inside this process
        self.reply(self.main, {
            "cid": 2002, "toolId": tool_id, "devId": dev_id, "secret": secret,
            "peer": {"ipType": 3, "natType": 1, "local": addr_of(peer.addr), "public": addr_of(peer.addr)},
            "this": {"local": req["local"], "public": addr_of(a)}}, a)
        peer.start()

    def assist_loop(self):
        while True:
            data, a = self.assist.recvfrom(65535)
            try:
                req = json.loads(data.decode("utf-8"))
                if req.get("cid") == 1003:
                    self.reply(self.assist, {"cid": 1004, "local": req["local"], "public": addr_of(a)}, a)
                elif req.get("cid") == 1009:
                    self.reply(self.assist2, {"cid": 1010, "local": req["local"], "public": addr_of(a)}, a)
            except (ValueError, KeyError, TypeError, AttributeError):
                pass


def host_port(s):
    h, _, p = s.rpartition(":")
    return (h, int(p))


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument("--main", type=host_port, default=("127.0.0.1", 3478), help="main server IP:PORT (port 0 = any)")
    ap.add_argument("--assist", type=host_port, default=("127.0.0.20", 3479), help="assistant IP:PORT, another IP")
    ap.add_argument("--peer-ip", default="127.0.0.1", help="address of the module peers' session sockets")
    ap.add_argument("--devices", default="*", help="comma list of module ids (MACs) that are online; * = any")
    ap.add_argument("--kcp-keys", default="", help="comma list of keys carried through KCP (e.g. uart)")
    ap.add_argument("--heartbeat", type=float, default=2.0, help="module application heartbeat, seconds")
    ap.add_argument("--tool-heartbeat", type=float, default=10.0, help="the tool's HEART_BEAT_TIME, seconds")
    args = ap.parse_args()
    sim = Sim(args)
    print("stun_sim main %s:%d assist %s:%d" % (sim.main.getsockname() + sim.assist.getsockname()), flush=True)
    threading.Thread(target=sim.assist_loop, daemon=True).start()
    sim.main_loop()


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
