"""Device stand-in, configuration-screen commands (loaded by device_sim.py).

Stands in for what a serial-to-network module does for the settings screens beyond plain
get/set config, working on the module's own state (m["config"], m["factory"]):

* 10007 -> raw datagrams then 10008: the configuration exported as an XML file
  (<Config><SYS>..</SYS><UART ID="0">..</UART><SOCK Name="..">..</SOCK>..</Config>);
* 10009 (Restart 1) then "xml start\\r\\n", chunks, "xml end": the XML (collected by sim_upgrade,
  which also restarts the module) is parsed into the configuration and answered with 10010;
* 10011 -> 10012 {"List":[{SSID, MAC, Rssi, Channel, Security}]}: the networks in the
  module's scan list m["wifi_scan"] (three networks around it, made on the first scan);
* 10017 {"Action":"Set"|"Clear"} -> 10018: "Set" makes the current configuration the factory
  settings that reload (20001) restores, "Clear" brings back the original ones;
* 10003: the "QoS" and "VPN" sections exist (disabled) until they are set;
* 10013 -> raw datagrams then 10014 {Length, CheckSum}: the script the module holds
  (uploaded with 10015, kept by sim_upgrade as m["script_file"]); RC 1 when it has none;
* 10019 {"ParaList":[{Key, Type, Value}]} -> 10020 replaces the flash parameters,
  10021 -> 10022 {"ParaList": [...]} reads them back.
"""
import copy
import json
import time
import xml.etree.ElementTree as ET

from sim_upgrade import RC_DONE

XML_END = b"xml end"
CHUNK = 1024


def _reply(req, rc=0, pl=None):
    rsp = {"CID": int(req["CID"]) + 1, "RC": rc}
    if pl is not None:
        rsp["PL"] = pl
    return rsp


def _add_items(elem, d):
    for k, v in d.items():
        if isinstance(v, (dict, list)):
            child = ET.SubElement(elem, k)
            child.set("json", "1")
            child.text = json.dumps(v)
        else:
            ET.SubElement(elem, k).text = str(v)


def config_to_xml(m):
    c = m["config"]
    root = ET.Element("Config", {"Type": m["type"], "MAC": m["mac"]})
    _add_items(ET.SubElement(root, "SYS"), c["SYS"])
    for u in c["UART"]:
        _add_items(ET.SubElement(root, "UART", {"ID": str(u.get("UartID", 0))}), u)
    for s in c["SOCK"]:
        _add_items(ET.SubElement(root, "SOCK", {"Name": s["Name"]}), s)
    for sec in ("QoS", "VPN"):
        if sec in c:
            _add_items(ET.SubElement(root, sec), c[sec])
    return b'<?xml version="1.0" encoding="UTF-8"?>\n' + ET.tostring(root, encoding="utf-8")


def _value(elem, held):
    """The element's text as the type the module holds for that key (a guess for a new key)."""
    text = elem.text or ""
    if elem.get("json") == "1":
        return json.loads(text)
    if isinstance(held, str):
        return text
    try:
        return int(text)
    except ValueError:
        pass
    try:
        return float(text)
    except ValueError:
        return text


def _items(elem, held):
    return {child.tag: _value(child, held.get(child.tag)) for child in elem}


def xml_to_config(m, data):
    """Parses an exported file into m["config"]; raises ValueError when it is not one."""
    try:
        root = ET.fromstring(data)
    except ET.ParseError as e:
        raise ValueError(str(e))
    if root.tag != "Config" or root.find("SYS") is None:
        raise ValueError("not a configuration file")
    c = copy.deepcopy(m["config"])
    c["SYS"] = _items(root.find("SYS"), c["SYS"])
    uarts = root.findall("UART")
    if uarts:
        held = c["UART"]
        c["UART"] = []
        for i, u in enumerate(uarts):
            d = _items(u, held[i] if i < len(held) else held[0])
            d["UartID"] = int(u.get("ID", i))
            c["UART"].append(d)
    socks = {s["Name"]: s for s in c["SOCK"]}
    c["SOCK"] = [_items(s, socks.get(s.get("Name"), next(iter(socks.values()), {}))) for s in root.findall("SOCK")]
    for sec in ("QoS", "VPN"):
        if root.find(sec) is not None:
            c[sec] = _items(root.find(sec), c.get(sec, {}))
    m["config"] = c


def send_file(m, data):
    peer = m.get("peer")
    if peer is None:
        return False
    for pos in range(0, len(data), CHUNK):
        m["sock"].sendto(data[pos:pos + CHUNK], peer)
        time.sleep(0.01)
    return True


def get_script(m, req):
    data = m.get("script_file")
    if not data or not send_file(m, data):
        return _reply(req, 1)
    return _reply(req, 0, {"Length": len(data), "CheckSum": sum(data) & 0xFFFFFFFF})


def set_flash_para(m, req):
    paras = (req.get("PL") or {}).get("ParaList")
    if not isinstance(paras, list):
        return _reply(req, 2)
    m["flash_para"] = [dict(p) for p in paras if isinstance(p, dict) and p.get("Key")]
    return _reply(req, 0)


def get_flash_para(m, req):
    return _reply(req, 0, {"ParaList": copy.deepcopy(m.get("flash_para", []))})


def export_xml(m, req):
    """10007: the file goes first as raw datagrams to the asker, then the 10008 reply."""
    data = config_to_xml(m)
    if not send_file(m, data):
        return _reply(req, 1)
    return _reply(req, 0, {"Length": len(data)})


def install(handlers):
    prev_raw = handlers.get("raw")
    prev_import = handlers.get(10009)

    def import_xml(m, req):
        """10009: sim_upgrade takes the file (and restarts the module with Restart 1); the
        answer comes when "xml end" arrives."""
        prev_import(m, req)
        m["xml_in"] = req
        return None

    def raw(m, data, addr):
        out = prev_raw(m, data, addr)
        req = m.get("xml_in")
        if req is None or data != XML_END:
            return out
        del m["xml_in"]
        rc = 1
        if m["upgrade"].get("cfg") == RC_DONE:
            try:
                xml_to_config(m, m["config_file"])
                rc = 0
            except ValueError:
                pass
        return json.dumps(_reply(req, rc)).encode("utf-8")

    def wifi_scan(m, req):
        lst = m.get("wifi_scan")
        if lst is None:
            base = m["mac"][-4:]
            lst = [{"SSID": "sim-ap", "MAC": "F0FE6B00" + base, "Rssi": 82, "Channel": 6, "Security": "WPA2PSK"},
                   {"SSID": "sim-office", "MAC": "F0FE6B01" + base, "Rssi": 64, "Channel": 1, "Security": "WPA2PSK"},
                   {"SSID": "sim-guest", "MAC": "F0FE6B02" + base, "Rssi": 40, "Channel": 11, "Security": "OPEN"}]
            m["wifi_scan"] = lst
        return _reply(req, 0, {"List": copy.deepcopy(lst)})

    def fsetting(m, req):
        action = (req.get("PL") or {}).get("Action")
        m.setdefault("factory0", copy.deepcopy(m["factory"]))
        if action == "Set":
            m["factory"] = copy.deepcopy(m["config"])
        elif action == "Clear":
            m["factory"] = copy.deepcopy(m["factory0"])
        else:
            return _reply(req, 2)
        return _reply(req, 0)

    get_config = handlers[10003]

    def get_config_more(m, req):
        if isinstance(req.get("PL"), list):
            if "QoS" in req["PL"]:
                m["config"].setdefault("QoS", {"en": 0, "mod": 0, "ubw": 0, "dbw": 0, "rules": []})
            if "VPN" in req["PL"]:
                m["config"].setdefault("VPN", {"type": 0})
        return get_config(m, req)

    handlers["raw"] = raw
    handlers[10013] = get_script
    handlers[10019] = set_flash_para
    handlers[10021] = get_flash_para
    handlers[10003] = get_config_more
    handlers[10007] = export_xml
    handlers[10009] = import_xml
    handlers[10011] = wifi_scan
    handlers[10017] = fsetting
