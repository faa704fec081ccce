# Onboarding routes for the stand-in server: identity, profile details, photo, gallery, interests, college code.
import random
import time

from server import STATE, college_by_id, log, next_id, route, save_upload

COLLEGE_CODES = {}  # user_id -> {"code", "expires", "sent"}
STATE.setdefault('gallery', [])  # [{id, user_id, url}]


def _fail(message, status=422):
    return status, {'success': False, 'message': message}


def _text(req, key):
    return str(req.json.get(key) or '').strip()


@route('GET', 'profile/identity.php')
def get_identity(req):
    return {'success': True, 'data': {'name': req.user.get('name') or '', 'username': req.user.get('username') or ''}}


def _username_taken(username, user):
    return any((u.get('username') or '').lower() == username.lower() and u is not user for u in STATE['users'])


@route('POST', 'profile/identity.php')
def save_identity(req):
    name, username = _text(req, 'name'), _text(req, 'username')
    if not name or not username:
        return _fail('Please enter your name and a username.')
    if _username_taken(username, req.user):
        return _fail('That username is already taken.', 409)
    req.user.update(name=name, username=username)
    return {'success': True, 'message': 'Identity saved.'}


@route('GET', 'profile/check-username.php')
def check_username(req):
    username = (req.query.get('username') or '').strip()
    available = bool(username) and not _username_taken(username, req.user)
    message = 'Username is available.' if available else 'Username not available.'
    return {'success': True, 'data': {'username': username, 'available': available, 'message': message}}


@route('POST', 'profile/update.php')
def update_profile(req):
    course, gender, year = _text(req, 'course'), _text(req, 'gender'), req.json.get('academic_year')
    if not course or not gender or not isinstance(year, int) or year < 1:
        return _fail('Please enter your course, academic year and gender.')
    req.user.update(course=course, gender=gender, academic_year=year, bio=_text(req, 'bio'))
    return {'success': True, 'message': 'Profile saved.'}


def _upload(req, keep):
    f = req.files.get('file')
    if not f or not f[2]:
        return _fail('Please choose a photo to upload.')
    keep(save_upload(req, *f))
    return {'success': True, 'message': 'Photo uploaded.'}


@route('POST', 'profile/upload-photo.php')
def upload_photo(req):
    return _upload(req, lambda url: req.user.update(profile_photo=url))


@route('POST', 'profile/gallery/upload.php')
def gallery_upload(req):
    return _upload(req, lambda url: STATE['gallery'].append({'id': next_id('gallery'), 'user_id': req.user['id'], 'url': url}))


@route('GET', 'profile/gallery/list.php')
def gallery_list(req):
    uid = str(req.query.get('user_id') or req.user['id'])
    return {'success': True, 'photos': [p for p in STATE['gallery'] if str(p['user_id']) == uid]}


@route('POST', 'profile/gallery/delete.php')
def gallery_delete(req):
    photo = next((p for p in STATE['gallery'] if p['url'] == req.json.get('photo') and p['user_id'] == req.user['id']), None)
    if not photo:
        return _fail('Photo not found.', 404)
    STATE['gallery'].remove(photo)
    return {'success': True, 'message': 'Photo deleted.'}


@route('GET', 'interests/list.php')
def interests_list(req):
    return {'success': True, 'interests': STATE['interests'], 'selected_ids': req.user.get('interests') or []}


@route('POST', 'interests/save.php')
def interests_save(req):
    known = {i['id'] for i in STATE['interests']}
    ids = [i for i in req.json.get('interest_ids') or [] if i in known]
    if not ids:
        return _fail('Please select your interests.')
    req.user['interests'] = ids
    return {'success': True, 'message': 'Interests saved.'}


@route('POST', 'college/send-otp.php')
def college_send_otp(req):
    domain = (college_by_id(req.user.get('college_id')) or {}).get('domain', 'your college')
    email = _text(req, 'email').lower()
    if not email.endswith('@' + domain.lower()):
        return _fail(f'Please use your official college email (@{domain}).')
    now, last = time.time(), COLLEGE_CODES.get(req.user['id'])
    if last and now - last['sent'] < 60:
        return 429, {'success': False, 'message': 'Please wait before requesting another code.',
                     'retry_after': int(61 - (now - last['sent']))}
    code = '%06d' % random.randint(0, 999999)
    COLLEGE_CODES[req.user['id']] = {'code': code, 'expires': now + 600, 'sent': now}
    log(f'[college code] {email}: {code}')
    return {'success': True, 'message': f'A verification code was sent to {email}.', 'retry_after': 60}


@route('POST', 'college/verify-otp.php')
def college_verify_otp(req):
    pending = COLLEGE_CODES.get(req.user['id'])
    if not pending or time.time() > pending['expires']:
        return _fail('This code has expired. Please request a new one.', 410)
    if _text(req, 'otp') != pending['code']:
        return _fail('Invalid verification code.')
    del COLLEGE_CODES[req.user['id']]
    req.user['college_verified'] = True
    return {'success': True, 'message': 'Your college email is verified.'}
