#!/usr/bin/env python3
"""Device stand-in: stands in for the serial-to-network modules on the LAN.

Each simulated module listens on its own loopback address (127.0.0.2, 127.0.0.3, ...) at
UDP 48899 and speaks the JSON "JCMD" protocol the IOTService program uses:

* scan: a datagram with "Agent" (JcmdBroadcast.pack) sent to the module's address or to the
  broadcast address (default 127.255.255.255) is answered by every module with its
  announcement {"Agent":0,"Type","MAC","Version","HostName","Uptime","State","Zone","CustomerID"};
* commands {"CID":n,"JCMD":1[,"PL":..]} are answered with {"CID":n+1,"RC":rc[,"PL":..]},
  computed from the module's own state, which keeps what it is set.

Handlers are looked up in HANDLERS by CID; each is handler(mod, req) -> reply dict, or None
for no reply. A module's state is a plain dict (see new_module). Add a command by writing a
handler and adding it to HANDLERS (e.g. HANDLERS[20009] = modbus_read).

Usage:  python3 stubs/device_sim.py [--config stubs/devices.json] [--broadcast 127.255.255.255]
                                    [--port 48899] [--verbose] [--bridge HOST:PORT [--bridge-beat 20]
                                    [--uart-port 0]]
With --bridge every module also logs in to the bridge server (dalnovel.DalnoVel) as a device and
answers the JCMDs it relays (sim_bridge.py), and its UART is a local TCP port on its address
(--uart-port, 0: a free one; printed at start), the end a user types into on a D2D master
(sim_vpath.py).
The config is a JSON list of modules: {"ip","type","mac","version"[,"hostname","custid",
"zone","uarts","restart_time","mute":[cids never answered],"flash":bytes,"SYS":{..},"UART":[{..}],"SOCK":[{..}],
"GSM":{..},"GPS":{..}]} (GSM/GPS: the cellular and position state get-status reports, see new_module).
A "raw" entry in HANDLERS, handler(mod, data, addr), gets non-JSON datagrams (file chunks).
Stop with SIGTERM / Ctrl+C.
"""
import argparse
import copy
import json
import os
import select
import signal
import socket
import sys
import time

DEV_PORT = 48899
RC_OK, RC_FAILED, RC_NEED_PL = 0, 1, 2

VERBOSE = False


def log(*args):
    if VERBOSE:
        print(time.strftime("%H:%M:%S"), *args, flush=True)


# ---------------------------------------------------------------- module state

WIFI_TYPES = {"EW10", "EW11", "HF2211", "HF2221", "HF5122", "HF9610", "HF6208", "EG46", "HF9624",
              "HF2421", "HF2421G", "HF8102", "HF8104", "HF8104G", "HF8104W", "HF2321"}
TWO_UART_TYPES = {"HF5122", "HF2221", "HF9624", "HF2421", "HF2421G", "HF2321", "G10", "G11"}


def default_sys(m):
    sys_cfg = {
        "User": "admin", "Password": "admin",
        "DhcpEn": 1, "IpAddr": m["ip"], "Mask": "255.0.0.0", "GateWay": "127.0.0.1", "Dns": "127.0.0.1",
        "HostName": m["hostname"],
        "TelnetEn": 1, "TelnetPort": 23, "TelnetEcho": 1,
        "WebEn": 1, "WebPort": 80,
        "ntpEn": 0, "ntpServer": "127.0.0.1", "ntpPort": 123, "ntpGmt": 8,
        "Welcome": "Welcome", "Lang": "EN",
    }
    if m["type"] in WIFI_TYPES:
        sys_cfg.update({"WiFiMode": "STA", "WiFiSTASSID": "sim-ap", "WiFiSTAKey": "12345678",
                        "WiFiAPSSID": m["type"] + "_" + m["mac"][-4:], "WiFiAPKey": "", "WiFiAPCH": 6,
                        "LanIpAddress": "10.10.100.254", "LanMarsk": "255.255.255.0", "LanDhcpEn": 1})
    return sys_cfg


def default_uart(uart_id):
    return {"UartID": uart_id, "Baudrate": 115200, "Databits": 8, "Stopbits": 1, "Parity": "NONE",
            "BufSize": 512, "FlowCtrl": 0, "SoftwareFlowCtrl": 0, "Xon": "11", "Xoff": "13",
            "CliGetIn": "Serial-String", "SerailString": "2B2B2B", "CliWaitTime": 3,
            "UartProto": "NONE", "GapTime": 50, "FrameLen": 1024, "FrameTime": 100,
            "TagEnable": 0, "TagHead": "0", "TagTail": "0"}


# cellular ("G port") products: their sockets are A, B and C
GPORT_TYPES = {"HF2611", "HF2411", "G43", "EG41", "HF6408", "G10", "HF2111A", "G11", "G12", "EG10", "EG11"}


def default_socks(m):
    rout = "uart1" if m["type"] in TWO_UART_TYPES else "uart"  # a product of several UARTs names them uart1..N
    if m["type"] in GPORT_TYPES:
        return [{"Name": n, "Protocol": "TCP-CLIENT" if n == "A" else "OFF", "Server": "127.0.0.1",
                 "ServerPort": 18899, "LocalPort": 0, "BufSize": 512, "KeepAlive": 60, "Timeout": 300,
                 "Security": "Disable", "SecuKey": "", "ConnectMode": "Always", "Rout": rout,
                 "HeartBeatEn": 0, "HeartBeatTime": 0, "HeartBeatCode": "", "RegistMode": "Disable",
                 "RegistCode": "", "DataTagEn": 0, "DataTag": ""} for n in ("A", "B", "C")]
    return [{"Name": "netp", "Protocol": "TCP-SERVER", "Server": "127.0.0.1", "ServerPort": 18899,
             "LocalPort": 8899, "BufSize": 512, "KeepAlive": 60, "Timeout": 0, "Security": "Disable",
             "SecuKey": "", "ConnectMode": "Always", "StopSerial": "Disable", "Rout": rout,
             "VcomEn": 0, "maxAccept": 3, "RegistMode": "Disable", "RegistCode": ""}]


def new_module(cfg):
    """State of one module: identity, run state and configuration sections."""
    m = {
        "ip": cfg["ip"],
        "type": cfg["type"],
        "mac": cfg["mac"].upper(),
        "version": cfg.get("version", "1.0.0"),
        "hostname": cfg.get("hostname", cfg["type"]),
        "custid": cfg.get("custid", cfg["type"]),
        "zone": cfg.get("zone", ""),
        "restart_time": float(cfg.get("restart_time", 2.0)),
        "mute": set(cfg.get("mute", [])),
        "flash": int(cfg.get("flash", 2 * 1024 * 1024)),  # bytes a firmware file may take (sim_upgrade)
        "boot": time.time(),
        "down_until": 0.0,
        "sock": None,
    }
    uarts = int(cfg.get("uarts", 2 if m["type"] in TWO_UART_TYPES else 1))
    factory = {"SYS": default_sys(m),
               "UART": [default_uart(i) for i in range(uarts)],
               "SOCK": default_socks(m)}
    if "SYS" in cfg:
        factory["SYS"].update(cfg["SYS"])
    if "UART" in cfg:
        for u in cfg["UART"]:
            factory["UART"][int(u.get("UartID", 0))].update(u)
    if "SOCK" in cfg:
        factory["SOCK"] = copy.deepcopy(cfg["SOCK"])
    m["factory"] = factory
    m["config"] = copy.deepcopy(factory)
    # cellular and GPS state (get-status GSM/GPS sections): made from the MAC unless the entry sets it;
    # Gver "4G_V1.x" is the 4G module of sub type HZ (a GUART upgrade, sim_upgrade.py, changes it)
    n = int(m["mac"][-6:], 16)
    m["gsm"] = {"Connect": 1, "Gslq": 15 + n % 16, "Sleep": 0, "ModuleSN": "SN" + m["mac"],
                "ICCID": "8986%016d" % n, "IMEI": "86%013d" % n, "IMSI": "460%012d" % n, "CNum": "1%010d" % n,
                "4GEnable": 1, "SimReady": 1, "Radio": "LTE", "Signal": -60 - n % 40, "Gver": "4G_V1.20"}
    m["gsm"].update(cfg.get("GSM", {}))
    m["gps"] = {"Longitude": 120.0 + n % 1000 / 1000.0, "Latitude": 30.0 + n % 997 / 1000.0}
    m["gps"].update(cfg.get("GPS", {}))
    return m


def uptime(m):
    s = int(time.time() - m["boot"])
    return "%d Days %02d:%02d:%02d" % (s // 86400, s // 3600 % 24, s // 60 % 60, s % 60)


def reply(req, rc=RC_OK, pl=None):
    rsp = {"CID": int(req["CID"]) + 1, "RC": rc}
    if pl is not None:
        rsp["PL"] = pl
    return rsp


def requested(req, default):
    """Section names asked for in PL (a list); all known ones when PL is missing."""
    pl = req.get("PL")
    if isinstance(pl, list):
        return pl
    return default


# ---------------------------------------------------------------- handlers

def scan_answer(m, req):
    """Answer to an "Agent" scan packet."""
    return {"Agent": 0, "Type": m["type"], "MAC": m["mac"], "Version": m["version"],
            "HostName": m["config"]["SYS"].get("HostName", m["hostname"]), "Uptime": uptime(m),
            "State": "Connected", "Zone": m["zone"], "CustomerID": m["custid"]}


def get_status(m, req):
    """10001 -> 10002, PL {"SYS":{..},"UART":[{UartID, UartCfg "baud,data,stop,parity", RxCnt, TxCnt}],
    "SOCK":[{Name, Protocol, Status}],"WIFI":{Mode, Status, Rssi},"GSM":{..},"GPS":{..}} (sections as
    asked in PL, SYS/UART/SOCK when none), as JcmdGetStatus reads them. RxCnt/TxCnt: bytes the UART
    received / sent (sim_vpath.uart_carried)."""
    c = m["config"]
    pl = {}
    for sec in requested(req, ["SYS", "UART", "SOCK"]):
        if sec == "SYS":
            s = {"SystemTime": time.strftime("%Y-%m-%d %H:%M:%S"), "Uptime": uptime(m),
                 "FreeMem": 40960, "MaxBlock": 20480, "HostName": c["SYS"].get("HostName", ""),
                 "DhcpEn": c["SYS"].get("DhcpEn", 1), "IpAddr": m["ip"], "Mask": c["SYS"].get("Mask", ""),
                 "GateWay": c["SYS"].get("GateWay", ""), "Dns": c["SYS"].get("Dns", ""), "MAC": m["mac"]}
            pl["SYS"] = s
        elif sec == "UART":
            pl["UART"] = [{"UartID": u["UartID"],
                           "UartCfg": "%d,%d,%d,%s" % (u["Baudrate"], u["Databits"], u["Stopbits"], u["Parity"]),
                           "RxCnt": m.get("uart_cnt", {}).get(u["UartID"], [0, 0])[0],
                           "TxCnt": m.get("uart_cnt", {}).get(u["UartID"], [0, 0])[1]}
                          for u in c["UART"]]
        elif sec == "SOCK":
            pl["SOCK"] = [{"Name": s["Name"], "Protocol": s.get("Protocol", "OFF"),
                           "Status": "Disconnect" if s.get("Protocol", "OFF").upper() == "OFF" else "Connect"}
                          for s in c["SOCK"]]
        elif sec == "WIFI" and "WiFiMode" in c["SYS"]:
            pl["WIFI"] = {"Mode": c["SYS"]["WiFiMode"], "Status": "Connected", "Rssi": 80}
        elif sec in ("GSM", "GPS"):
            pl[sec] = dict(m[sec.lower()])
    return reply(req, RC_OK, pl)


def get_config(m, req):
    """10003 -> 10004. PL names the sections; UART answers UART 0 (or "UART<n>" for UART n)."""
    if not isinstance(req.get("PL"), list):
        return reply(req, RC_NEED_PL)
    c = m["config"]
    pl = {}
    for sec in req["PL"]:
        if sec == "UART" or (sec.startswith("UART") and sec[4:].isdigit()):
            idx = int(sec[4:]) if len(sec) > 4 else 0
            if idx < len(c["UART"]):
                pl["UART"] = copy.deepcopy(c["UART"][idx])
        elif sec in c:
            pl[sec] = copy.deepcopy(c[sec])
    return reply(req, RC_OK, pl)


def set_config(m, req):
    """10005 -> 10006. PL carries only the changed keys: SYS merged; UART merged into UartID;
    SOCK: {Name, Delete:1} removes, a known Name is merged, a new Name is added.
    Other sections (DEVICE, QoS, VPN...) are stored as sent."""
    pl = req.get("PL")
    if not isinstance(pl, dict) or not pl:
        return reply(req, RC_NEED_PL)
    c = m["config"]
    for sec, val in pl.items():
        if sec == "SYS":
            c["SYS"].update(val)
        elif sec == "UART":
            idx = int(val.get("UartID", 0))
            if idx >= len(c["UART"]):
                return reply(req, RC_FAILED)
            c["UART"][idx].update(val)
            c["UART"][idx]["UartID"] = idx
        elif sec == "SOCK":
            socks = val if isinstance(val, list) else [val]
            for s in socks:
                name = s.get("Name")
                if not name:
                    return reply(req, 3)  # need sock name
                old = next((x for x in c["SOCK"] if x["Name"] == name), None)
                if s.get("Delete") == 1:
                    if old is not None:
                        c["SOCK"].remove(old)
                elif old is not None:
                    old.update(s)
                else:
                    c["SOCK"].append(dict(s))
        else:
            c[sec] = val
    return reply(req, RC_OK)


def do_reload(m, req):
    """20001 -> 20002: the sections in PL (all when none) go back to factory settings."""
    for sec in requested(req, list(m["factory"].keys())):
        if sec in m["factory"]:
            m["config"][sec] = copy.deepcopy(m["factory"][sec])
    return reply(req, RC_OK)


def do_restart(m, req):
    """20003 -> 20004, then the module is silent for restart_time seconds and boots again."""
    m["restart_pending"] = True
    return reply(req, RC_OK)


HANDLERS = {
    10001: get_status,
    10003: get_config,
    10005: set_config,
    20001: do_reload,
    20003: do_restart,
}

# virtual-path sockets (data echoed on the simulated UART) and the P2P JCMD 50001: sim_vpath.py
import sim_vpath  # noqa: E402
sim_vpath.install(HANDLERS)

# firmware download, config/script upload for the batch upgrade tool: sim_upgrade.py
import sim_upgrade  # noqa: E402
sim_upgrade.install(HANDLERS)
# Modbus devices and registers (DEVICE in 10003/10005/10001, read 20009, write 20011): sim_modbus.py
import sim_modbus  # noqa: E402
sim_modbus.install(HANDLERS)
# XML export/import, WiFi scan, factory set/clear for the settings screens: sim_config.py
# (last: its 10009 and raw handlers build on sim_upgrade's)
import sim_config  # noqa: E402
sim_config.install(HANDLERS)
# the module's binary nlog (10023; records every command answered): sim_files.py, installed last
import sim_files  # noqa: E402
sim_files.install(HANDLERS)


# ---------------------------------------------------------------- network

def handle(m, data, addr):
    """One datagram for module m; returns the reply bytes or None."""
    now = time.time()
    m["peer"] = addr  # handlers that send more than one datagram (sim_config) answer here
    if now < m["down_until"]:
        log(m["ip"], "restarting, drops", data[:60])
        return None
    try:
        req = json.loads(data.decode("utf-8"))
    except (UnicodeDecodeError, ValueError):
        log(m["ip"], "non-JSON", len(data), "bytes from", addr)
        h = HANDLERS.get("raw")
        return h(m, data, addr) if h else None
    if not isinstance(req, dict):
        return None
    if "Agent" in req and "CID" not in req:
        rsp = scan_answer(m, req)
    elif "CID" in req:
        try:
            cid = int(req["CID"])
        except (TypeError, ValueError):
            return None
        if cid in m["mute"]:
            log(m["ip"], "mute for", cid)
            return None
        h = HANDLERS.get(cid)
        if h is None:
            log(m["ip"], "no handler for", cid)
            rsp = reply(req, RC_FAILED)
        else:
            rsp = h(m, req)
    else:
        return None
    if rsp is None:
        return None
    if m.pop("restart_pending", False):
        m["down_until"] = now + m["restart_time"]
        m["boot"] = m["down_until"]
    return rsp if isinstance(rsp, (bytes, bytearray)) else json.dumps(rsp).encode("utf-8")


def open_udp(ip, port, reuse=False):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    if reuse:
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind((ip, port))
    return s


def load_config(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def main():
    global VERBOSE
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Simulated serial-to-network modules on loopback")
    ap.add_argument("--config", default=os.path.join(here, "devices.json"))
    ap.add_argument("--broadcast", default="127.255.255.255")
    ap.add_argument("--port", type=int, default=DEV_PORT)
    ap.add_argument("--verbose", action="store_true")
    ap.add_argument("--bridge", default="", help="HOST:PORT of the bridge's UDP port (sim_bridge.py)")
    ap.add_argument("--bridge-beat", type=float, default=20.0, help="heartbeat period to the bridge, s")
    ap.add_argument("--uart-port", type=int, default=0, help="with --bridge: TCP port of each module's UART (0: free)")
    args = ap.parse_args()
    VERBOSE = args.verbose

    modules = [new_module(c) for c in load_config(args.config)]
    by_sock = {}
    for m in modules:
        m["sock"] = open_udp(m["ip"], args.port)
        by_sock[m["sock"]] = [m]
    bsock = None
    if args.broadcast:
        try:
            bsock = open_udp(args.broadcast, args.port, reuse=True)
        except OSError as e:
            print("device_sim: no broadcast listener on %s: %s" % (args.broadcast, e), file=sys.stderr)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print("device_sim: %d modules: %s" % (len(modules), ", ".join(
        "%s %s %s" % (m["type"], m["mac"], m["ip"]) for m in modules)), flush=True)

    if args.bridge:
        import sim_bridge
        sim_bridge.start(modules, handle, args.bridge, args.port, args.bridge_beat, log)
        sim_vpath.uart_listen(modules, args.uart_port)
    socks = list(by_sock.keys()) + ([bsock] if bsock else [])
    while True:
        ready, _, _ = select.select(socks, [], [])
        for s in ready:
            data, addr = s.recvfrom(65535)
            log("recv", s.getsockname(), "from", addr, data[:200])
            targets = modules if s is bsock else by_sock[s]
            for m in targets:
                out = handle(m, data, addr)
                if out is not None:
                    m["sock"].sendto(out, addr)
                    log("send", m["ip"], "->", addr, out[:200])


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
