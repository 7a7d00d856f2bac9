#!/usr/bin/env python3
"""Stand-in for the SMTP server that IOTService's alarm mail (util.MailSend) goes to.

A small SMTP server (RFC 5321 subset: EHLO/HELO, AUTH PLAIN/LOGIN accepted, MAIL FROM, RCPT TO,
DATA, RSET, NOOP, QUIT) listening on loopback only. Every message it accepts is written as one
file NNNN.eml in the output folder: an envelope header (X-Envelope-From / X-Envelope-To) followed
by the message exactly as received (dot-stuffing removed).

Usage: python3 stubs/smtp_sink.py [--port 2525] [--dir data/mail] [--host 127.0.0.1]
Point the settings MAIL_SMTP_HOST / MAIL_SMTP_PORT (res/iotservice.properties) at it.
Prints "LISTENING <port>" once it accepts connections (with --port 0 a free port is chosen).
"""
import argparse
import base64
import os
import socketserver
import sys
import threading


class SinkState:
    def __init__(self, folder):
        self.folder = folder
        self.lock = threading.Lock()
        os.makedirs(folder, exist_ok=True)
        self.count = len([f for f in os.listdir(folder) if f.endswith(".eml")])

    def store(self, mail_from, rcpts, data):
        with self.lock:
            self.count += 1
            name = os.path.join(self.folder, "%04d.eml" % self.count)
        head = "X-Envelope-From: %s\r\nX-Envelope-To: %s\r\n" % (mail_from, ", ".join(rcpts))
        tmp = name + ".part"
        with open(tmp, "wb") as f:
            f.write(head.encode("utf-8") + data)
        os.replace(tmp, name)  # readers never see a half-written file
        return name


class SMTPHandler(socketserver.StreamRequestHandler):
    def reply(self, line):
        self.wfile.write((line + "\r\n").encode("ascii"))
        self.wfile.flush()

    def readline(self):
        line = self.rfile.readline(65536)
        if not line:
            return None
        return line.rstrip(b"\r\n")

    def handle(self):
        state = self.server.state
        mail_from, rcpts = None, []
        self.reply("220 localhost smtp_sink ready")
        while True:
            line = self.readline()
            if line is None:
                return
            text = line.decode("utf-8", "replace")
            cmd = text[:4].upper()
            arg = text[4:].strip()
            if cmd == "EHLO":
                self.wfile.write(b"250-localhost\r\n250-8BITMIME\r\n250-AUTH PLAIN LOGIN\r\n250 SIZE 10485760\r\n")
                self.wfile.flush()
            elif cmd == "HELO":
                self.reply("250 localhost")
            elif cmd == "AUTH":
                parts = arg.split()
                mech = parts[0].upper() if parts else ""
                if mech == "PLAIN":
                    if len(parts) < 2:
                        self.reply("334 ")
                        if self.readline() is None:
                            return
                    self.reply("235 2.7.0 Authentication successful")
                elif mech == "LOGIN":
                    if len(parts) < 2:
                        self.reply("334 " + base64.b64encode(b"Username:").decode())
                        if self.readline() is None:
                            return
                    self.reply("334 " + base64.b64encode(b"Password:").decode())
                    if self.readline() is None:
                        return
                    self.reply("235 2.7.0 Authentication successful")
                else:
                    self.reply("504 Unrecognized authentication type")
            elif text[:10].upper() == "MAIL FROM:":
                mail_from = text[10:].strip().split(" ")[0].strip("<>")
                rcpts = []
                self.reply("250 OK")
            elif text[:8].upper() == "RCPT TO:":
                if mail_from is None:
                    self.reply("503 Need MAIL first")
                else:
                    rcpts.append(text[8:].strip().split(" ")[0].strip("<>"))
                    self.reply("250 OK")
            elif cmd == "DATA":
                if not rcpts:
                    self.reply("503 Need RCPT first")
                    continue
                self.reply("354 End data with <CR><LF>.<CR><LF>")
                body = []
                while True:
                    raw = self.rfile.readline(1 << 20)
                    if not raw:
                        return
                    if raw.rstrip(b"\r\n") == b".":
                        break
                    if raw.startswith(b"."):
                        raw = raw[1:]
                    body.append(raw)
                name = state.store(mail_from, rcpts, b"".join(body))
                print("STORED %s" % name, flush=True)
                mail_from, rcpts = None, []
                self.reply("250 OK queued as %s" % os.path.basename(name))
            elif cmd == "RSET":
                mail_from, rcpts = None, []
                self.reply("250 OK")
            elif cmd == "NOOP":
                self.reply("250 OK")
            elif cmd == "QUIT":
                self.reply("221 Bye")
                return
            else:
                self.reply("502 Command not implemented")


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=2525)
    ap.add_argument("--dir", default="data/mail")
    a = ap.parse_args()
    if not a.host.startswith("127.") and a.host != "localhost":
        sys.exit("smtp_sink listens on loopback only")
    srv = Server((a.host, a.port), SMTPHandler)
    srv.state = SinkState(a.dir)
    print("LISTENING %d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
