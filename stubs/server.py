# Stand-in for the app's backend HTTP JSON API (which can't be had here): state in memory,
# seeded from stubs/seed.json; codes are 'sent' by printing them to this log.
#
# Usage: python3 stubs/server.py PORT
# Area modules (stubs/*.py) do `from server import route, STATE, ...` and register handlers.
import glob
import importlib
import json
import os
import secrets
import sys
import threading
import traceback
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.modules.setdefault('server', sys.modules[__name__])

HERE = os.path.dirname(os.path.abspath(__file__))

with open(os.path.join(HERE, 'seed.json'), encoding='utf-8') as _f:
    STATE = json.load(_f)
for _k in ('users', 'colleges', 'interests'):
    STATE.setdefault(_k, [])
STATE.setdefault('tokens', {})
# Shared lists that several area modules read and write:
#   follows [{follower_id, following_id}], blocks [{blocker_id, blocked_id}],
#   reports [{id, reporter_id, user_id, reason, description, created_at}],
#   crushes [{from_id, to_id, created_at}], matches [{id, user1_id, user2_id, created_at}],
#   messages [{id, sender_id, receiver_id, body, created_at, is_read}],
#   notifications [{id, user_id, actor_id, type, title, body, is_read, created_at}].
for _k in ('follows', 'blocks', 'reports', 'crushes', 'matches', 'messages', 'notifications'):
    STATE.setdefault(_k, [])

LOCK = threading.RLock()
ROUTES = {}      # (METHOD, "path") -> (handler, auth)
UPLOADS = {}     # name -> (content_type, bytes)
_IDS = {}


def log(msg):
    print(msg, flush=True)


def now_iso():
    return datetime.now(timezone.utc).strftime('%Y-%m-%d %H:%M:%S')


def next_id(kind):
    with LOCK:
        if kind not in _IDS:
            items = STATE.get(kind) if isinstance(STATE.get(kind), list) else []
            _IDS[kind] = max([i.get('id', 0) for i in items if isinstance(i, dict)
                              and isinstance(i.get('id'), int)] + [0])
        _IDS[kind] += 1
        return _IDS[kind]


def route(method, path, auth=True):
    def deco(fn):
        ROUTES[(method.upper(), path.strip('/'))] = (fn, auth)
        return fn
    return deco


def user_by_id(uid):
    for u in STATE['users']:
        if str(u.get('id')) == str(uid):
            return u
    return None


def college_by_id(cid):
    for c in STATE['colleges']:
        if str(c.get('id')) == str(cid):
            return c
    return None


def public_user(u):
    if u is None:
        return None
    college = college_by_id(u.get('college_id'))
    names = {i['id']: i['name'] for i in STATE['interests']}
    follows = STATE.get('follows')
    followers = following = 0
    if isinstance(follows, list):
        followers = sum(1 for f in follows if f.get('following_id') == u['id'])
        following = sum(1 for f in follows if f.get('follower_id') == u['id'])
    return {
        'id': u['id'],
        'name': u.get('name') or '',
        'username': u.get('username') or '',
        'email': u.get('email') or '',
        'profile_photo': u.get('profile_photo') or '',
        'bio': u.get('bio') or '',
        'course': u.get('course') or '',
        'academic_year': u.get('academic_year'),
        'gender': u.get('gender') or '',
        'college_id': u.get('college_id'),
        'college_name': college['name'] if college else '',
        'college_verified': bool(u.get('college_verified')),
        'is_discoverable': bool(u.get('is_discoverable')),
        'interests': [names[i] for i in u.get('interests') or [] if i in names],
        'followers_count': followers,
        'following_count': following,
    }


def is_blocked(a_id, b_id):
    """True when either user has blocked the other."""
    return any({b['blocker_id'], b['blocked_id']} == {a_id, b_id} for b in STATE['blocks'])


def notify(user_id, actor_id, type_, title, body):
    """Adds a notification for user_id about actor_id (type: follow, like, comment, message,
    crush or match)."""
    if user_id == actor_id:
        return
    STATE['notifications'].append({
        'id': next_id('notifications'), 'user_id': user_id, 'actor_id': actor_id, 'type': type_,
        'title': title, 'body': body, 'is_read': False, 'created_at': now_iso()})


def save_upload(req, filename, content_type, data):
    ext = os.path.splitext(filename or '')[1][:10]
    name = secrets.token_hex(8) + ext
    with LOCK:
        UPLOADS[name] = (content_type or 'application/octet-stream', data)
    return f'{req.base_url}/uploads/{name}'


def _parse_multipart(body, content_type):
    form, files = {}, {}
    boundary = None
    for part in content_type.split(';')[1:]:
        k, _, v = part.strip().partition('=')
        if k.lower() == 'boundary':
            boundary = v.strip('"')
    if not boundary:
        return form, files
    delim = b'--' + boundary.encode()
    for chunk in body.split(delim)[1:]:
        if chunk.startswith(b'--'):
            break
        chunk = chunk[2:] if chunk.startswith(b'\r\n') else chunk
        head, _, content = chunk.partition(b'\r\n\r\n')
        if content.endswith(b'\r\n'):
            content = content[:-2]
        headers = {}
        for line in head.decode('utf-8', 'replace').split('\r\n'):
            k, _, v = line.partition(':')
            headers[k.strip().lower()] = v.strip()
        params = {}
        for p in headers.get('content-disposition', '').split(';')[1:]:
            k, _, v = p.strip().partition('=')
            params[k.lower()] = v.strip('"')
        field = params.get('name')
        if field is None:
            continue
        if 'filename' in params:
            files[field] = (params['filename'], headers.get('content-type', 'application/octet-stream'), content)
        else:
            form[field] = content.decode('utf-8', 'replace')
    return form, files


class Request:
    pass


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        log('%s %s' % (self.address_string(), fmt % args))

    def _send(self, status, body, ctype='application/json; charset=utf-8'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    def _handle(self):
        parts = urlsplit(self.path)
        path = parts.path
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length) if length > 0 else b''
        if self.command == 'GET' and path.startswith('/uploads/'):
            with LOCK:
                up = UPLOADS.get(path[len('/uploads/'):])
            if up:
                return self._send(200, up[1], up[0])
            return self._send(404, {'success': False, 'message': 'Not found'})
        key = (self.command, path[len('/api/'):].strip('/')) if path.startswith('/api/') else None
        entry = ROUTES.get(key)
        if not entry:
            return self._send(404, {'success': False, 'message': 'Not found'})
        fn, auth = entry
        req = Request()
        req.headers = self.headers
        req.query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        req.json, req.form, req.files = {}, {}, {}
        ctype = self.headers.get('Content-Type') or ''
        low = ctype.lower()
        if low.startswith('multipart/form-data'):
            req.form, req.files = _parse_multipart(body, ctype)
        elif low.startswith('application/x-www-form-urlencoded'):
            req.form = {k: v[0] for k, v in parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items()}
        elif body:
            try:
                j = json.loads(body.decode('utf-8'))
                req.json = j if isinstance(j, dict) else {}
            except ValueError:
                pass
        host = self.headers.get('Host') or '%s:%s' % self.server.server_address[:2]
        req.base_url = 'http://' + host
        try:
            with LOCK:
                req.user = None
                a = self.headers.get('Authorization') or ''
                if a.lower().startswith('bearer '):
                    uid = STATE['tokens'].get(a[7:].strip())
                    req.user = user_by_id(uid) if uid is not None else None
                if auth and req.user is None:
                    status, out = 401, {'success': False, 'message': 'Unauthorized. Please log in again.'}
                else:
                    res = fn(req)
                    status, out = res if isinstance(res, tuple) else (200, res)
        except Exception as e:
            traceback.print_exc()
            sys.stderr.flush()
            status, out = 500, {'success': False, 'message': 'Server error: %s' % e}
        self._send(status, out)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = _handle


def solid_png(rgb, size=64):
    """A plain square PNG of one colour, for seeded accounts' photos."""
    import struct
    import zlib
    row = b'\x00' + bytes(rgb) * size
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * size)) + chunk(b'IEND', b''))


def seed_photos(port):
    """Seeded users whose profile_photo is "seed" get a served solid-colour image."""
    colours = [(233, 30, 99), (63, 81, 181), (0, 150, 136), (255, 152, 0), (121, 85, 72)]
    for u in STATE['users']:
        if u.get('profile_photo') == 'seed':
            name = 'seed-%s.png' % u['id']
            UPLOADS[name] = ('image/png', solid_png(colours[u['id'] % len(colours)]))
            u['profile_photo'] = 'http://127.0.0.1:%d/uploads/%s' % (port, name)


def main():
    if len(sys.argv) != 2:
        sys.exit('usage: python3 stubs/server.py PORT')
    port = int(sys.argv[1])
    seed_photos(port)
    if HERE not in sys.path:
        sys.path.insert(0, HERE)
    for p in sorted(glob.glob(os.path.join(HERE, '*.py'))):
        name = os.path.splitext(os.path.basename(p))[0]
        if name != 'server':
            importlib.import_module(name)
    httpd = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    log(f'listening on 127.0.0.1:{port}')
    httpd.serve_forever()


if __name__ == '__main__':
    main()
