#!/usr/bin/env python3
"""Stand-in for the operating system's virtual-COM / virtual-network driver that the service
(iotservice.device.vpath.VComDriverService) talks to.

The service connects to this program over TCP (settings VCOM_DRIVER_IP / VCOM_DRIVER_PORT in
res/iotservice.properties, default 127.0.0.1:48902) and exchanges driver frames:

    type(1) | comNo(2, big endian) | len(4, big endian) | payload

    0x01 DATA        both ways: bytes written to / read from the port COMn
    0x02 ADD         service -> driver: create COMn; answer 0x02 with payload [0] ok / [1] failed
    0x03 DELETE      service -> driver: remove COMn; answer 0x03 [0] / [1]
    0x04 ENUM        service -> driver: list ports; answer 0x04 with comNo(2) type(1) per port
                     (type 0: port exists but is not available, 1: a virtual COM port)
    0x11 VNET_DATA   both ways: one IP packet through the virtual network adapter
    0x12 VNET_ADD    payload "ip/mask": bring the adapter up; answer 0x12 [0] + adapter MAC (ASCII)
    0x13 VNET_DELETE payload "ip/mask": take it down; answer 0x13 [0]

Each added port COMn is exposed as a local TCP port, 127.0.0.1:(COM_BASE + n) (default base
40000, so COM5 is 127.0.0.1:40005): what a client writes there is what a program writes to COMn,
and the module's bytes for COMn are written to every client connected there. It is also a
pseudo-terminal carrying the same bytes, to be opened as a serial port: the slave /dev/pts/N is
linked as DEV_DIR/COMn (default /dev, where jSerialComm looks for a bare "COMn" on Linux) when
DEV_DIR is writable, until the port is removed or the driver exits. The virtual network adapter
is exposed as the UDP port 127.0.0.1:VNET_PORT (default 48903): each datagram sent there is one
IP packet leaving the PC through the adapter; packets from the module are sent back to the last
sender. --existing lists port numbers that exist on the "machine" but
can't be used (reported as type 0, ADD fails).

The first line printed on stdout is "vcom_driver listening 127.0.0.1:PORT".
"""
import argparse
import atexit
import os
import select
import signal
import socket
import struct
import sys
import threading
import time
import tty

DATA, ADD, DELETE, ENUM = 0x01, 0x02, 0x03, 0x04
VNET_DATA, VNET_ADD, VNET_DELETE = 0x11, 0x12, 0x13


def frame(ftype, com, payload=b""):
    return struct.pack(">BHI", ftype, com, len(payload)) + payload


def read_exact(sock, n):
    buf = b""
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            raise ConnectionError("closed")
        buf += chunk
    return buf


class ComPort:
    """One virtual COM port, served as a local TCP listener and a pseudo-terminal."""

    def __init__(self, driver, com, host, port, dev_dir):
        self.driver = driver
        self.com = com
        self.clients = []
        self.lock = threading.Lock()
        self.listener = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        self.listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        self.listener.bind((host, port))
        self.listener.listen(4)
        self.port = self.listener.getsockname()[1]
        threading.Thread(target=self.accept_loop, daemon=True).start()
        self.master, slave = os.openpty()
        tty.setraw(slave)
        self.tty, self.link, self.open = os.ttyname(slave), None, True
        os.close(slave)
        os.set_blocking(self.master, False)
        link = os.path.join(dev_dir, "COM%d" % com) if dev_dir and os.access(dev_dir, os.W_OK) else ""
        if os.path.islink(link):
            os.unlink(link)
        if link and not os.path.exists(link):
            os.symlink(self.tty, link)
            self.link = link
        threading.Thread(target=self.pty_loop, daemon=True).start()

    def pty_loop(self):
        poller = select.poll()
        poller.register(self.master, select.POLLIN)
        while self.open:
            try:
                if poller.poll(300):
                    self.driver.to_service(frame(DATA, self.com, os.read(self.master, 4096)))
            except OSError:  # EIO: no program has the port open
                time.sleep(0.1)
        os.close(self.master)

    def accept_loop(self):
        while True:
            try:
                c, _ = self.listener.accept()
            except OSError:
                return
            with self.lock:
                self.clients.append(c)
            threading.Thread(target=self.read_loop, args=(c,), daemon=True).start()

    def read_loop(self, c):
        try:
            while True:
                data = c.recv(4096)
                if not data:
                    break
                self.driver.to_service(frame(DATA, self.com, data))
        except OSError:
            pass
        self.drop(c)

    def drop(self, c):
        with self.lock:
            if c in self.clients:
                self.clients.remove(c)
        try:
            c.close()
        except OSError:
            pass

    def write(self, data):
        hup = select.poll()
        hup.register(self.master, 0)
        try:
            if not hup.poll(0):  # like a closed serial port, drop what comes while no program has it open
                os.write(self.master, data)
        except OSError:
            pass
        with self.lock:
            clients = list(self.clients)
        for c in clients:
            try:
                c.sendall(data)
            except OSError:
                self.drop(c)

    def unlink(self):
        if self.link and os.path.islink(self.link) and os.readlink(self.link) == self.tty:
            os.unlink(self.link)

    def close(self):
        self.unlink()
        self.open = False
        try:
            self.listener.close()
        except OSError:
            pass
        with self.lock:
            clients, self.clients = self.clients, []
        for c in clients:
            try:
                c.close()
            except OSError:
                pass


class VNet:
    """The virtual network adapter, served as a local UDP port."""

    def __init__(self, driver, host, port, ip, mask):
        self.driver = driver
        self.ip, self.mask = ip, mask
        self.mac = "02" + "".join("%02X" % int(x) for x in ip.split(".")) + "01"
        self.peer = None
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        self.sock.bind((host, port))
        threading.Thread(target=self.read_loop, daemon=True).start()

    def read_loop(self):
        while True:
            try:
                data, addr = self.sock.recvfrom(65535)
            except OSError:
                return
            self.peer = addr
            self.driver.to_service(frame(VNET_DATA, 0, data))

    def write(self, packet):
        if self.peer is not None:
            try:
                self.sock.sendto(packet, self.peer)
            except OSError:
                pass

    def close(self):
        self.sock.close()


class Driver:
    def __init__(self, args):
        self.args = args
        self.ports = {}
        self.vnet = None
        self.service = None
        self.send_lock = threading.Lock()
        self.state_lock = threading.Lock()

    def to_service(self, data):
        with self.send_lock:
            if self.service is None:
                return
            try:
                self.service.sendall(data)
            except OSError:
                pass

    def add_port(self, com):
        if com in self.args.existing or not (1 <= com <= 1000):
            return False
        if com in self.ports:
            return True
        try:
            self.ports[com] = ComPort(self, com, self.args.host, self.args.com_base + com, self.args.dev_dir)
        except OSError as e:
            print("vcom_driver: COM%d: %s" % (com, e), flush=True)
            return False
        p = self.ports[com]
        print("vcom_driver COM%d at %s:%d and %s%s" % (com, self.args.host, p.port, p.tty, " as " + p.link if p.link else ""), flush=True)
        return True

    def handle(self, ftype, com, payload):
        with self.state_lock:
            if ftype == DATA:
                p = self.ports.get(com)
                if p is not None:
                    p.write(payload)
            elif ftype == ADD:
                self.to_service(frame(ADD, com, bytes([0 if self.add_port(com) else 1])))
            elif ftype == DELETE:
                p = self.ports.pop(com, None)
                if p is not None:
                    p.close()
                    print("vcom_driver COM%d removed" % com, flush=True)
                self.to_service(frame(DELETE, com, bytes([0 if p is not None else 1])))
            elif ftype == ENUM:
                body = b"".join(struct.pack(">HB", n, 0) for n in sorted(self.args.existing))
                body += b"".join(struct.pack(">HB", n, 1) for n in sorted(self.ports))
                self.to_service(frame(ENUM, 0, body))
            elif ftype == VNET_ADD:
                ip, _, mask = payload.decode("ascii", "replace").partition("/")
                if self.vnet is not None and (self.vnet.ip, self.vnet.mask) != (ip, mask):
                    self.vnet.close()
                    self.vnet = None
                if self.vnet is None:
                    try:
                        self.vnet = VNet(self, self.args.host, self.args.vnet_port, ip, mask)
                        print("vcom_driver vnet %s/%s at %s:%d" % ((ip, mask) + self.vnet.sock.getsockname()), flush=True)
                    except OSError as e:
                        print("vcom_driver vnet: %s" % e, flush=True)
                        self.to_service(frame(VNET_ADD, 0, b"\x01"))
                        return
                self.to_service(frame(VNET_ADD, 0, b"\x00" + self.vnet.mac.encode()))
            elif ftype == VNET_DELETE:
                if self.vnet is not None:
                    self.vnet.close()
                    self.vnet = None
                    print("vcom_driver vnet removed", flush=True)
                self.to_service(frame(VNET_DELETE, 0, b"\x00"))
            elif ftype == VNET_DATA:
                if self.vnet is not None:
                    self.vnet.write(payload)

    def serve(self, conn):
        with self.send_lock:
            self.service = conn
        try:
            while True:
                ftype, com, n = struct.unpack(">BHI", read_exact(conn, 7))
                self.handle(ftype, com, read_exact(conn, n) if n else b"")
        except (ConnectionError, OSError):
            pass
        with self.send_lock:
            if self.service is conn:
                self.service = None
        conn.close()


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=48902, help="service link port (0 = any free)")
    ap.add_argument("--com-base", type=int, default=40000, help="COMn is served on TCP COM_BASE+n")
    ap.add_argument("--vnet-port", type=int, default=48903, help="UDP port of the virtual network adapter")
    ap.add_argument("--dev-dir", default="/dev", help='COMn is linked as DEV_DIR/COMn ("" = no link)')
    ap.add_argument("--existing", default="1", help="comma list of port numbers that exist but can't be used")
    args = ap.parse_args()
    args.existing = {int(x) for x in args.existing.split(",") if x.strip()}
    drv = Driver(args)
    atexit.register(lambda: [p.unlink() for p in list(drv.ports.values())])
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind((args.host, args.port))
    srv.listen(2)
    print("vcom_driver listening %s:%d" % srv.getsockname(), flush=True)
    while True:
        conn, _ = srv.accept()
        conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        threading.Thread(target=drv.serve, args=(conn,), daemon=True).start()


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
