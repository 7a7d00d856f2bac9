"""Firmware upgrade part of the device stand-in (stubs/device_sim.py): what a module does for the
batch upgrade tool (upgrade.Upgrade). Installed into device_sim's HANDLERS.

* 20005 {"PL":{"URL","Type":"APP"|"Web"|"GUART"}} -> 20006 (accepted); the module then downloads the file
  over HTTP. The firmware file format of the tool: the file is stored as <kind>_<version>.bin
  (upgrade.Upload) under FWUpgrade/<product>[/<customer>]/, so the APP file
  FWUpgrade/EW11/app_2.0.0.bin makes the module run version 2.0.0 of product EW11 (it then
  reports that Type and CustomerID, and restarts: its uptime begins again) once the download is
  complete; a Web file web_<version>.bin likewise makes it report that version, a GUART file
  guart_<version>.bin makes its 4G module report that Gver (get-status GSM). A download that
  fails (HTTP error, empty file, larger than the module's "flash" bytes, default 2 MB) leaves the
  version.
* 20007 {"Type":t} -> 20008 {"Type":t,"RC":rc}: state of the last step of that type:
  0 done, -1 failed, -2 still running (no step of that type: -1).
* 10009 {"Restart","Fsetting"} -> 10010, then "xml start\\r\\n", the config file in datagrams,
  "xml end": the module keeps the file and, with Restart 1, restarts.
* 10015 {"Restart","PL":{"Length","CheckSum"}} -> 10016, then the script in datagrams: done when
  Length bytes arrived and their byte sum (32 bit) equals CheckSum, else failed.
Reload (20001) is device_sim's own handler.
"""
import os
import threading
import time
import urllib.parse
import urllib.request

RC_DONE, RC_FAILED, RC_BUSY = 0, -1, -2
DEFAULT_FLASH = 2 * 1024 * 1024


def _state(m):
    return m.setdefault("upgrade", {})


def _restart(m):
    now = time.time()
    m["down_until"] = now + m["restart_time"]
    m["boot"] = m["down_until"]


def _file_version(name, kind):
    """<version> of a file named <kind>_<version>.bin, else None."""
    pre = kind + "_"
    return name[len(pre):-4] if name.startswith(pre) and name.endswith(".bin") and len(name) > len(pre) + 4 else None


def _download(m, kind, url):
    st = _state(m)
    try:
        with urllib.request.urlopen(url, timeout=10) as r:
            data = r.read()
        if not data:
            raise ValueError("empty file")
        if len(data) > int(m.get("flash", DEFAULT_FLASH)):
            raise ValueError("file of %d bytes does not fit the flash" % len(data))
        parts = urllib.parse.urlparse(url).path.split("/")
        name = parts[-1]
        ver = _file_version(name, kind)
        if kind == "app":
            if ver is None:
                raise ValueError("not an app firmware file: " + name)
            m["version"] = ver
            if "FWUpgrade" in parts and len(parts) > parts.index("FWUpgrade") + 2:
                i = parts.index("FWUpgrade")
                m["type"] = parts[i + 1]
                m["custid"] = parts[i + 2] if len(parts) > i + 3 else parts[i + 1]
            _restart(m)
        elif kind == "guart":
            if ver is None:
                raise ValueError("not a 4G module firmware file: " + name)
            m["gsm"]["Gver"] = ver
        else:
            m["web_size"] = len(data)
            if ver is not None:
                m["version"] = ver
        st[kind] = RC_DONE
    except Exception as e:  # HTTP error, connection refused, bad file
        m["upgrade_error"] = "%s: %s" % (kind, e)
        st[kind] = RC_FAILED


def fw_download(m, req):
    pl = req.get("PL") or {}
    url, ftype = pl.get("URL"), str(pl.get("Type", "")).lower()
    if not url or ftype not in ("app", "web", "guart"):
        return {"CID": 20006, "RC": 1}
    _state(m)[ftype] = RC_BUSY
    threading.Thread(target=_download, args=(m, ftype, url), daemon=True).start()
    return {"CID": 20006, "RC": 0}


def fw_check(m, req):
    t = str(req.get("Type", ""))
    return {"CID": 20008, "Type": t, "RC": _state(m).get(t.lower(), RC_FAILED)}


def cfg_start(m, req):
    m["rx"] = {"kind": "cfg", "restart": int(req.get("Restart", 0)), "data": b"", "open": False}
    _state(m)["cfg"] = RC_BUSY
    return {"CID": 10010, "RC": 0}


def script_start(m, req):
    pl = req.get("PL") or {}
    m["rx"] = {"kind": "script", "restart": int(req.get("Restart", 0)), "data": b"",
               "length": int(pl.get("Length", 0)), "sum": int(pl.get("CheckSum", 0))}
    _state(m)["script"] = RC_BUSY
    return {"CID": 10016, "RC": 0}


def _raw(prev):
    def h(m, data, addr):
        rx = m.get("rx")
        if rx is None:
            return prev(m, data, addr) if prev else None
        st = _state(m)
        if rx["kind"] == "cfg":
            if data == b"xml start\r\n":
                rx["open"], rx["data"] = True, b""
            elif data == b"xml end":
                m.pop("rx")
                st["cfg"] = RC_DONE if rx["open"] and rx["data"] else RC_FAILED
                if st["cfg"] == RC_DONE:
                    m["config_file"] = rx["data"]
                    if rx["restart"]:
                        _restart(m)
            elif rx["open"]:
                rx["data"] += data
            return None
        rx["data"] += data
        if len(rx["data"]) >= rx["length"]:
            m.pop("rx")
            ok = len(rx["data"]) == rx["length"] and (sum(rx["data"]) & 0xFFFFFFFF) == rx["sum"]
            st["script"] = RC_DONE if ok else RC_FAILED
            if ok:
                m["script_file"] = rx["data"]
                if rx["restart"]:
                    _restart(m)
        return None
    return h


def install(handlers):
    handlers[20005] = fw_download
    handlers[20007] = fw_check
    handlers[10009] = cfg_start
    handlers[10015] = script_start
    handlers["raw"] = _raw(handlers.get("raw"))
