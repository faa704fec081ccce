# Auth, session, onboarding status and password recovery routes for the stand-in server.
import random
import secrets
import time

from server import STATE, log, public_user, route

RESEND_SECONDS = 60
CODE_SECONDS = 600
RESETS = {}          # reset_token -> {"user_id", "code", "expires"}
PASSWORD_TOKENS = {} # password_reset_token -> user_id
LAST_SENT = {}       # user_id -> time a code was last sent


def _find_user(login):
    login = (login or '').strip().lower()
    if not login:
        return None
    for u in STATE['users']:
        if login in ((u.get('email') or '').lower(), (u.get('username') or '').lower()):
            return u
    return None


def _field(req, *names):
    for n in names:
        v = req.json.get(n)
        if v is None:
            v = req.form.get(n)
        if v not in (None, ''):
            return str(v)
    return ''


def next_step(user):
    if not (user.get('name') or '').strip() or not (user.get('username') or '').strip():
        return 'identity'
    if not user.get('course') or not user.get('gender') or not user.get('academic_year'):
        return 'profile'
    if not user.get('profile_photo'):
        return 'photo'
    if not user.get('interests'):
        return 'interests'
    if not user.get('college_verified'):
        return 'college'
    return 'done'


@route('POST', 'auth/login.php', auth=False)
def login(req):
    ident, password = _field(req, 'login', 'email', 'username'), _field(req, 'password')
    if not ident or not password:
        return 422, {'success': False, 'message': 'Please enter your email/username and password.'}
    u = _find_user(ident)
    if not u or u.get('password') != password:
        return 401, {'success': False, 'message': 'Invalid email/username or password.'}
    token = secrets.token_hex(32)
    STATE['tokens'][token] = u['id']
    return {'success': True, 'message': 'Logged in.', 'token': token, 'user': public_user(u)}


@route('POST', 'auth/logout.php')
def logout(req):
    auth = req.headers.get('Authorization') or ''
    STATE['tokens'].pop(auth[7:].strip(), None)
    return {'success': True}


@route('GET', 'auth/me.php')
def me(req):
    return {'success': True, 'user': public_user(req.user)}


@route('GET', 'profile/status.php')
def status(req):
    pu = public_user(req.user)
    return {'success': True, 'next_step': next_step(req.user), 'college_id': pu['college_id'],
            'college_name': pu['college_name'], 'college_verified': pu['college_verified']}


@route('POST', 'auth/forgot-password.php', auth=False)
def forgot_password(req):
    u = _find_user(_field(req, 'login', 'email', 'username'))
    if not u:
        return 404, {'success': False, 'message': 'No account found for that email or username.'}
    now = time.time()
    last = LAST_SENT.get(u['id'])
    if last is not None and now - last < RESEND_SECONDS:
        return 429, {'success': False, 'message': 'Please wait before requesting another code.',
                     'retry_after': int(RESEND_SECONDS - (now - last)) + 1}
    code = '%06d' % random.randint(0, 999999)
    token = secrets.token_hex(16)
    RESETS[token] = {'user_id': u['id'], 'code': code, 'expires': now + CODE_SECONDS}
    LAST_SENT[u['id']] = now
    log(f"[reset code] {u['email']}: {code}")
    return {'success': True, 'message': 'A verification code was sent to your email.',
            'reset_token': token, 'resend_available_in': RESEND_SECONDS, 'expires_in': CODE_SECONDS}


@route('POST', 'auth/verify-reset-otp.php', auth=False)
def verify_reset_otp(req):
    token, otp = _field(req, 'token', 'reset_token'), _field(req, 'otp', 'code')
    r = RESETS.get(token)
    if not r:
        return 404, {'success': False, 'message': 'Reset session not found. Please request a new code.'}
    if time.time() > r['expires']:
        return 410, {'success': False, 'message': 'This verification code has expired.'}
    if otp.strip() != r['code']:
        return 422, {'success': False, 'message': 'Invalid verification code.'}
    del RESETS[token]
    prt = secrets.token_hex(32)
    PASSWORD_TOKENS[prt] = r['user_id']
    return {'success': True, 'message': 'Code verified.', 'password_reset_token': prt}


@route('POST', 'auth/reset-password.php', auth=False)
def reset_password(req):
    token = next((t for t in (_field(req, n) for n in ('password_reset_token', 'reset_token', 'token'))
                  if t in PASSWORD_TOKENS), '')
    password = _field(req, 'password', 'new_password')
    confirm = _field(req, 'password_confirmation', 'confirm_password')
    uid = PASSWORD_TOKENS.get(token)
    u = next((x for x in STATE['users'] if x['id'] == uid), None) if uid is not None else None
    if not u:
        return 410, {'success': False, 'message': 'Password reset token has expired or is invalid.'}
    if len(password) < 8:
        return 422, {'success': False, 'message': 'Your password must contain at least 8 characters.'}
    if password != confirm:
        return 422, {'success': False, 'message': 'Passwords do not match.'}
    u['password'] = password
    del PASSWORD_TOKENS[token]
    return {'success': True, 'message': 'Your password has been reset. You can log in now.'}
