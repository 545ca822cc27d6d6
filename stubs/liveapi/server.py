#!/usr/bin/env python3
# A stand-in for the geocaching web service (the LiveV6 API the app calls) and its sign-in page,
# used for development and tests. It answers from the data folder given at its start and keeps
# what the app sends (logs, field notes, finds) in memory, and in --state files if given.
#
#   python3 stubs/liveapi/server.py --data stubs/liveapi/data --port 8765 [--state DIR]
#          [--token USER=TOKEN ...] [--host 0.0.0.0]
#
# API: the method name is the last path segment under any prefix, e.g.
#   POST http://HOST:8765/LiveV6/Geocaching.svc/GetYourUserProfile?format=json
# Sign-in: GET http://HOST:8765/signin lists the users; a user's link redirects to
#   http://HOST:8765/signin/done?token=<new token>
# Every answer is HTTP 200; errors are in Status (StatusCode 3: unknown or missing token).
import argparse
import base64
import io
import json
import math
import os
import re
import secrets
import string
import threading
import uuid
import zipfile
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse
from xml.sax.saxutils import escape, quoteattr

NS1 = "http://www.geocaching.com/Geocaching.Live/data"
NS2 = "http://schemas.datacontract.org/2004/07/Tucson.Geocaching.WCF.API.Geocaching.Types"
NS3 = "http://schemas.datacontract.org/2004/07/Groundspeak.API.AuthorizationLib"
GS_NS = "http://www.groundspeak.com/cache/1/0/1"

# WptLogTypeId -> log type name, as the app's log type table uses them
LOG_TYPES = {2: "Found it", 3: "Didn't find it", 4: "Write note", 5: "Archive", 7: "Needs Archived",
             9: "Will Attend", 10: "Attended", 11: "Webcam Photo Taken", 12: "Enable Listing",
             18: "Post Reviewer Note", 22: "Temporarily Disable Listing", 24: "Publish Listing",
             25: "Retract Listing", 45: "Needs Maintenance", 46: "Owner Maintenance", 47: "Unarchive"}
# GeocacheTypeId -> type name, written in the pocket-query GPX
CACHE_TYPES = {2: "Traditional Cache", 3: "Multi-cache", 4: "Virtual Cache", 5: "Letterbox Hybrid",
               6: "Event Cache", 8: "Unknown Cache", 9: "Project APE Cache", 11: "Webcam Cache",
               12: "Locationless (Reverse) Cache", 13: "Cache In Trash Out Event", 137: "Earthcache",
               453: "Mega-Event Cache", 605: "Geocache Course", 1304: "GPS Adventures Exhibit",
               1858: "Wherigo Cache", 3653: "Lost and Found Event Cache", 3773: "Groundspeak HQ",
               3774: "Groundspeak Lost and Found Celebration", 4738: "Groundspeak Block Party",
               7005: "Giga-Event Cache"}
MEMBER_TYPES = {0: "Guest", 1: "Basic", 2: "Charter", 3: "Premium"}
ERR_REQUEST, ERR_TOKEN, ERR_NOT_FOUND = 2, 3, 4


def status(code=0, message="OK"):
    # key order matters: the pocket-query download is checked byte by byte
    return {"StatusCode": code, "StatusMessage": message, "ExceptionDetails": "", "Warnings": []}


def utc_now():
    return datetime.now(timezone.utc).replace(tzinfo=None)


def to_dt(value, default=None):
    """A data date: "yyyy-mm-dd", "yyyy-mm-ddTHH:MM:SS[Z]", or a number of days from today."""
    if value is None or value == "":
        return default
    if isinstance(value, (int, float)):
        return utc_now().replace(hour=0, minute=0, second=0, microsecond=0) + timedelta(days=value)
    return datetime.fromisoformat(str(value).rstrip("Z")[:19])


def iso(dt):
    return dt.strftime("%Y-%m-%dT%H:%M:%S")


def epoch_ms(dt):
    return int(dt.replace(tzinfo=timezone.utc).timestamp() * 1000)


def from_ms_date(text):
    """"/Date(1700000000000)/" or "/Date(1700000000000-0000)/" -> datetime (UTC), else None."""
    m = re.search(r"/Date\((-?\d+)", text) if isinstance(text, str) else None
    return datetime.fromtimestamp(int(m.group(1)) / 1000, timezone.utc).replace(tzinfo=None) if m else None


def haversine(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371008.8 * math.asin(math.sqrt(a))


def el(tag, value):
    if isinstance(value, bool):
        value = "true" if value else "false"
    return "<%s>%s</%s>" % (tag, escape("" if value is None else str(value)), tag)


def load_json(path, key):
    with open(path, encoding="utf-8") as f:
        return json.load(f)[key]


class Store:
    def __init__(self, data_dir, state_dir=None):
        self.lock = threading.RLock()
        self.users = {u["name"].lower(): u for u in load_json(os.path.join(data_dir, "users.json"), "users")}
        self.caches = {}
        for c in load_json(os.path.join(data_dir, "caches.json"), "caches"):
            c["code"] = c["code"].upper()
            c.setdefault("logs", [])
            c.setdefault("foundBy", [])
            for log in c["logs"]:
                log.setdefault("date", c.get("placed", "2000-01-01"))
            self.caches[c["code"]] = c
        self.pqs = load_json(os.path.join(data_dir, "pqs.json"), "pocketQueries")
        self.next_log_id = 1 + max([l["id"] for c in self.caches.values() for l in c["logs"]] + [0])
        self.tokens, self.searches, self.notes, self.fetched = {}, {}, [], {}
        self.state_dir = None
        if state_dir:   # replay what earlier runs kept, then append to the same files
            os.makedirs(state_dir, exist_ok=True)
            for line in self.read_lines(state_dir, "tokens.jsonl"):
                self.tokens[line["token"]] = line["user"]
            for line in self.read_lines(state_dir, "notes.jsonl"):
                self.create_field_note(self.users[line["user"]], line["request"], line.get("logId"))
            self.state_dir = state_dir

    @staticmethod
    def read_lines(state_dir, name):
        path = os.path.join(state_dir, name)
        if not os.path.exists(path):
            return []
        with open(path, encoding="utf-8") as f:
            return [json.loads(l) for l in f if l.strip()]

    def keep(self, name, record):
        if self.state_dir:
            with open(os.path.join(self.state_dir, name), "a", encoding="utf-8") as f:
                f.write(json.dumps(record) + "\n")

    # ---- accounts ----
    def new_token(self, user_name, token=None):
        user = self.users[user_name.lower()]
        token = token or "".join(secrets.choice(string.ascii_letters + string.digits) for _ in range(32))
        self.tokens[token] = user["name"].lower()
        self.keep("tokens.jsonl", {"token": token, "user": user["name"].lower()})
        return token

    def user_for(self, token):
        name = self.tokens.get(token or "")
        return self.users.get(name) if name else None

    @staticmethod
    def member_type(user):
        return int(user.get("memberType", 1))

    def profile(self, user, req):
        return {"Status": status(), "Profile": {"User": {
            "Id": user.get("id", 0), "UserName": user["name"], "FindCount": int(user.get("findCount", 0)),
            "MemberType": {"MemberTypeId": self.member_type(user),
                           "MemberTypeName": MEMBER_TYPES.get(self.member_type(user), "")}}}}

    # ---- cache values (with the defaults every answer needs) ----
    def found_by(self, cache, user):
        return user["name"].lower() in [n.lower() for n in cache["foundBy"]]

    @staticmethod
    def placed(cache):
        return to_dt(cache.get("placed"), datetime(2000, 1, 1))

    def published(self, cache):
        return to_dt(cache.get("published"), self.placed(cache))

    @staticmethod
    def url(cache):
        return cache.get("url") or "http://coord.info/" + cache["code"]

    @staticmethod
    def guid(cache):
        return cache.get("guid") or str(uuid.uuid5(uuid.NAMESPACE_URL, cache["code"]))

    def user_id(self, name, given=None):
        if given is not None:
            return given
        user = self.users.get((name or "").lower())
        return user.get("id", 0) if user else 0

    @staticmethod
    def sorted_logs(cache, count=None):
        logs = sorted(cache["logs"], key=lambda l: (to_dt(l.get("date")), l["id"]), reverse=True)
        return logs if count is None else logs[:max(0, int(count))]

    # ---- searches ----
    def matches(self, cache, req):
        names = [n.lower() for n in (req.get("NotFoundByUsers") or {}).get("UserNames", [])]
        if any(n in [f.lower() for f in cache["foundBy"]] for n in names):
            return False
        for key, field in (("Terrain", "terrain"), ("Difficulty", "difficulty")):
            rng = req.get(key)
            if rng and not (rng.get("Min" + key, 1) <= float(cache.get(field, 1)) <= rng.get("Max" + key, 5)):
                return False
        types = (req.get("GeocacheType") or {}).get("GeocacheTypeIds")
        if types and int(cache.get("type", 2)) not in types:
            return False
        rng = (req.get("CachePublishedDate") or {}).get("Range")
        if rng:
            start, end = from_ms_date(rng.get("StartDate")), from_ms_date(rng.get("EndDate"))
            if (start and self.published(cache) < start) or (end and self.published(cache) > end):
                return False
        for key, field, default in (("Archived", "archived", False), ("Available", "available", True),
                                    ("Premium", "premium", False)):
            wanted = (req.get("GeocacheExclusions") or {}).get(key)
            if wanted is not None and bool(cache.get(field, default)) != wanted:
                return False
        return True

    def search(self, user, token, req):
        codes = (req.get("CacheCode") or {}).get("CacheCodes")
        if codes is not None:
            found = []
            for code in codes:
                cache = self.caches.get(str(code).upper())
                if cache and cache not in found:
                    found.append(cache)
        elif req.get("PointRadius"):
            point = req["PointRadius"].get("Point", {})
            lat, lon = float(point.get("Latitude", 0)), float(point.get("Longitude", 0))
            radius = float(req["PointRadius"].get("DistanceInMeters", 0))
            near = [(haversine(lat, lon, c["lat"], c["lon"]), c) for c in self.caches.values()]
            found = [c for d, c in sorted(near, key=lambda dc: dc[0]) if d <= radius]
        else:
            return self.xml_answer(status(ERR_REQUEST, "The search needs PointRadius or CacheCode"))
        self.searches[token] = [c["code"] for c in found if self.matches(c, req)]
        return self.page(user, token, req)

    def more(self, user, token, req):
        if token not in self.searches:
            return self.xml_answer(status(ERR_REQUEST, "There is no earlier search to continue"))
        return self.page(user, token, req)

    def page(self, user, token, req):
        start, count = int(req.get("StartIndex", 0)), int(req.get("MaxPerPage", 10))
        caches = [self.caches[c] for c in self.searches[token][start:start + max(0, count)]]
        lite = bool(req.get("IsLite", False))
        day = (user["name"].lower(), utc_now().date())
        if not lite:
            self.fetched[day] = self.fetched.get(day, 0) + len(caches)
        limit = int(user.get("maxCacheCount", 6000))
        limits = (max(0, limit - self.fetched.get(day, 0)), self.fetched.get(day, 0), limit)
        body = "".join(self.geocache_xml(c, user, lite, req.get("GeocacheLogCount", 5)) for c in caches)
        return self.xml_answer(status(), limits, body)

    @staticmethod
    def xml_answer(st, limits=None, geocaches=""):
        out = ['<GetGeocacheDataResponse xmlns="%s" xmlns:a="%s" xmlns:c="%s">' % (NS1, NS2, NS3),
               "<Status>", el("StatusCode", st["StatusCode"]), el("StatusMessage", st["StatusMessage"]), "</Status>"]
        if limits:
            out += ["<CacheLimits>", el("c:CachesLeft", limits[0]), el("c:CurrentCacheCount", limits[1]),
                    el("c:MaxCacheCount", limits[2]), "</CacheLimits>", "<Geocaches>", geocaches, "</Geocaches>"]
        out.append("</GetGeocacheDataResponse>")
        return "".join(out).encode("utf-8")

    @staticmethod
    def images_xml(images):
        return "".join("<a:ImageData>" + el("a:Description", i.get("description", "")) + el("a:ImageGuid", i.get(
            "guid", "")) + el("a:Name", i.get("name", "")) + el("a:Url", i.get("url", "")) + "</a:ImageData>"
                       for i in images)

    def geocache_xml(self, c, user, lite, log_count):
        a = lambda tag, value: el("a:" + tag, value)
        out = ["<a:Geocache><a:AdditionalWaypoints>"]
        for w in ([] if lite else c.get("waypoints", [])):
            out.append("<AdditionalWaypoint>" + el("Code", w["code"]) + el("Comment", w.get("comment", "")) +
                       el("Description", w.get("name", "")) + el("GeocacheCode", c["code"]) +
                       el("Latitude", w.get("lat", "")) + el("Longitude", w.get("lon", "")) +
                       el("Name", w.get("type", "")) + el("UTCEnteredDate", iso(to_dt(w.get("date"), self.placed(c)))) +
                       el("Url", w.get("url", "")) + "</AdditionalWaypoint>")
        out.append("</a:AdditionalWaypoints>" + a("Archived", bool(c.get("archived", False))) + "<a:Attributes>")
        for attr in c.get("attributes", []):
            out.append("<a:Attribute>" + a("AttributeTypeID", attr["id"]) + a("IsOn", bool(attr.get("on", True))) +
                       "</a:Attribute>")
        out.append("</a:Attributes>" + a("Available", bool(c.get("available", True))) +
                   "<a:CacheType>" + a("GeocacheTypeId", c.get("type", 2)) + "</a:CacheType>" + a("Code", c["code"]) +
                   "<a:ContainerType>" + a("ContainerTypeName", c.get("container", "Regular")) + "</a:ContainerType>" +
                   a("Country", c.get("country", "")) + a("Difficulty", float(c.get("difficulty", 1))) +
                   a("EncodedHints", "" if lite else c.get("hints", "")) +
                   a("FavoritePoints", int(c.get("favoritePoints", 0))) + a("GUID", self.guid(c)) + "<a:GeocacheLogs>")
        for log in ([] if lite else self.sorted_logs(c, log_count)):
            out.append("<a:GeocacheLog>" + a("Code", "GL%X" % log["id"]) + "<a:Finder>" +
                       a("Id", self.user_id(log.get("by"), log.get("byId"))) + a("UserName", log.get("by", "")) +
                       "</a:Finder>" + a("ID", log["id"]) + "<a:Images>" + self.images_xml(log.get("images", [])) +
                       "</a:Images>" + a("LogIsEncoded", bool(log.get("encoded", False))) +
                       a("LogText", log.get("text", "")) + "<a:LogType>" + a("WptLogTypeName", log["type"]) +
                       "</a:LogType>" + a("UpdatedLatitude", log.get("lat", "")) +
                       a("UpdatedLongitude", log.get("lon", "")) + a("VisitDate", iso(to_dt(log.get("date")))) +
                       "</a:GeocacheLog>")
        corrected = c.get("corrected", {}).get(user["name"].lower())
        out.append("</a:GeocacheLogs>" + a("GeocacheNote", c.get("notes", {}).get(user["name"].lower(), "")) +
                   a("HasbeenFoundbyUser", self.found_by(c, user)) + a("ID", c.get("id", 0)) +
                   "<a:Images>" + self.images_xml([] if lite else c.get("images", [])) + "</a:Images>" +
                   a("IsPremium", bool(c.get("premium", False))) + a("Latitude", c["lat"]) +
                   a("LongDescription", "" if lite else c.get("longDescription", "")) +
                   a("LongDescriptionIsHtml", bool(c.get("longHtml", True))) + a("Longitude", c["lon"]) +
                   a("Name", c.get("name", c["code"])) + "<a:Owner>" +
                   a("Id", self.user_id(c.get("owner"), c.get("ownerId"))) + a("UserName", c.get("owner", "")) +
                   "</a:Owner>" + a("PlacedBy", c.get("placedBy", c.get("owner", ""))) +
                   a("ShortDescription", "" if lite else c.get("shortDescription", "")) +
                   a("ShortDescriptionIsHtml", bool(c.get("shortHtml", False))) + a("State", c.get("state", "")) +
                   a("Terrain", float(c.get("terrain", 1))) +
                   a("TrackableCount", int(c.get("trackableCount", 0))) + a("Url", self.url(c)) +
                   a("UTCPlaceDate", iso(self.placed(c))) + "<a:UserWaypoints>")
        if corrected:
            out.append("<a:UserWaypoint>" + a("IsCorrectedCoordinate", True) + a("Latitude", corrected[0]) +
                       a("Longitude", corrected[1]) + "</a:UserWaypoint>")
        out.append("</a:UserWaypoints></a:Geocache>")
        return "".join(out)

    def geocache_status(self, user, req):
        out = []
        for code in req.get("CacheCodes") or []:
            c = self.caches.get(str(code).upper())
            if c:
                out.append({"CacheCode": c["code"], "CacheName": c.get("name", c["code"]),
                            "Archived": bool(c.get("archived", False)), "Available": bool(c.get("available", True)),
                            "Premium": bool(c.get("premium", False)), "CacheType": int(c.get("type", 2)),
                            "TrackableCount": int(c.get("trackableCount", 0))})
        return {"Status": status(), "GeocacheStatuses": out}

    # ---- logs and field notes ----
    def create_field_note(self, user, req, log_id=None):
        cache = self.caches.get(str(req.get("CacheCode", "")).upper())
        if not cache:
            return {"Status": status(ERR_NOT_FOUND, "No cache with the code %r" % req.get("CacheCode"))}
        type_name = LOG_TYPES.get(req.get("WptLogTypeId"))
        if not type_name:
            return {"Status": status(ERR_REQUEST, "The log type (WptLogTypeId %s) is missing or unknown" % req.get("WptLogTypeId"))}
        when = from_ms_date(req.get("UTCDateLogged")) or utc_now()
        note = {"user": user["name"].lower(), "request": {k: v for k, v in req.items() if k != "AccessToken"}}
        if req.get("PromoteToLog"):
            note["logId"] = log_id or self.next_log_id
            self.next_log_id = max(self.next_log_id, note["logId"] + 1)
            cache["logs"].append({"id": note["logId"], "type": type_name, "by": user["name"],
                                  "byId": user.get("id", 0), "date": iso(when), "text": req.get("Note", "")})
            if type_name == "Found it" and not self.found_by(cache, user):
                cache["foundBy"].append(user["name"])
                user["findCount"] = int(user.get("findCount", 0)) + 1
        self.notes.append(note)
        self.keep("notes.jsonl", note)   # (no-op while replaying: state_dir is set afterwards)
        return {"Status": status(), "LogID": note.get("logId", 0)}

    # ---- pocket queries ----
    def user_pqs(self, user):
        return [p for p in self.pqs if p.get("owner", user["name"]).lower() == user["name"].lower()]

    def pq_list(self, user, query):
        out = []
        for pq in self.user_pqs(user):
            out.append({"GUID": pq["guid"], "Name": pq["name"], "IsDownloadAvailable": bool(pq.get("available", True)),
                        "DateLastGenerated": "/Date(%d-0000)/" % epoch_ms(to_dt(pq.get("generated"), utc_now())),
                        "PQCount": len(self.pq_caches(pq)), "FileSizeInBytes": len(self.pq_zip(pq, user))})
        return {"Status": status(), "PocketQueryList": out}

    def pq_caches(self, pq):
        return [self.caches[c.upper()] for c in pq.get("codes", []) if c.upper() in self.caches]

    def pq_zip(self, pq, user):
        base = "".join(ch for ch in pq["guid"] if ch.isalnum())
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:   # X.gpx must be the first entry
            z.writestr(base + ".gpx", self.pq_gpx(pq, user))
            z.writestr(base + "-wpts.gpx", self.pq_wpts_gpx(pq))
        return buf.getvalue()

    def pq_zipped_file(self, user, query):
        guid = (query.get("pocketQueryGuid") or [""])[0]
        pq = next((p for p in self.user_pqs(user) if p["guid"] == guid), None)
        if not pq:
            return {"Status": status(ERR_NOT_FOUND, "No pocket query with the GUID %r" % guid)}
        payload = base64.b64encode(self.pq_zip(pq, user)).decode("ascii")
        # the app strips exactly this 98-byte head and the closing '"}'
        return ('{"Status":%s,"ZippedFile":"%s"}' % (json.dumps(status(), separators=(",", ":")), payload)).encode()

    @staticmethod
    def gpx_head(name, desc):
        return ('<?xml version="1.0" encoding="utf-8"?>\n<gpx xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" '
                'version="1.0" creator="liveapi stand-in" xmlns="http://www.topografix.com/GPX/1/0">\n'
                '<name>%s</name>\n<desc>%s</desc>\n<time>%sZ</time>\n' % (escape(name), escape(desc), iso(utc_now())))

    def pq_gpx(self, pq, user):
        out = [self.gpx_head(pq["name"], "Pocket query of %s" % user["name"])]
        for c in self.pq_caches(pq):
            g = lambda tag, value: el("groundspeak:" + tag, value)
            html = lambda flag: quoteattr("True" if flag else "False")
            tname = CACHE_TYPES.get(int(c.get("type", 2)), "Unknown Cache")
            out.append('<wpt lat="%s" lon="%s">' % (c["lat"], c["lon"]) + el("time", iso(self.placed(c)) + "Z") +
                       el("name", c["code"]) + el("desc", "%s by %s, %s (%s/%s)" % (
                           c.get("name", c["code"]), c.get("owner", ""), tname, c.get("difficulty", 1),
                           c.get("terrain", 1))) + el("url", self.url(c)) + el("urlname", c.get("name", c["code"])) +
                       el("sym", "Geocache Found" if self.found_by(c, user) else "Geocache") +
                       el("type", "Geocache|" + tname) +
                       '<groundspeak:cache id="%s" available=%s archived=%s xmlns:groundspeak="%s">' % (
                           c.get("id", 0), html(c.get("available", True)), html(c.get("archived", False)), GS_NS) +
                       g("name", c.get("name", c["code"])) + g("placed_by", c.get("placedBy", c.get("owner", ""))) +
                       '<groundspeak:owner id="%s">%s</groundspeak:owner>' % (
                           self.user_id(c.get("owner"), c.get("ownerId")), escape(c.get("owner", ""))) +
                       g("type", tname) + g("container", c.get("container", "Regular")) + "<groundspeak:attributes>" +
                       "".join('<groundspeak:attribute id="%d" inc="%d"></groundspeak:attribute>' % (
                           at["id"], 1 if at.get("on", True) else 0) for at in c.get("attributes", [])) +
                       "</groundspeak:attributes>" + g("difficulty", c.get("difficulty", 1)) +
                       g("terrain", c.get("terrain", 1)) + g("country", c.get("country", "")) +
                       g("state", c.get("state", "")) +
                       '<groundspeak:short_description html=%s>%s</groundspeak:short_description>' % (
                           html(c.get("shortHtml", False)), escape(c.get("shortDescription", ""))) +
                       '<groundspeak:long_description html=%s>%s</groundspeak:long_description>' % (
                           html(c.get("longHtml", True)), escape(c.get("longDescription", ""))) +
                       g("encoded_hints", c.get("hints", "")) + "<groundspeak:logs>" +
                       "".join('<groundspeak:log id="%d">' % l["id"] + g("date", iso(to_dt(l.get("date"))) + "Z") +
                               g("type", l["type"]) + '<groundspeak:finder id="%s">%s</groundspeak:finder>' % (
                                   self.user_id(l.get("by"), l.get("byId")), escape(l.get("by", ""))) +
                               '<groundspeak:text encoded=%s>%s</groundspeak:text></groundspeak:log>' % (
                                   html(l.get("encoded", False)), escape(l.get("text", "")))
                               for l in self.sorted_logs(c)) +
                       "</groundspeak:logs><groundspeak:travelbugs /></groundspeak:cache></wpt>\n")
        out.append("</gpx>\n")
        return "".join(out)

    def pq_wpts_gpx(self, pq):
        out = [self.gpx_head(pq["name"] + " Waypoints", "Additional waypoints")]
        for c in self.pq_caches(pq):
            for w in c.get("waypoints", []):
                out.append('<wpt lat="%s" lon="%s">' % (w.get("lat") or 0, w.get("lon") or 0) +
                           el("time", iso(to_dt(w.get("date"), self.placed(c))) + "Z") + el("name", w["code"]) +
                           el("cmt", w.get("comment", "")) + el("desc", w.get("name", "")) + el("url", w.get("url", "")) +
                           el("urlname", w.get("name", "")) + el("sym", w.get("type", "")) +
                           el("type", "Waypoint|" + w.get("type", "")) + "</wpt>\n")
        out.append("</gpx>\n")
        return "".join(out)


# method name -> (HTTP method, Store function, answers XML)
METHODS = {"getyouruserprofile": ("POST", Store.profile, False),
           "searchforgeocaches": ("POST", Store.search, True),
           "getmoregeocaches": ("POST", Store.more, True),
           "getgeocachestatus": ("POST", Store.geocache_status, False),
           "createfieldnoteandpublish": ("POST", Store.create_field_note, False),
           "getpocketquerylist": ("GET", Store.pq_list, False),
           "getpocketqueryzippedfile": ("GET", Store.pq_zipped_file, False)}


class Handler(BaseHTTPRequestHandler):
    store = None

    def send(self, body, ctype="application/json; charset=utf-8", code=200, headers=()):
        if isinstance(body, dict):
            body = json.dumps(body, separators=(",", ":")).encode("utf-8")
        elif isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def api(self, name, token, req, query):
        verb, func, xml = METHODS[name]
        user = self.store.user_for(token)
        if not user:
            st = status(ERR_TOKEN, "The access token is unknown or has expired; sign in again.")
            return self.send(Store.xml_answer(st), "text/xml; charset=utf-8") if xml else self.send({"Status": st})
        if func in (Store.search, Store.more):
            return self.send(func(self.store, user, token, req), "text/xml; charset=utf-8")
        self.send(func(self.store, user, query if verb == "GET" else req))

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        data = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            if size == 0:
                self.rfile.readline()
                return data
            data += self.rfile.read(size)
            self.rfile.readline()

    def do_POST(self):
        url = urlparse(self.path)
        segment = url.path.rstrip("/").rsplit("/", 1)[-1]
        name = segment.lower()
        raw = self.read_body()
        try:
            req = json.loads(raw.decode("utf-8") or "{}")
        except ValueError as e:
            return self.send({"Status": status(ERR_REQUEST, "The body is not JSON: %s" % e)})
        if name not in METHODS or METHODS[name][0] != "POST":
            return self.send({"Status": status(ERR_REQUEST, "Unknown method %r" % segment)})
        with self.store.lock:
            self.api(name, req.get("AccessToken"), req, parse_qs(url.query))

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        parts = [p for p in url.path.split("/") if p]
        name = parts[-1].lower() if parts else ""
        with self.store.lock:
            if name in METHODS and METHODS[name][0] == "GET":
                return self.api(name, (query.get("AccessToken") or [""])[0], {}, query)
            if name == "go" and query.get("user", [""])[0].lower() in self.store.users:
                token = self.store.new_token(query["user"][0])
                host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
                return self.send("", "text/plain", 302, [("Location", "http://%s/signin/done?token=%s" % (host, token))])
            if name == "done" and query.get("token"):
                user = self.store.user_for(query["token"][0])
                return self.send(page("Signed in", "<p>Signed in as <b>%s</b>.</p>" % escape(
                    user["name"] if user else "nobody (unknown token)")), "text/html; charset=utf-8")
            if name == "favicon.ico" or name in METHODS:
                return self.send("not found", "text/plain", 404)
            items = "".join('<li><a href="/signin/go?user=%s">%s</a> (%s)</li>' % (
                quote(u["name"]), escape(u["name"]), MEMBER_TYPES.get(Store.member_type(u), "?"))
                            for u in self.store.users.values())
            self.send(page("Sign in", "<p>Stand-in sign-in page of the local geocaching service. "
                                      "Choose an account:</p><ul>%s</ul>" % items), "text/html; charset=utf-8")


def page(title, body):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
            '<title>%s</title></head><body><h1>%s</h1>%s</body></html>' % (title, title, body))


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the geocaching web service and its sign-in page.")
    ap.add_argument("--data", required=True, help="folder with users.json, caches.json and pqs.json")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--host", default="0.0.0.0")
    ap.add_argument("--state", help="folder where tokens and sent logs are appended (and replayed at start)")
    ap.add_argument("--token", action="append", default=[], metavar="USER=TOKEN", help="accept TOKEN for USER")
    args = ap.parse_args()
    Handler.store = Store(args.data, args.state)
    for pair in args.token:
        user, token = pair.split("=", 1)
        Handler.store.new_token(user, token)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("liveapi stand-in on http://%s:%d/ (sign-in page: /signin)" % (args.host, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
