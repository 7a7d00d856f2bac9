#!/usr/bin/env python3
"""Stand-in for a serial-to-network (4G DTU) module attached to a PC COM port, as driven by the
serial configuration tool (iotservice.ui.serial.FrmMainSerail / iotservice.device.serial.DeviceSerial).

The module sits behind a pseudo-terminal pair (os.openpty); the first stdout line names the port to
open, e.g. "serial_module port /dev/pts/4".

Protocol (what DeviceSerial speaks):
  data mode     bytes are "sent to the network" (dropped); "+++" answers "a", then "a" answers
                "+ok" and the module is in command mode
  command mode  lines "AT+NAME" (query) / "AT+NAME=value" (set), ended by CR or LF; replies
                "\\r\\n+ok[=value]\\r\\n\\r\\n" or "\\r\\n+ERR=code\\r\\n\\r\\n"
                (-2 unknown command, -3 read-only / bad operation, -4 bad parameter).
                Per-UART names end in the UART number (UART1, MODBUS1, HEART1), per-socket names
                in the socket letter (NETPA, HEARTB, NREGENC ...).
  AT            +ok (probe)
  AT+ENTM       back to data mode        AT+Z      restart (data mode)
  AT+RELD       factory settings, restart AT+CFGTF  current settings become the factory settings
  AT+FLSPARA    "+ok=n" + n lines "key,type,value"; AT+FLSPARA=key,type,value sets one;
                AT+FLSPARA=SAVE stores them
  AT+SCRIPT_SET / AT+UPGRADE   receive a script / firmware as XMODEM-1K (CRC): the module sends
                'C' until the first block, ACKs each good block, NAKs a bad one, ACKs EOT.
                The received bytes are kept (AT+SCRIPT / AT+UPGRADE then report "length,crc32")
                and, with --save-dir, written to DIR/script.bin or DIR/firmware.bin.
                --nak-once N makes it refuse the first delivery of block N once.
Settings are kept in memory (and in --state FILE as JSON when given), so a set is kept and a
query returns it.
"""
import argparse
import json
import os
import select
import sys
import time
import tty
import zlib

PID = "EG10"
VERSION = "1.08"

DEFAULTS = {
    "WEL": "Welcome", "HOST": "EG10-DTU", "APN": "cmnet,,",
    "LOCATE": "30.5900000,114.3000000",
    "UART1": "115200,8,1,NONE,Disable", "MODBUS1": "NONE", "HEART1": "0,",
    "IMEI": "861234567890123", "ICCID": "89860012345678901234", "IMSI": "460001234567890",
    "CNUM": "", "CSQ": "24", "LINK": "ON", "GVER": "EC20CEFAGR06A09M4G", "SN": "ACCF23000001",
}
SOCK_DEFAULTS = {
    "NETP": "TCP-CLIENT,127.0.0.1,8899,0,Always,300,uart",
    "HEART": "OFF,0,", "NETPENC": "Disable,", "NREGEN": "OFF", "NREGSND": "LINK", "NREGDT": "",
    "NETPIDEN": "OFF", "NETPID": "", "HTPTP": "GET", "HTPURL": "/", "HTPHEAD": "HTTP/1.1,",
    "WEBSOCKET": "60,/,", "MQTOPIC": ",", "MQLOGIN": ",", "MQID": "", "TOPIC": ",",
    "DEVICE": ",", "PRODUCT": ",", "ACCESS": "0", "TCPTO": "300",
}
READ_ONLY = {"PID", "VER", "SN", "IMEI", "ICCID", "IMSI", "CNUM", "CSQ", "LINK", "GVER"}
DEFAULT_FLSPARA = [["HFScriptFunction", "0", "1"], ["PollTime", "0", "1000"],
                   ["SlaveAddr", "0", "1"], ["ServerTopic", "1", "dtu/up"],
                   ["FrameHead", "2", "AA 55"], ["ReportEn", "3", "1"]]
BAUDS = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600}


def default_settings():
    s = dict(DEFAULTS)
    for x in "ABC":
        for k, v in SOCK_DEFAULTS.items():
            s[k + x] = v
    s["NETPB"] = "OFF,,0,0,Always,300,uart"
    s["NETPC"] = "OFF,,0,0,Always,300,uart"
    return s


def crc16_xmodem(data):
    crc = 0
    for b in data:
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) & 0xFFFF if crc & 0x8000 else (crc << 1) & 0xFFFF
    return crc


class Module:
    def __init__(self, write, state_file, save_dir, verbose):
        self.write = write
        self.state_file = state_file
        self.save_dir = save_dir
        self.verbose = verbose
        self.settings = default_settings()
        self.factory = default_settings()
        self.flspara = [list(e) for e in DEFAULT_FLSPARA]
        self.uploads = {}
        if state_file and os.path.exists(state_file):
            with open(state_file) as f:
                st = json.load(f)
            self.settings.update(st.get("settings", {}))
            self.factory.update(st.get("factory", {}))
            self.flspara = st.get("flspara", self.flspara)
        self.mode = "data"
        self.buf = bytearray()
        self.getin_time = 0
        self.xm = None
        self.nak_once = set()

    def log(self, msg):
        if self.verbose:
            sys.stderr.write(msg + "\n")
            sys.stderr.flush()

    def save(self):
        if self.state_file:
            with open(self.state_file, "w") as f:
                json.dump({"settings": self.settings, "factory": self.factory, "flspara": self.flspara}, f)

    def send(self, data):
        if isinstance(data, str):
            data = data.encode()
        self.log(">> %r" % data)
        self.write(data)

    def ok(self, value=None):
        self.send("\r\n+ok%s\r\n\r\n" % ("" if value is None else "=" + value))

    def err(self, code):
        self.send("\r\n+ERR=%d\r\n\r\n" % code)

    # ------------------------------------------------------------------ byte input
    def feed(self, data):
        self.buf += data
        while True:
            if self.mode == "xmodem":
                if not self.xmodem_step():
                    return
            elif self.mode == "data":
                if self.buf.endswith(b"+++"):
                    self.buf.clear()
                    self.mode = "getin"
                    self.getin_time = time.time()
                    self.send("a")
                elif len(self.buf) > 2:
                    del self.buf[:-2]      # forwarded to the network
                return
            elif self.mode == "getin":
                if not self.buf:
                    return
                if self.buf[:1] == b"a":
                    self.buf.clear()
                    self.mode = "cmd"
                    self.ok()
                else:
                    self.buf.clear()
                    self.mode = "data"
                return
            else:  # cmd
                idx = min([i for i in (self.buf.find(b"\r"), self.buf.find(b"\n")) if i >= 0], default=-1)
                if idx < 0:
                    if self.buf == b"+++":
                        self.buf.clear()
                        self.send("a")
                        self.mode = "getin"
                        self.getin_time = time.time()
                    return
                line = self.buf[:idx].decode("utf-8", "replace").strip()
                del self.buf[:idx + 1]
                if line:
                    self.log("<< " + line)
                    self.command(line)

    def tick(self):
        if self.mode == "getin" and time.time() - self.getin_time > 3:
            self.mode = "data"
        if self.mode == "xmodem":
            xm = self.xm
            now = time.time()
            if xm["expect"] == 1 and now - xm["last_c"] >= 1.0:
                xm["last_c"] = now
                xm["c_count"] += 1
                if xm["c_count"] > 60:
                    self.log("xmodem: no sender")
                    self.mode = "cmd"
                else:
                    self.send(b"C")
            elif xm["expect"] > 1 and now - xm["last_rx"] > 10:
                self.log("xmodem: timeout")
                self.mode = "cmd"

    # ------------------------------------------------------------------ AT commands
    def command(self, line):
        up = line.upper()
        if up == "AT":
            return self.ok()
        if not up.startswith("AT+"):
            return self.err(-2)
        body = line[3:]
        name, sep, value = body.partition("=")
        name = name.strip().upper()
        if name == "ENTM":
            self.ok()
            self.mode = "data"
        elif name == "Z":
            self.ok()
            self.mode = "data"
        elif name == "RELD":
            self.settings = dict(self.factory)
            self.flspara = [list(e) for e in DEFAULT_FLSPARA]
            self.save()
            self.ok("rebooting...")
            self.mode = "data"
        elif name == "CFGTF":
            self.factory = dict(self.settings)
            self.save()
            self.ok()
        elif name == "PID" and not sep:
            self.ok(PID)
        elif name == "VER" and not sep:
            self.ok(VERSION)
        elif name in ("SCRIPT_SET", "UPGRADE") and not sep:
            self.ok()
            self.mode = "xmodem"
            self.xm = {"kind": "script" if name == "SCRIPT_SET" else "firmware", "expect": 1,
                       "data": bytearray(), "last_c": time.time() - 0.5, "c_count": 0,
                       "last_rx": time.time()}
        elif name in ("SCRIPT", "UPGRADE") and not sep:
            d = self.uploads.get("script" if name == "SCRIPT" else "firmware")
            if d is None:
                self.ok("0,0")
            else:
                self.ok("%d,%08X" % (len(d), zlib.crc32(d) & 0xFFFFFFFF))
        elif name == "FLSPARA":
            self.flspara_cmd(sep, value)
        elif name in self.settings:
            if not sep:
                self.ok(self.settings[name])
            elif name in READ_ONLY:
                self.err(-3)
            else:
                bad = self.check(name, value)
                if bad:
                    self.err(bad)
                else:
                    self.settings[name] = value
                    self.save()
                    self.ok()
        else:
            self.err(-2)

    def check(self, name, value):
        f = value.split(",")
        if name.startswith("UART"):
            if len(f) != 5 or not f[0].isdigit() or int(f[0]) not in BAUDS or f[1] not in ("5", "6", "7", "8") \
                    or f[2] not in ("1", "2") or f[3] not in ("NONE", "EVEN", "ODD"):
                return -4
        elif name.startswith("NETP") and len(name) == 5:
            if len(f) < 7 or not f[2].isdigit() or not 0 <= int(f[2]) <= 65535:
                return -4
        elif name in ("TCPTOA", "TCPTOB", "TCPTOC", "ACCESSA", "ACCESSB", "ACCESSC"):
            if not value.isdigit():
                return -4
        return 0

    def flspara_cmd(self, sep, value):
        if not sep:
            lines = ["%s,%s,%s" % tuple(e) for e in self.flspara]
            return self.ok("%d\r\n%s" % (len(lines), "\r\n".join(lines)) if lines else "0")
        if value.strip().upper() == "SAVE":
            self.save()
            return self.ok()
        f = value.split(",", 2)
        if len(f) != 3 or f[1] not in ("0", "1", "2", "3") or not f[0]:
            return self.err(-4)
        key, typ, val = f
        if typ == "0":
            try:
                int(val)
            except ValueError:
                return self.err(-4)
        if typ == "3" and val not in ("0", "1"):
            return self.err(-4)
        for e in self.flspara:
            if e[0] == key:
                e[1], e[2] = typ, val
                break
        else:
            self.flspara.append([key, typ, val])
        self.ok()

    # ------------------------------------------------------------------ XMODEM receiver
    def xmodem_step(self):
        xm = self.xm
        if not self.buf:
            return False
        head = self.buf[0]
        if head == 0x04:  # EOT
            del self.buf[:1]
            self.send(b"\x06")
            data = bytes(xm["data"])
            self.uploads[xm["kind"]] = data
            self.log("xmodem: %s %d bytes crc32 %08X" % (xm["kind"], len(data), zlib.crc32(data) & 0xFFFFFFFF))
            if self.save_dir:
                with open(os.path.join(self.save_dir, xm["kind"] + ".bin"), "wb") as f:
                    f.write(data)
            # a new script runs in command mode; new firmware restarts the module
            self.mode = "cmd" if xm["kind"] == "script" else "data"
            return True
        if head == 0x18:  # CAN
            self.buf.clear()
            self.mode = "cmd"
            return False
        if head not in (0x01, 0x02):
            del self.buf[:1]
            return True
        size = 128 if head == 0x01 else 1024
        if len(self.buf) < size + 5:
            return False
        frame = bytes(self.buf[:size + 5])
        del self.buf[:size + 5]
        xm["last_rx"] = time.time()
        blk, nblk = frame[1], frame[2]
        data = frame[3:3 + size]
        crc = (frame[3 + size] << 8) | frame[4 + size]
        if blk != (~nblk & 0xFF) or crc16_xmodem(data) != crc or blk in self.nak_once:
            self.nak_once.discard(blk)
            self.send(b"\x15")  # NAK
            return True
        if blk == (xm["expect"] - 1) & 0xFF:
            self.send(b"\x06")  # repeated block
        elif blk == xm["expect"] & 0xFF:
            xm["data"] += data
            xm["expect"] += 1
            self.send(b"\x06")
        else:
            self.send(b"\x18")  # out of sequence: cancel
            self.mode = "cmd"
        return True


def main():
    ap = argparse.ArgumentParser(description="serial DTU module stand-in on a pseudo-terminal")
    ap.add_argument("--state", help="JSON file keeping the settings between runs")
    ap.add_argument("--save-dir", help="directory for received script.bin / firmware.bin")
    ap.add_argument("--cmd", action="store_true", help="start in command mode")
    ap.add_argument("--nak-once", type=int, action="append", default=[], metavar="BLOCK",
                    help="answer the first delivery of this XMODEM block with NAK (line noise)")
    ap.add_argument("-v", "--verbose", action="store_true", help="log traffic on stderr")
    a = ap.parse_args()

    master, slave = os.openpty()
    tty.setraw(slave)
    # the slave end stays open here too, so the tool may close and reopen the port
    mod = Module(lambda b: os.write(master, b), a.state, a.save_dir, a.verbose)
    if a.cmd:
        mod.mode = "cmd"
    mod.nak_once = set(a.nak_once)
    print("serial_module port %s" % os.ttyname(slave), flush=True)
    while True:
        r, _, _ = select.select([master], [], [], 0.2)
        if r:
            try:
                data = os.read(master, 4096)
            except OSError:
                time.sleep(0.1)
                continue
            mod.feed(data)
        mod.tick()


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
