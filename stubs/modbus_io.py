#!/usr/bin/env python3
"""Stand-in for the 8-DI / 8-relay / 8-AI Modbus IO module driven by the App IO program
(iotservice.app.io.AppIOMain / FMAppIO / DevIO).

It is a Modbus slave that keeps its own state:
  coils 0..7        DI1..DI8 (read FC1/FC2)
  coils 16..23      relays RL1..RL8 (read FC1, write FC5 one / FC15 all)
  input regs 0..7   AI1..AI8 raw readings (FC4; current in uA, voltage in mV)
  holding reg 63    report enable (low byte) | device id << 8
  holding reg 64    baud index 0..7 = 1200..115200 (low byte) | DI report address << 8
  holding reg 65    firmware version (read only)
  holding reg 66/67 AI1/AI2 report interval in ms (0 = off)
  holding reg 68..75 DI1..DI8 pulse counters (16 bit, wrap); simulated pulses add --pulse per s
Requests to another unit id than its own (or 0xFF, the search address) get no reply; bad
addresses/values get Modbus exception replies (function | 0x80). When report enable is on, a DI
change (--toggle-di) is sent unsolicited as an FC5 frame from the report address; AI1/AI2 are
sent as one-register FC4 frames every reg66/reg67 ms.

Frames are Modbus RTU (with CRC) on every link; on TCP links a Modbus TCP (MBAP) request is
recognised too and answered in the same form.

Links (one of):
  --tcp-server PORT        listen on 127.0.0.1:PORT (0 = any free port); for `AppIOMain TCPC`
  --tcp-client HOST PORT   connect (and keep reconnecting) to the program's TCP server; `AppIOMain TCPS`
  --pty                    open a pseudo-terminal pair; the slave name (/dev/pts/N) is the port to open
The first line printed on stdout names the endpoint, e.g. "modbus_io listening 127.0.0.1:40123"
or "modbus_io port /dev/pts/5".
"""
import argparse
import os
import select
import socket
import sys
import threading
import time
import tty


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def with_crc(body):
    c = crc16(body)
    return bytes(body) + bytes([c & 0xFF, c >> 8])


class IOModule:
    def __init__(self, dev_id, di, ai, pulse, version):
        self.lock = threading.Lock()
        self.di = [(di >> i) & 1 for i in range(8)]
        self.relay = [0] * 8
        self.ai = list(ai)
        self.report_en = 0
        self.dev_id = dev_id
        self.baud_idx = 7
        self.report_addr = 0
        self.version = version
        self.ai_interval = [0, 0]
        self.counter = [0] * 8
        self.pulse = pulse

    # ---- register access -------------------------------------------------
    def holding(self, reg):
        if reg == 63:
            return (self.dev_id << 8) | self.report_en
        if reg == 64:
            return (self.report_addr << 8) | self.baud_idx
        if reg == 65:
            return self.version
        if reg in (66, 67):
            return self.ai_interval[reg - 66]
        if 68 <= reg <= 75:
            return self.counter[reg - 68]
        return None

    def write_holding(self, reg, val):
        if reg == 63:
            self.report_en = val & 0xFF
            self.dev_id = (val >> 8) & 0xFF
        elif reg == 64:
            if (val & 0xFF) > 7:
                return 3
            self.baud_idx = val & 0xFF
            self.report_addr = (val >> 8) & 0xFF
        elif reg in (66, 67):
            self.ai_interval[reg - 66] = val
        elif 68 <= reg <= 75:
            self.counter[reg - 68] = val
        else:
            return 2
        return 0

    def coil(self, addr):
        if 0 <= addr <= 7:
            return self.di[addr]
        if 16 <= addr <= 23:
            return self.relay[addr - 16]
        return None

    # ---- request handling --------------------------------------------------
    def handle(self, pdu_unit, pdu):
        """pdu_unit: unit id of the request; pdu: function code + data (no CRC).
        Returns (unit, reply pdu) or None for no reply."""
        with self.lock:
            if pdu_unit != self.dev_id and pdu_unit != 0xFF:
                return None
            unit = self.dev_id
            fc = pdu[0]

            def exc(code):
                return unit, bytes([fc | 0x80, code])

            if fc in (1, 2, 3, 4, 5, 6) and len(pdu) != 5:
                return exc(3)
            if fc in (1, 2):
                start = (pdu[1] << 8) | pdu[2]
                cnt = (pdu[3] << 8) | pdu[4]
                if cnt < 1 or cnt > 2000:
                    return exc(3)
                bits = [self.coil(a) for a in range(start, start + cnt)]
                if None in bits or (fc == 2 and start + cnt > 8):
                    return exc(2)
                data = bytearray((cnt + 7) // 8)
                for i, b in enumerate(bits):
                    if b:
                        data[i // 8] |= 1 << (i % 8)
                return unit, bytes([fc, len(data)]) + bytes(data)
            if fc in (3, 4):
                start = (pdu[1] << 8) | pdu[2]
                cnt = (pdu[3] << 8) | pdu[4]
                if cnt < 1 or cnt > 125:
                    return exc(3)
                if fc == 3:
                    vals = [self.holding(r) for r in range(start, start + cnt)]
                else:
                    vals = [self.ai[r] if 0 <= r < 8 else None for r in range(start, start + cnt)]
                if None in vals:
                    return exc(2)
                data = b''.join(bytes([(v >> 8) & 0xFF, v & 0xFF]) for v in vals)
                return unit, bytes([fc, len(data)]) + data
            if fc == 5:
                addr = (pdu[1] << 8) | pdu[2]
                val = (pdu[3] << 8) | pdu[4]
                if not 16 <= addr <= 23:
                    return exc(2)
                if val not in (0xFF00, 0x0000):
                    return exc(3)
                self.relay[addr - 16] = 1 if val == 0xFF00 else 0
                return unit, bytes(pdu)
            if fc == 6:
                reg = (pdu[1] << 8) | pdu[2]
                val = (pdu[3] << 8) | pdu[4]
                err = self.write_holding(reg, val)
                if err:
                    return exc(err)
                return unit, bytes(pdu)
            if fc == 15:
                if len(pdu) < 6:
                    return exc(3)
                start = (pdu[1] << 8) | pdu[2]
                cnt = (pdu[3] << 8) | pdu[4]
                nbytes = pdu[5]
                if nbytes != (cnt + 7) // 8 or len(pdu) != 6 + nbytes:
                    return exc(3)
                if start < 16 or start + cnt > 24:
                    return exc(2)
                for i in range(cnt):
                    self.relay[start - 16 + i] = (pdu[6 + i // 8] >> (i % 8)) & 1
                return unit, bytes(pdu[:5])
            return exc(1)

    def tick(self):
        with self.lock:
            for i in range(8):
                self.counter[i] = (self.counter[i] + self.pulse[i]) & 0xFFFF

    def state(self):
        with self.lock:
            return "DI=%s RL=%s AI=%s CNT=%s id=%d" % (
                ''.join(map(str, self.di)), ''.join(map(str, self.relay)), self.ai, self.counter, self.dev_id)


def rtu_request_len(buf):
    """Length of the RTU request at the start of buf, or 0 if more bytes are needed."""
    if len(buf) < 2:
        return 0
    fc = buf[1]
    if fc in (15, 16):
        if len(buf) < 7:
            return 0
        return 7 + buf[6] + 2
    return 8


class Link:
    """Splits the byte stream into requests, answers them, and sends reports."""

    def __init__(self, dev, write, verbose):
        self.dev = dev
        self.write = write
        self.verbose = verbose
        self.buf = bytearray()
        self.tcp_mode = False

    def log(self, tag, data):
        if self.verbose:
            sys.stderr.write("%s %s\n" % (tag, ' '.join('%02X' % b for b in data)))
            sys.stderr.flush()

    def feed(self, data, allow_mbap):
        self.buf += data
        while self.buf:
            n = rtu_request_len(self.buf)
            if allow_mbap and len(self.buf) >= 7 and self.buf[2] == 0 and self.buf[3] == 0:
                mlen = (self.buf[4] << 8) | self.buf[5]
                rtu_ok = n and len(self.buf) >= n and crc16(self.buf[:n - 2]) == (self.buf[n - 2] | (self.buf[n - 1] << 8))
                if not rtu_ok and 2 <= mlen <= 254:
                    if len(self.buf) < 6 + mlen:
                        return
                    frame = bytes(self.buf[:6 + mlen])
                    del self.buf[:6 + mlen]
                    self.log("<<", frame)
                    self.tcp_mode = True
                    r = self.dev.handle(frame[6], frame[7:])
                    if r:
                        unit, pdu = r
                        out = frame[0:4] + bytes([(len(pdu) + 1) >> 8, (len(pdu) + 1) & 0xFF, unit]) + pdu
                        self.send(out)
                    continue
            if n == 0 or len(self.buf) < n:
                return
            frame = bytes(self.buf[:n])
            if crc16(frame[:-2]) != (frame[-2] | (frame[-1] << 8)):
                del self.buf[0]  # resynchronise
                continue
            del self.buf[:n]
            self.log("<<", frame)
            self.tcp_mode = False
            r = self.dev.handle(frame[0], frame[1:-2])
            if r:
                unit, pdu = r
                self.send(with_crc(bytes([unit]) + pdu))

    def send(self, out):
        self.log(">>", out)
        try:
            self.write(out)
        except OSError:
            pass

    def report(self, unit, pdu):
        if self.tcp_mode:
            self.send(bytes([0, 0, 0, 0, 0, len(pdu) + 1, unit]) + pdu)
        else:
            self.send(with_crc(bytes([unit]) + pdu))


def simulator(dev, links, toggle_di):
    """Counts pulses once a second, flips DI1 every toggle_di s and sends the enabled reports."""
    last_ai = [time.time(), time.time()]
    last_toggle = time.time()
    last_tick = time.time()
    while True:
        time.sleep(0.05)
        now = time.time()
        if now - last_tick >= 1.0:
            last_tick += 1.0
            dev.tick()
        reports = []
        with dev.lock:
            if toggle_di and now - last_toggle >= toggle_di:
                last_toggle = now
                dev.di[0] ^= 1
                if dev.report_en:
                    reports.append((dev.report_addr, bytes([5, 0, 16, 0xFF if dev.di[0] else 0, 0])))
            for k in range(2):
                iv = dev.ai_interval[k]
                if iv > 0 and (now - last_ai[k]) * 1000 >= iv:
                    last_ai[k] = now
                    v = dev.ai[k]
                    reports.append((dev.dev_id, bytes([4, 2, (v >> 8) & 0xFF, v & 0xFF])))
                elif iv == 0:
                    last_ai[k] = now
        for unit, pdu in reports:
            for link in list(links):
                link.report(unit, pdu)


def serve_socket(sock, dev, links, verbose):
    link = Link(dev, sock.sendall, verbose)
    links.append(link)
    try:
        while True:
            data = sock.recv(4096)
            if not data:
                break
            link.feed(data, True)
    except OSError:
        pass
    finally:
        links.remove(link)
        sock.close()


def main():
    ap = argparse.ArgumentParser(description="Modbus IO module stand-in")
    g = ap.add_mutually_exclusive_group(required=True)
    g.add_argument("--tcp-server", type=int, metavar="PORT")
    g.add_argument("--tcp-client", nargs=2, metavar=("HOST", "PORT"))
    g.add_argument("--pty", action="store_true")
    ap.add_argument("--id", type=int, default=1, help="device id (unit), default 1")
    ap.add_argument("--di", type=lambda s: int(s, 0), default=0x35, help="DI bits, bit0 = DI1 (default 0x35)")
    ap.add_argument("--ai", default="4000,8000,12000,16000,20000,2500,5000,10000",
                    help="8 raw AI values (uA or mV)")
    ap.add_argument("--pulse", default="1,2,3,4,5,6,7,8", help="pulses per second on DI1..DI8")
    ap.add_argument("--version", type=int, default=102)
    ap.add_argument("--toggle-di", type=float, default=0, help="flip DI1 every N s (0 = never)")
    ap.add_argument("-v", "--verbose", action="store_true", help="log frames on stderr")
    a = ap.parse_args()

    ai = [int(x) for x in a.ai.split(",")]
    pulse = [int(x) for x in a.pulse.split(",")]
    if len(ai) != 8 or len(pulse) != 8:
        ap.error("--ai and --pulse need 8 values")
    dev = IOModule(a.id, a.di, ai, pulse, a.version)
    links = []
    threading.Thread(target=simulator, args=(dev, links, a.toggle_di), daemon=True).start()

    if a.tcp_server is not None:
        srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        srv.bind(("127.0.0.1", a.tcp_server))
        srv.listen(4)
        print("modbus_io listening 127.0.0.1:%d" % srv.getsockname()[1], flush=True)
        while True:
            c, _ = srv.accept()
            threading.Thread(target=serve_socket, args=(c, dev, links, a.verbose), daemon=True).start()
    elif a.tcp_client:
        host, port = a.tcp_client[0], int(a.tcp_client[1])
        print("modbus_io connecting %s:%d" % (host, port), flush=True)
        while True:
            try:
                c = socket.create_connection((host, port), timeout=2)
                c.settimeout(None)
                sys.stderr.write("modbus_io connected\n")
                serve_socket(c, dev, links, a.verbose)
            except OSError:
                pass
            time.sleep(1)
    else:
        master, slave = os.openpty()
        tty.setraw(slave)
        # the slave end stays open here too, so the program may close and reopen the port
        print("modbus_io port %s" % os.ttyname(slave), flush=True)
        link = Link(dev, lambda b: os.write(master, b), a.verbose)
        links.append(link)
        while True:
            r, _, _ = select.select([master], [], [], 0.5)
            if r:
                try:
                    data = os.read(master, 4096)
                except OSError:
                    time.sleep(0.1)
                    continue
                link.feed(data, False)


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
