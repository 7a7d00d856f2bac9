"""Device stand-in, the module's nlog (loaded by device_sim.py, after the other handler files).

Stands in for the binary log a module keeps: one record per command it answers, plus a first
record when the log starts. 10023 -> the log as raw datagrams (sim_config.send_file), then
10024 {"Length"}. Records are little-endian: uptime seconds (u32),
message id (u16), argument count (u8), arguments (i32 each); the texts are in the parse file
(data/nlog_parse.txt, "id=format"), which the tool applies (iotservice.nlog.NLog_Parse):
id 1 log start (no arguments), id 2 command answered (CID, RC).
"""
import struct
import time

from sim_config import send_file

MAX_RECORDS = 500


def nlog_add(m, rid, *args):
    up = max(0, int(time.time() - m["boot"]))
    recs = m.setdefault("nlog", [struct.pack("<IHB", up, 1, 0)])
    recs.append(struct.pack("<IHB", up, rid, len(args)) + b"".join(struct.pack("<i", int(a)) for a in args))
    del recs[1:-MAX_RECORDS]


def get_nlog(m, req):
    data = b"".join(m.setdefault("nlog", [struct.pack("<IHB", max(0, int(time.time() - m["boot"])), 1, 0)]))
    send_file(m, data)
    return {"CID": 10024, "RC": 0, "PL": {"Length": len(data)}}


def install(handlers):
    def logged(cid, h):
        def wrapper(m, req):
            rsp = h(m, req)
            if isinstance(rsp, dict) and isinstance(rsp.get("RC"), int):
                nlog_add(m, 2, cid, rsp["RC"])
            return rsp
        return wrapper

    for cid in [k for k in handlers if isinstance(k, int)]:
        handlers[cid] = logged(cid, handlers[cid])
    handlers[10023] = get_nlog
