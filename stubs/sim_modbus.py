"""Device stand-in, Modbus gateway commands (loaded by device_sim.py).

Stands in for a module's Modbus master side: the Modbus devices (slaves) configured on it and
the registers of those slaves, kept per module:

* 10005 with PL {"DEVICE": {...}}: one Modbus device, added or replaced by name, or removed
  when it carries the delete flag; 10003 with "DEVICE" in PL answers the list of devices;
* 10001 with "DEVICE" in PL: the state of each configured device;
* 20009 -> 20010 PL {device, attribute, values}: the attribute's registers read from the
  slave's register space; 20011 -> 20012: the values are written (coils of function 1,
  holding registers of function 3; inputs of functions 2 and 4 are read-only), then read back.

The JSON keys depend on the module's firmware: before 2.0 the long keys ("Device", "Name",
"DataConfig", ...), from 2.0 on the short ones ("dev", "nm", "dc", ...); a module only
understands its own set. Registers start at 0. 32-bit values (FLOAT, LONG, ULONG) take two
registers in the attribute's byte order (0 ABCD, 1 BADC, 2 CDAB, 3 DCBA); 16-bit ones (SHORT,
CHAR) swap their two bytes for orders 1 and 3. A write outside [min, max] is refused when the
attribute has max > min.
"""
import copy
import re
import struct

KEYS_OLD = {"device": "Device", "name": "Name", "driver": "Driver", "port": "Port", "slave": "SlaveID",
            "data": "DataConfig", "task": "TaskConfig", "value": "DataValue", "type": "DataType",
            "order": "ByteOrder", "func": "Function", "addr": "RegisterAddr", "num": "NumOfRegister",
            "max": "Max", "min": "Min", "tid": "TID", "interval": "Interval", "delete": "Delete"}
KEYS_NEW = {"device": "dev", "name": "nm", "driver": "drv", "port": "pt", "slave": "sid",
            "data": "dc", "task": "tc", "value": "dv", "type": "dt",
            "order": "bo", "func": "fc", "addr": "ra", "num": "rn",
            "max": "max", "min": "min", "tid": "tid", "interval": "itv", "delete": "del"}

T_BOOL, T_SHORT, T_FLOAT, T_CHAR, T_LONG, T_ULONG = range(6)
RANGES = {T_SHORT: (-32768, 32767), T_CHAR: (0, 65535), T_LONG: (-2 ** 31, 2 ** 31 - 1), T_ULONG: (0, 2 ** 32 - 1)}


def keys(m):
    """The key set of module m, by the major number of its firmware version."""
    mt = re.search(r"\d+", m["version"])
    return KEYS_NEW if mt and int(mt.group()) >= 2 else KEYS_OLD


def _reply(req, rc=0, pl=None):
    rsp = {"CID": int(req["CID"]) + 1, "RC": rc}
    if pl is not None:
        rsp["PL"] = pl
    return rsp


def _devices(m):
    return m["config"].setdefault("DEVICE", [])


def _find(items, k, name):
    return next((x for x in items if isinstance(x, dict) and x.get(k) == name), None)


def _space(m, dev_name, func):
    """The register space a function code reads: coils 1, discrete inputs 2, holding 3, input 4."""
    regs = m.setdefault("regs", {}).setdefault(dev_name, {})
    return regs.setdefault(int(func), {})


def _words(value, typ, order):
    """Register words holding one value."""
    if typ in (T_SHORT, T_CHAR):
        w = value & 0xFFFF
        return [((w & 0xFF) << 8) | (w >> 8)] if order in (1, 3) else [w]
    if typ == T_FLOAT:
        b = struct.pack(">f", float(value))
    elif typ == T_LONG:
        b = struct.pack(">i", int(value))
    else:
        b = struct.pack(">I", int(value))
    a, bb, c, d = b
    pairs = {0: ((a, bb), (c, d)), 1: ((bb, a), (d, c)), 2: ((c, d), (a, bb)), 3: ((d, c), (bb, a))}[order % 4]
    return [(hi << 8) | lo for hi, lo in pairs]


def _value(words, typ, order):
    """One value from its register words (the inverse of _words)."""
    if typ in (T_SHORT, T_CHAR):
        w = words[0]
        if order in (1, 3):
            w = ((w & 0xFF) << 8) | (w >> 8)
        return w - 0x10000 if typ == T_SHORT and w >= 0x8000 else w
    (h0, l0), (h1, l1) = (words[0] >> 8, words[0] & 0xFF), (words[1] >> 8, words[1] & 0xFF)
    order %= 4
    if order == 0:
        b = bytes([h0, l0, h1, l1])
    elif order == 1:
        b = bytes([l0, h0, l1, h1])
    elif order == 2:
        b = bytes([h1, l1, h0, l0])
    else:
        b = bytes([l1, h1, l0, h0])
    fmt = {T_FLOAT: ">f", T_LONG: ">i", T_ULONG: ">I"}[typ]
    v = struct.unpack(fmt, b)[0]
    return float("%.7g" % v) if typ == T_FLOAT else v


def _attr_info(k, attr):
    return (int(attr.get(k["type"], 0)), int(attr.get(k["order"], 0)), int(attr.get(k["func"], 3)),
            int(attr.get(k["addr"], 0)), int(attr.get(k["num"], 1)))


def _read(m, dev_name, k, attr):
    typ, order, func, addr, num = _attr_info(k, attr)
    space = _space(m, dev_name, func)
    if typ == T_BOOL:
        return [bool(space.get(addr + i, False)) for i in range(num)]
    width = 1 if typ in (T_SHORT, T_CHAR) else 2
    return [_value([space.get(addr + i * width + j, 0) for j in range(width)], typ, order) for i in range(num)]


def _write(m, dev_name, k, attr, values):
    """Writes the values (at most NumOfRegister of them); False when one may not be written."""
    typ, order, func, addr, num = _attr_info(k, attr)
    if func not in (1, 3) or not isinstance(values, list):
        return False
    if (typ == T_BOOL) != (func == 1):
        return False
    vmax, vmin = float(attr.get(k["max"], 0)), float(attr.get(k["min"], 0))
    values = values[:num]
    for v in values:
        if typ == T_BOOL:
            if not isinstance(v, bool):
                return False
            continue
        if isinstance(v, bool) or not isinstance(v, (int, float)):
            return False
        if typ != T_FLOAT and (v != int(v) or not RANGES[typ][0] <= v <= RANGES[typ][1]):
            return False
        if vmax > vmin and not vmin <= v <= vmax:
            return False
    space = _space(m, dev_name, func)
    width = 1 if typ in (T_BOOL, T_SHORT, T_CHAR) else 2
    for i, v in enumerate(values):
        if typ == T_BOOL:
            space[addr + i] = v
        else:
            for j, w in enumerate(_words(int(v) if typ != T_FLOAT else v, typ, order)):
                space[addr + i * width + j] = w
    return True


def set_device(m, req, val):
    """One DEVICE object of 10005; returns the RC."""
    k = keys(m)
    if not isinstance(val, dict) or not isinstance(val.get(k["name"]), str) or not val[k["name"]]:
        return 2  # needs the device, named in the module's own keys
    name = val[k["name"]]
    devs = _devices(m)
    old = _find(devs, k["name"], name)
    if val.get(k["delete"]) == 1:
        if old is not None:
            devs.remove(old)
            m.get("regs", {}).pop(name, None)
        return 0
    for attr in val.get(k["data"], []):
        if not isinstance(attr, dict) or not attr.get(k["name"]):
            return 1
    new = copy.deepcopy(val)
    if old is not None:
        devs[devs.index(old)] = new
    else:
        devs.append(new)
    return 0


def _attr_of(m, req):
    """(device name, key set, attribute) named in a read/write PL, or None."""
    k = keys(m)
    pl = req.get("PL")
    if not isinstance(pl, dict):
        return None
    dev = _find(_devices(m), k["name"], pl.get(k["device"]))
    if dev is None:
        return None
    attr = _find(dev.get(k["data"], []), k["name"], pl.get(k["data"]))
    if attr is None:
        return None
    return dev[k["name"]], k, attr


def modbus_read(m, req):
    found = _attr_of(m, req)
    if found is None:
        return _reply(req, 1)
    name, k, attr = found
    return _reply(req, 0, {k["device"]: name, k["data"]: attr[k["name"]], k["value"]: _read(m, name, k, attr)})


def modbus_write(m, req):
    found = _attr_of(m, req)
    if found is None:
        return _reply(req, 1)
    name, k, attr = found
    if not _write(m, name, k, attr, req["PL"].get(k["value"])):
        return _reply(req, 1)
    return _reply(req, 0, {k["device"]: name, k["data"]: attr[k["name"]], k["value"]: _read(m, name, k, attr)})


def install(handlers):
    set_config = handlers[10005]
    get_config = handlers[10003]
    get_status = handlers[10001]

    def set_config_modbus(m, req):
        pl = req.get("PL")
        if not isinstance(pl, dict) or "DEVICE" not in pl:
            return set_config(m, req)
        rc = set_device(m, req, pl["DEVICE"])
        rest = dict((s, v) for s, v in pl.items() if s != "DEVICE")
        if rc != 0 or not rest:
            return _reply(req, rc)
        return set_config(m, dict(req, PL=rest))

    def get_config_modbus(m, req):
        if isinstance(req.get("PL"), list) and "DEVICE" in req["PL"]:
            _devices(m)
        return get_config(m, req)

    def get_status_modbus(m, req):
        rsp = get_status(m, req)
        if isinstance(req.get("PL"), list) and "DEVICE" in req["PL"] and rsp.get("RC") == 0:
            k = keys(m)
            rsp.setdefault("PL", {})["DEVICE"] = [{"Name": d[k["name"]], "Status": "Online"} for d in _devices(m)]
        return rsp

    handlers[10001] = get_status_modbus
    handlers[10003] = get_config_modbus
    handlers[10005] = set_config_modbus
    handlers[20009] = modbus_read
    handlers[20011] = modbus_write
