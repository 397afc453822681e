#!/usr/bin/env python3
"""Stand-in for the app's cloud backend (BluePrint Cloud), for local runs and tests.

It is not the real server: it serves the same `api.php?action=...` calls that
data/BluePrintCloudApiClient.kt makes (accounts, teams, invites, cloud projects, drawings with
their files and annotations, photos), and keeps everything for real in a data folder
(cloud.sqlite3, files/ for blueprints, photos/ for photos).
Python 3 standard library only.

    python3 stubs/cloud_server.py --port 8080 --data /tmp/cloud [--host 127.0.0.1] [--quiet]

Every account it makes is on the "free" plan and is no super admin; nothing here upgrades one.
The plan lives in the plain column users.plan_tier ('free' | 'pro' | 'team'), which a test may
set in the SQLite file itself, e.g. UPDATE users SET plan_tier = 'team' WHERE email = 'a@b.c'.
"""
import argparse
import hashlib
import hmac
import json
import math
import os
import re
import secrets
import shutil
import sqlite3
import string
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SCHEMA = """
CREATE TABLE IF NOT EXISTS users (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    email TEXT NOT NULL UNIQUE,              -- stored lower-case
    password_salt TEXT NOT NULL,
    password_hash TEXT NOT NULL,
    plan_tier TEXT NOT NULL DEFAULT 'free',  -- 'free' | 'pro' | 'team'
    is_super_admin INTEGER NOT NULL DEFAULT 0,
    created_at TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS sessions (
    token_hash TEXT PRIMARY KEY,             -- sha256 of the bearer token
    user_id INTEGER NOT NULL REFERENCES users(id),
    device_label TEXT NOT NULL DEFAULT '',
    created_at TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS teams (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    owner_user_id INTEGER NOT NULL REFERENCES users(id),
    invite_code TEXT NOT NULL UNIQUE,
    max_users INTEGER NOT NULL DEFAULT 5,    -- the team's user limit, set when the team is made
    created_at TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS team_members (
    team_id INTEGER NOT NULL REFERENCES teams(id),
    user_id INTEGER NOT NULL REFERENCES users(id),
    role TEXT NOT NULL,                      -- 'owner' | 'editor' | 'viewer'
    joined_at TEXT NOT NULL,
    PRIMARY KEY (team_id, user_id)
);
CREATE TABLE IF NOT EXISTS team_invites (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    team_id INTEGER NOT NULL REFERENCES teams(id),
    email TEXT NOT NULL,                     -- stored lower-case
    role TEXT NOT NULL,
    invited_by INTEGER NOT NULL REFERENCES users(id),
    status TEXT NOT NULL DEFAULT 'pending',  -- 'pending' | 'accepted' | 'declined'
    created_at TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS projects (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    description TEXT NOT NULL DEFAULT '',
    team_id INTEGER REFERENCES teams(id),    -- NULL = personal project
    created_by INTEGER NOT NULL REFERENCES users(id),
    restricted_access INTEGER NOT NULL DEFAULT 0,
    created_at TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS project_assignments (
    project_id INTEGER NOT NULL REFERENCES projects(id),
    user_id INTEGER NOT NULL REFERENCES users(id),
    PRIMARY KEY (project_id, user_id)
);
CREATE TABLE IF NOT EXISTS drawings (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    project_id INTEGER NOT NULL REFERENCES projects(id),
    name TEXT NOT NULL,
    original_name TEXT NOT NULL,             -- the uploaded file name, extension kept
    stored_file TEXT NOT NULL,               -- name inside files/
    scale_ratio REAL,
    annotations_data TEXT,
    uploaded_by INTEGER NOT NULL REFERENCES users(id),
    updated_by INTEGER REFERENCES users(id),
    updated_at TEXT,
    created_at TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS photos (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    project_id INTEGER NOT NULL REFERENCES projects(id),
    user_id INTEGER NOT NULL REFERENCES users(id),
    stored_file TEXT NOT NULL UNIQUE,        -- name inside photos/, served at photos/<name>
    created_at TEXT NOT NULL
);
"""

# action -> (HTTP method, needs a signed-in user)
ACTIONS = {
    "register": ("POST", False), "login": ("POST", False), "logout": ("POST", True),
    "workspace": ("GET", True), "create_team": ("POST", True), "join_team": ("POST", True),
    "invite_member": ("POST", True), "respond_invite": ("POST", True),
    "team_details": ("GET", True), "regenerate_invite_code": ("POST", True),
    "update_member_role": ("POST", True), "remove_member": ("POST", True),
    "create_project": ("POST", True), "update_project_access": ("POST", True),
    "upload_blueprint": ("POST", True), "download_blueprint": ("GET", True),
    "get_annotation": ("GET", True), "save_annotation": ("POST", True),
    "update_scale": ("POST", True), "upload_photo": ("POST", True), "delete_drawing": ("POST", True),
}
PLANS = ("free", "pro", "team")
CODE_ALPHABET = string.ascii_uppercase + string.digits
PBKDF2_ROUNDS = 100_000
MIME = {".pdf": "application/pdf", ".png": "image/png", ".jpg": "image/jpeg", ".jpeg": "image/jpeg",
        ".webp": "image/webp"}
PHOTO_PATH = re.compile(r"/photos/([A-Za-z0-9_-]+\.[a-z0-9]{1,8})$")


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


class FileReply:
    def __init__(self, path, filename):
        self.path, self.filename = path, filename


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%d %H:%M:%S")


def safe_ext(filename):
    ext = os.path.splitext(filename)[1].lower()
    return ext if re.fullmatch(r"\.[a-z0-9]{1,8}", ext) else ""


def hash_password(password, salt_hex=None):
    salt = bytes.fromhex(salt_hex) if salt_hex else secrets.token_bytes(16)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, PBKDF2_ROUNDS)
    return salt.hex(), digest.hex()


def token_hash(token):
    return hashlib.sha256(token.encode("utf-8")).hexdigest()


def parse_multipart(body, content_type):
    """Text parts become str values, file parts (filename, bytes) tuples."""
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    if not m:
        raise ApiError(400, "Multipart body without boundary.")
    fields = {}
    for chunk in body.split(b"--" + m.group(1).encode("latin-1"))[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk[2:].partition(b"\r\n\r\n")  # [2:] drops the CRLF after the boundary
        data = data[:-2] if data.endswith(b"\r\n") else data
        headers = head.decode("utf-8", "replace")
        name = re.search(r'\bname="([^"]*)"', headers)
        if not name:
            continue
        filename = re.search(r'\bfilename="([^"]*)"', headers)
        if filename:
            fn = filename.group(1).replace("%22", '"').replace("%0A", "").replace("%0D", "")
            fields[name.group(1)] = (os.path.basename(fn.replace("\\", "/")), data)
        else:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields


def req_int(p, key):
    v = p.get(key)
    if isinstance(v, float) and v.is_integer():
        v = int(v)
    try:
        if isinstance(v, (int, str)) and not isinstance(v, bool):
            return int(v)
    except ValueError:
        pass
    raise ApiError(400, f"Missing or invalid {key}.")


def opt_float(p, key):
    v = p.get(key)
    if v is None or v == "":
        return None
    try:
        f = float(v)
    except (TypeError, ValueError):
        f = float("nan")
    if isinstance(v, bool) or not math.isfinite(f):
        raise ApiError(400, f"Invalid {key}.")
    return f


def plan(user):
    return (user["plan_tier"] or "").strip().lower()


def as_bool(v):
    return v is True or (isinstance(v, str) and v.strip().lower() in ("true", "1"))


def text(p, key):
    v = p.get(key)
    return v.strip() if isinstance(v, str) else ""


class Cloud:
    def __init__(self, data_dir):
        self.files = os.path.join(data_dir, "files")
        self.photos = os.path.join(data_dir, "photos")
        os.makedirs(self.files, exist_ok=True)
        os.makedirs(self.photos, exist_ok=True)
        self.db = sqlite3.connect(os.path.join(data_dir, "cloud.sqlite3"), check_same_thread=False, timeout=10)
        self.db.row_factory = sqlite3.Row
        self.db.executescript(SCHEMA)
        self.lock = threading.Lock()

    def q(self, sql, *args):
        return self.db.execute(sql, args).fetchall()

    def one(self, sql, *args):
        return self.db.execute(sql, args).fetchone()

    def call(self, action, method, token, query, body, content_type):
        if action not in ACTIONS:
            raise ApiError(400, f"Unknown action: {action or '(none)'}")
        want, needs_user = ACTIONS[action]
        if method != want:
            raise ApiError(405, f"{action} expects {want}.")
        with self.lock:
            try:
                self.token = token  # read by logout
                user = self.authenticate(token) if needs_user else None
                if method == "GET":
                    params = query
                elif content_type.lower().startswith("multipart/form-data"):
                    params = parse_multipart(body, content_type)
                else:
                    try:
                        params = json.loads(body.decode("utf-8") or "{}")
                    except (UnicodeDecodeError, ValueError):
                        raise ApiError(400, "The request body is not valid JSON.")
                    if not isinstance(params, dict):
                        raise ApiError(400, "The request body must be a JSON object.")
                reply = getattr(self, "a_" + action)(user, params)
                self.db.commit()
                return reply
            except BaseException:
                self.db.rollback()
                raise

    # ---- users and sessions -------------------------------------------------------------------
    def authenticate(self, token):
        row = token and self.one("SELECT u.* FROM sessions s JOIN users u ON u.id = s.user_id "
                                 "WHERE s.token_hash = ?", token_hash(token))
        if not row:
            raise ApiError(401, "Your session has expired. Please sign in again.")
        return row

    @staticmethod
    def user_json(u):
        tier = plan(u)
        return {"id": u["id"], "name": u["name"] or "User", "email": u["email"] or "",
                "plan_tier": tier if tier in PLANS else "free", "is_super_admin": bool(u["is_super_admin"])}

    def new_session(self, user_id, p):
        token = secrets.token_urlsafe(32)
        self.db.execute("INSERT INTO sessions (token_hash, user_id, device_label, created_at) VALUES (?, ?, ?, ?)",
                        (token_hash(token), user_id, text(p, "device_label"), now()))
        return {"token": token, "user": self.user_json(self.one("SELECT * FROM users WHERE id = ?", user_id))}

    def a_register(self, _, p):
        name, email, password = text(p, "name"), text(p, "email").lower(), p.get("password")
        if len(name) < 2:
            raise ApiError(400, "Please enter your name (at least 2 characters).")
        if "@" not in email or len(email) < 3:
            raise ApiError(400, "Please enter a valid email address.")
        if not isinstance(password, str) or len(password) < 6:
            raise ApiError(400, "The password must have at least 6 characters.")
        if self.one("SELECT id FROM users WHERE email = ?", email):
            raise ApiError(409, "An account with this email already exists.")
        salt, digest = hash_password(password)
        cur = self.db.execute("INSERT INTO users (name, email, password_salt, password_hash, created_at) "
                              "VALUES (?, ?, ?, ?, ?)", (name, email, salt, digest, now()))
        return self.new_session(cur.lastrowid, p)

    def a_login(self, _, p):
        email, password = text(p, "email").lower(), p.get("password")
        u = self.one("SELECT * FROM users WHERE email = ?", email)
        if not u or not isinstance(password, str) or not hmac.compare_digest(
                hash_password(password, u["password_salt"])[1], u["password_hash"]):
            raise ApiError(403, "Wrong email or password.")
        return self.new_session(u["id"], p)

    def a_logout(self, user, p):
        self.db.execute("DELETE FROM sessions WHERE token_hash = ?", (token_hash(self.token),))
        return {}

    # ---- teams --------------------------------------------------------------------------------
    def team_role(self, team_id, user_id):
        row = self.one("SELECT role FROM team_members WHERE team_id = ? AND user_id = ?", team_id, user_id)
        return row["role"] if row else None

    def team_json(self, t, user_id):
        return {"id": t["id"], "name": t["name"], "owner_user_id": t["owner_user_id"],
                "invite_code": t["invite_code"], "my_role": self.team_role(t["id"], user_id) or "viewer",
                "member_count": self.one("SELECT COUNT(*) FROM team_members WHERE team_id = ?", t["id"])[0],
                "project_count": self.one("SELECT COUNT(*) FROM projects WHERE team_id = ?", t["id"])[0],
                "max_users": t["max_users"]}

    def invite_json(self, i):
        return {"id": i["id"], "team_id": i["team_id"], "team_name": i["team_name"], "email": i["email"],
                "role": i["role"], "invited_by_name": i["invited_by_name"] or "", "created_at": i["created_at"]}

    INVITES_SQL = ("SELECT i.*, t.name AS team_name, u.name AS invited_by_name FROM team_invites i "
                   "JOIN teams t ON t.id = i.team_id LEFT JOIN users u ON u.id = i.invited_by "
                   "WHERE i.status = 'pending' ")

    def new_invite_code(self):
        while True:
            code = "".join(secrets.choice(CODE_ALPHABET) for _ in range(8))
            if not self.one("SELECT id FROM teams WHERE invite_code = ?", code):
                return code

    def member_team(self, user, p, owner_only=False):
        """The team named by team_id, which the caller must belong to (or own, if owner_only)."""
        team = self.one("SELECT * FROM teams WHERE id = ?", req_int(p, "team_id"))
        role = team and self.team_role(team["id"], user["id"])
        if not role:
            raise ApiError(404, "Team not found.")
        if owner_only and role != "owner":
            raise ApiError(403, "Only the team owner can do this.")
        return team

    def a_create_team(self, user, p):
        if plan(user) != "team" and not user["is_super_admin"]:
            raise ApiError(403, "Creating a team requires a BluePrint Cloud Team plan.")
        name = text(p, "name")
        if len(name) < 2:
            raise ApiError(400, "Please enter a team name (at least 2 characters).")
        cur = self.db.execute("INSERT INTO teams (name, owner_user_id, invite_code, created_at) VALUES (?, ?, ?, ?)",
                              (name, user["id"], self.new_invite_code(), now()))
        self.db.execute("INSERT INTO team_members (team_id, user_id, role, joined_at) VALUES (?, ?, 'owner', ?)",
                        (cur.lastrowid, user["id"], now()))
        return {"team": self.team_json(self.one("SELECT * FROM teams WHERE id = ?", cur.lastrowid), user["id"])}

    def a_join_team(self, user, p):
        team = self.one("SELECT * FROM teams WHERE invite_code = ?", text(p, "invite_code").upper())
        if not team:
            raise ApiError(404, "No team has this invite code.")
        if self.team_role(team["id"], user["id"]):
            raise ApiError(409, f"You are already a member of {team['name']}.")
        self.db.execute("INSERT INTO team_members (team_id, user_id, role, joined_at) VALUES (?, ?, 'editor', ?)",
                        (team["id"], user["id"], now()))
        return {"message": f"Joined {team['name']}!"}

    def a_invite_member(self, user, p):
        team = self.member_team(user, p, owner_only=True)
        email, role = text(p, "email").lower(), text(p, "role")
        if "@" not in email:
            raise ApiError(400, "Please enter a valid email address.")
        if role not in ("editor", "viewer"):
            raise ApiError(400, "The role must be editor or viewer.")
        if self.one("SELECT 1 FROM team_members m JOIN users u ON u.id = m.user_id WHERE m.team_id = ? AND u.email = ?",
                    team["id"], email):
            raise ApiError(409, "This person is already a member of the team.")
        pending = self.one("SELECT id FROM team_invites WHERE team_id = ? AND email = ? AND status = 'pending'",
                           team["id"], email)
        if pending:
            self.db.execute("UPDATE team_invites SET role = ?, invited_by = ? WHERE id = ?",
                            (role, user["id"], pending["id"]))
            return {"message": f"Invitation to {email} updated."}
        self.db.execute("INSERT INTO team_invites (team_id, email, role, invited_by, created_at) VALUES (?, ?, ?, ?, ?)",
                        (team["id"], email, role, user["id"], now()))
        return {"message": f"Invitation sent to {email}!"}

    def a_respond_invite(self, user, p):
        inv = self.one("SELECT * FROM team_invites WHERE id = ? AND status = 'pending' AND email = ?",
                       req_int(p, "invite_id"), user["email"].lower())
        if not inv:
            raise ApiError(404, "Invitation not found.")
        accept = as_bool(p.get("accept"))
        if accept and not self.team_role(inv["team_id"], user["id"]):
            self.db.execute("INSERT INTO team_members (team_id, user_id, role, joined_at) VALUES (?, ?, ?, ?)",
                            (inv["team_id"], user["id"], inv["role"], now()))
        self.db.execute("UPDATE team_invites SET status = ? WHERE id = ?",
                        ("accepted" if accept else "declined", inv["id"]))
        return {"message": "Invitation accepted." if accept else "Invitation declined."}

    def a_team_details(self, user, p):
        team = self.member_team(user, p)
        members = [{"user_id": m["user_id"], "name": m["name"], "email": m["email"], "role": m["role"],
                    "joined_at": m["joined_at"]} for m in self.q(
            "SELECT m.*, u.name, u.email FROM team_members m JOIN users u ON u.id = m.user_id WHERE m.team_id = ? "
            "ORDER BY m.role != 'owner', m.joined_at, u.id", team["id"])]
        invites = [self.invite_json(i) for i in self.q(self.INVITES_SQL + "AND i.team_id = ? ORDER BY i.id", team["id"])]
        return {"team": self.team_json(team, user["id"]), "members": members, "invites": invites}

    def a_regenerate_invite_code(self, user, p):
        team = self.member_team(user, p, owner_only=True)
        code = self.new_invite_code()
        self.db.execute("UPDATE teams SET invite_code = ? WHERE id = ?", (code, team["id"]))
        return {"invite_code": code}

    def target_member(self, team, p):
        target = req_int(p, "user_id")
        role = self.team_role(team["id"], target)
        if not role:
            raise ApiError(404, "This user is not a member of the team.")
        if role == "owner":
            raise ApiError(403, "The team owner cannot be changed or removed.")
        return target

    def a_update_member_role(self, user, p):
        team = self.member_team(user, p, owner_only=True)
        target, role = self.target_member(team, p), text(p, "role")
        if role not in ("editor", "viewer"):
            raise ApiError(400, "The role must be editor or viewer.")
        self.db.execute("UPDATE team_members SET role = ? WHERE team_id = ? AND user_id = ?", (role, team["id"], target))
        return {}

    def a_remove_member(self, user, p):
        team = self.member_team(user, p, owner_only=True)
        target = self.target_member(team, p)
        self.db.execute("DELETE FROM team_members WHERE team_id = ? AND user_id = ?", (team["id"], target))
        return {}

    # ---- projects -----------------------------------------------------------------------------
    def project_role(self, project, user_id):
        """The caller's role in a project, or None when the project is hidden from them."""
        if project["team_id"] is None:
            return "owner" if project["created_by"] == user_id else None
        role = self.team_role(project["team_id"], user_id)
        if role and project["restricted_access"] and role != "owner" and project["created_by"] != user_id \
                and not self.one("SELECT 1 FROM project_assignments WHERE project_id = ? AND user_id = ?",
                                 project["id"], user_id):
            return None
        return role

    def visible_projects(self, user_id):
        rows = self.q("SELECT p.*, t.name AS team_name FROM projects p LEFT JOIN teams t ON t.id = p.team_id "
                      "WHERE (p.team_id IS NULL AND p.created_by = ?) OR p.team_id IN "
                      "(SELECT team_id FROM team_members WHERE user_id = ?) ORDER BY p.id", user_id, user_id)
        return [(r, role) for r in rows for role in [self.project_role(r, user_id)] if role]

    def project_for(self, user, project_id, write=False):
        row = self.one("SELECT p.*, t.name AS team_name FROM projects p LEFT JOIN teams t ON t.id = p.team_id "
                       "WHERE p.id = ?", project_id)
        role = row and self.project_role(row, user["id"])
        if not role:
            raise ApiError(404, "Project not found.")
        if write and role == "viewer":
            raise ApiError(403, "Viewers cannot change this project.")
        return row, role

    @staticmethod
    def project_json(r, role):
        return {"id": r["id"], "name": r["name"], "description": r["description"] or "",
                "created_at": r["created_at"], "is_cloud_shared": True, "cloud_project_id": str(r["id"]),
                "team_id": r["team_id"], "team_name": r["team_name"],
                "restricted_access": bool(r["restricted_access"]), "my_role": role}

    def set_assignments(self, project_id, team_id, p):
        ids = p.get("assigned_user_ids") or []
        if not isinstance(ids, list):
            raise ApiError(400, "assigned_user_ids must be a list.")
        self.db.execute("DELETE FROM project_assignments WHERE project_id = ?", (project_id,))
        for uid in {req_int({"assigned_user_ids": i}, "assigned_user_ids") for i in ids}:
            if team_id is None or self.team_role(team_id, uid):  # only members of the project's team
                self.db.execute("INSERT INTO project_assignments (project_id, user_id) VALUES (?, ?)", (project_id, uid))

    def a_create_project(self, user, p):
        name = text(p, "name")
        if not name:
            raise ApiError(400, "Please enter a project name.")
        team_id = req_int(p, "team_id") if p.get("team_id") is not None else None
        if team_id is not None and team_id > 0:
            role = self.team_role(team_id, user["id"])
            if not role:
                raise ApiError(404, "Team not found.")
            if role not in ("owner", "editor"):
                raise ApiError(403, "Viewers cannot create team projects.")
        else:
            team_id = None
            if plan(user) not in ("pro", "team") and not user["is_super_admin"]:
                raise ApiError(403, "Personal cloud projects require a BluePrint Cloud Pro or Team plan.")
        cur = self.db.execute("INSERT INTO projects (name, description, team_id, created_by, restricted_access, created_at) "
                              "VALUES (?, ?, ?, ?, ?, ?)", (name, text(p, "description"), team_id, user["id"],
                                                            int(as_bool(p.get("restricted_access"))), now()))
        self.set_assignments(cur.lastrowid, team_id, p)
        return {"project": self.project_json(*self.project_for(user, cur.lastrowid))}

    def a_update_project_access(self, user, p):
        project, role = self.project_for(user, req_int(p, "project_id"))
        if role != "owner" and project["created_by"] != user["id"]:
            raise ApiError(403, "Only the team owner or the project's creator can change its access.")
        self.db.execute("UPDATE projects SET restricted_access = ? WHERE id = ?",
                        (int(as_bool(p.get("restricted_access"))), project["id"]))
        self.set_assignments(project["id"], project["team_id"], p)
        return {}

    # ---- drawings and photos ------------------------------------------------------------------
    DRAWINGS_SQL = "SELECT d.*, u.name AS updated_by_name FROM drawings d LEFT JOIN users u ON u.id = d.updated_by "

    def drawing_json(self, d, project, role):
        return {"id": d["id"], "local_id": f"cloud_{d['id']}", "project_id": d["project_id"],
                "project_name": project["name"], "name": d["name"], "original_path": d["original_name"],
                "annotated_path": None, "scale_ratio": d["scale_ratio"], "annotations_data": d["annotations_data"],
                "updated_by": d["updated_by"], "updated_by_name": d["updated_by_name"], "updated_at": d["updated_at"],
                "my_role": role}

    def drawing_for(self, user, p, write=False):
        d = self.one(self.DRAWINGS_SQL + "WHERE d.id = ?", req_int(p, "drawing_id"))
        if not d:
            raise ApiError(404, "Drawing not found.")
        try:
            project, role = self.project_for(user, d["project_id"], write)
        except ApiError as e:
            raise ApiError(e.status, "Drawing not found." if e.status == 404 else "Viewers cannot change this drawing.")
        return d, project, role

    def a_workspace(self, user, p):
        projects = self.visible_projects(user["id"])
        drawings = [self.drawing_json(d, r, role) for r, role in projects
                    for d in self.q(self.DRAWINGS_SQL + "WHERE d.project_id = ? ORDER BY d.id", r["id"])]
        teams = self.q("SELECT t.* FROM teams t JOIN team_members m ON m.team_id = t.id WHERE m.user_id = ? "
                       "ORDER BY t.id", user["id"])
        return {"user": self.user_json(user), "teams": [self.team_json(t, user["id"]) for t in teams],
                "pending_invites": [self.invite_json(i) for i in self.q(
                    self.INVITES_SQL + "AND i.email = ? ORDER BY i.id", user["email"].lower())],
                "projects": [self.project_json(r, role) for r, role in projects], "drawings": drawings}

    def a_upload_blueprint(self, user, p):
        project, _ = self.project_for(user, req_int(p, "project_id"), write=True)
        upload = p.get("file")
        if not isinstance(upload, tuple) or not upload[1]:
            raise ApiError(400, "No blueprint file was uploaded.")
        filename, data = upload[0] or "blueprint", upload[1]
        annotations = p.get("annotations_data") if isinstance(p.get("annotations_data"), str) else None
        stored = secrets.token_hex(16) + safe_ext(filename)
        cur = self.db.execute(
            "INSERT INTO drawings (project_id, name, original_name, stored_file, scale_ratio, annotations_data, "
            "uploaded_by, updated_by, updated_at, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            (project["id"], text(p, "name") or filename, filename, stored, opt_float(p, "scale_ratio"),
             annotations or None, user["id"], user["id"], now(), now()))
        with open(os.path.join(self.files, stored), "wb") as f:
            f.write(data)
        return {"drawing_id": cur.lastrowid}

    def a_download_blueprint(self, user, p):
        d, _, _ = self.drawing_for(user, p)
        path = os.path.join(self.files, d["stored_file"])
        if not os.path.isfile(path):
            raise ApiError(404, "The blueprint file is missing on the server.")
        return FileReply(path, d["original_name"])

    def a_get_annotation(self, user, p):
        d, _, _ = self.drawing_for(user, p)
        return {"annotations_data": d["annotations_data"], "scale_ratio": d["scale_ratio"],
                "updated_by_name": d["updated_by_name"], "updated_at": d["updated_at"]}

    def a_save_annotation(self, user, p):
        d, _, _ = self.drawing_for(user, p, write=True)
        data = p.get("annotations_data")
        if data is not None and not isinstance(data, str):
            raise ApiError(400, "annotations_data must be a JSON string.")
        scale = opt_float(p, "scale_ratio") if "scale_ratio" in p else d["scale_ratio"]
        self.db.execute("UPDATE drawings SET annotations_data = ?, scale_ratio = ?, updated_by = ?, updated_at = ? "
                        "WHERE id = ?", (data, scale, user["id"], now(), d["id"]))
        return {}

    def a_update_scale(self, user, p):
        d, _, _ = self.drawing_for(user, p, write=True)
        scale = opt_float(p, "scale_ratio")
        if scale is None:
            raise ApiError(400, "Missing scale_ratio.")
        self.db.execute("UPDATE drawings SET scale_ratio = ? WHERE id = ?", (scale, d["id"]))
        return {}

    def a_delete_drawing(self, user, p):
        d, _, _ = self.drawing_for(user, p, write=True)
        self.db.execute("DELETE FROM drawings WHERE id = ?", (d["id"],))
        path = os.path.join(self.files, d["stored_file"])
        if os.path.isfile(path):
            os.remove(path)
        return {}

    def a_upload_photo(self, user, p):
        project, _ = self.project_for(user, req_int(p, "project_id"), write=True)
        upload = p.get("photo")
        if not isinstance(upload, tuple) or not upload[1]:
            raise ApiError(400, "No photo was uploaded.")
        stored = secrets.token_hex(16) + (safe_ext(upload[0]) if safe_ext(upload[0]) in MIME else ".jpg")
        with open(os.path.join(self.photos, stored), "wb") as f:
            f.write(upload[1])
        self.db.execute("INSERT INTO photos (project_id, user_id, stored_file, created_at) VALUES (?, ?, ?, ?)",
                        (project["id"], user["id"], stored, now()))
        return {"url": f"photos/{stored}"}  # relative: the app joins it to its base URL


class Handler(BaseHTTPRequestHandler):
    server_version = "NorvazaCloudStandIn/1.0"
    cloud: Cloud = None
    quiet = False

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def log_message(self, fmt, *args):
        if not self.quiet:
            super().log_message(fmt, *args)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            parts = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return b"".join(parts)
                parts.append(self.rfile.read(size))
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def route(self, method):
        url = urlsplit(self.path)
        try:
            body = self.read_body() if method == "POST" else b""
            photo = PHOTO_PATH.search(url.path)
            if method == "GET" and photo:
                path = os.path.join(self.cloud.photos, photo.group(1))
                if not os.path.isfile(path):
                    raise ApiError(404, "Photo not found.")
                return self.send_file(path, photo.group(1))
            if not url.path.endswith("/api.php"):
                raise ApiError(404, "Not found.")
            query = {k: v[-1] for k, v in parse_qs(url.query).items()}
            auth = self.headers.get("Authorization", "")
            token = auth[7:].strip() if auth[:7].lower() == "bearer " else None
            reply = self.cloud.call(query.get("action", ""), method, token, query, body,
                                    self.headers.get("Content-Type", ""))
            if isinstance(reply, FileReply):
                return self.send_file(reply.path, reply.filename)
            self.send_json(200, {"success": True, **reply})
        except ApiError as e:
            self.send_json(e.status, {"success": False, "error": e.message})
        except Exception as e:  # a fault in this stand-in: still a JSON error with a non-2xx status
            self.send_json(500, {"success": False, "error": f"Server error: {e}"})

    def send_json(self, status, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, path, filename):
        self.send_response(200)
        self.send_header("Content-Type", MIME.get(safe_ext(filename), "application/octet-stream"))
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.send_header("Content-Disposition", 'attachment; filename="%s"' % re.sub(r'["\r\n\\]', "_", filename))
        self.end_headers()
        with open(path, "rb") as f:
            shutil.copyfileobj(f, self.wfile)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's cloud backend, for local runs and tests.")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8080, help="0 picks a free port (printed on start)")
    ap.add_argument("--data", required=True, help="data folder: cloud.sqlite3, files/, photos/")
    ap.add_argument("--quiet", action="store_true", help="do not log each request")
    args = ap.parse_args()
    Handler.cloud, Handler.quiet = Cloud(args.data), args.quiet
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"Cloud stand-in listening on http://{args.host}:{server.server_address[1]} "
          f"(data: {os.path.abspath(args.data)})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
