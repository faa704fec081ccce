# Onboarding routes for the stand-in server: identity, profile details, profile photo, gallery,
# interests and college email verification. auth.next_step(user) reads what these fill in.
import random
import time

from server import STATE, college_by_id, log, next_id, route, save_upload

CODE_SECONDS = 600
RESEND_SECONDS = 60
COLLEGE_CODES = {}  # user_id -> {"email", "code", "expires", "sent"}
STATE.setdefault('gallery', [])  # [{id, user_id, url}]


def _username_taken(username, user):
    name = username.strip().lower()
    return any((u.get('username') or '').lower() == name and u['id'] != user['id'] for u in STATE['users'])


@route('GET', 'profile/identity.php')
def get_identity(req):
    return {'success': True, 'data': {'name': req.user.get('name') or '', 'username': req.user.get('username') or ''}}


@route('POST', 'profile/identity.php')
def save_identity(req):
    name = str(req.json.get('name') or '').strip()
    username = str(req.json.get('username') or '').strip()
    if not name or not username:
        return 422, {'success': False, 'message': 'Please enter your name and a username.'}
    if _username_taken(username, req.user):
        return 409, {'success': False, 'message': 'That username is already taken.'}
    req.user['name'], req.user['username'] = name, username
    return {'success': True, 'message': 'Identity saved.'}


@route('GET', 'profile/check-username.php')
def check_username(req):
    username = (req.query.get('username') or '').strip()
    available = bool(username) and not _username_taken(username, req.user)
    message = 'Username is available.' if available else 'Username not available.'
    return {'success': True, 'data': {'username': username, 'available': available, 'message': message},
            'message': message}


@route('POST', 'profile/update.php')
def update_profile(req):
    j = req.json
    course, gender = str(j.get('course') or '').strip(), str(j.get('gender') or '').strip()
    year = j.get('academic_year')
    if not course or not gender or not isinstance(year, int) or year < 1:
        return 422, {'success': False, 'message': 'Please enter your course, academic year and gender.'}
    req.user.update(course=course, gender=gender, academic_year=year, bio=str(j.get('bio') or '').strip())
    return {'success': True, 'message': 'Profile saved.'}


def _upload(req):
    f = req.files.get('file')
    if not f or not f[2]:
        return None
    return save_upload(req, f[0], f[1], f[2])


@route('POST', 'profile/upload-photo.php')
def upload_photo(req):
    url = _upload(req)
    if not url:
        return 422, {'success': False, 'message': 'Please choose a photo to upload.'}
    req.user['profile_photo'] = url
    return {'success': True, 'message': 'Profile photo uploaded.', 'url': url}


@route('POST', 'profile/gallery/upload.php')
def gallery_upload(req):
    url = _upload(req)
    if not url:
        return 422, {'success': False, 'message': 'Please choose a photo to upload.'}
    STATE['gallery'].append({'id': next_id('gallery'), 'user_id': req.user['id'], 'url': url})
    return {'success': True, 'message': 'Gallery photo uploaded.', 'url': url}


@route('GET', 'profile/gallery/list.php')
def gallery_list(req):
    uid = str(req.query.get('user_id') or req.user['id'])
    return {'success': True, 'photos': [p for p in STATE['gallery'] if str(p['user_id']) == uid]}


@route('POST', 'profile/gallery/delete.php')
def gallery_delete(req):
    wanted = {req.json.get(k) for k in ('photo', 'path', 'photo_url')} - {None, ''}
    photo = next((p for p in STATE['gallery'] if p['url'] in wanted and p['user_id'] == req.user['id']), None)
    if not photo:
        return 404, {'success': False, 'message': 'Photo not found.'}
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
        return 422, {'success': False, 'message': 'Please select your interests.'}
    req.user['interests'] = ids
    return {'success': True, 'message': 'Interests saved.'}


@route('POST', 'college/send-otp.php')
def college_send_otp(req):
    college = college_by_id(req.user.get('college_id'))
    email = str(req.json.get('email') or '').strip().lower()
    if not college or not email.endswith('@' + college['domain'].lower()):
        domain = college['domain'] if college else 'your college'
        return 422, {'success': False, 'message': f'Please use your official college email (@{domain}).'}
    now = time.time()
    last = COLLEGE_CODES.get(req.user['id'])
    if last and now - last['sent'] < RESEND_SECONDS:
        return 429, {'success': False, 'message': 'Please wait before requesting another code.',
                     'retry_after': int(RESEND_SECONDS - (now - last['sent'])) + 1}
    code = '%06d' % random.randint(0, 999999)
    COLLEGE_CODES[req.user['id']] = {'email': email, 'code': code, 'expires': now + CODE_SECONDS, 'sent': now}
    log(f'[college code] {email}: {code}')
    return {'success': True, 'message': f'A verification code was sent to {email}.', 'retry_after': RESEND_SECONDS}


@route('POST', 'college/verify-otp.php')
def college_verify_otp(req):
    pending = COLLEGE_CODES.get(req.user['id'])
    if not pending or time.time() > pending['expires']:
        return 410, {'success': False, 'message': 'This code has expired. Please request a new one.'}
    if str(req.json.get('otp') or '').strip() != pending['code']:
        return 422, {'success': False, 'message': 'Invalid verification code.'}
    del COLLEGE_CODES[req.user['id']]
    req.user['college_verified'] = True
    return {'success': True, 'message': 'Your college email is verified.'}
