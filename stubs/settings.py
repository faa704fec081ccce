# Settings routes for the stand-in: discoverability, blocked accounts and unblocking.
from server import STATE, public_user, route, user_by_id


def _user_id(req):
    try:
        return int(req.json.get('user_id') or req.form.get('user_id'))
    except (TypeError, ValueError):
        return None


@route('POST', 'profile/toggle-discoverable.php')
def toggle_discoverable(req):
    value = req.json.get('is_discoverable', req.form.get('is_discoverable'))
    if value is None:
        return 422, {'success': False, 'message': 'is_discoverable is required.'}
    flag = value if isinstance(value, bool) else str(value).strip().lower() in ('1', 'true')
    req.user['is_discoverable'] = flag
    return {'success': True, 'is_discoverable': flag}


@route('GET', 'users/blocked.php')
def blocked(req):
    users = [user_by_id(b['blocked_id']) for b in STATE['blocks'] if b['blocker_id'] == req.user['id']]
    return {'success': True, 'users': [public_user(u) for u in users if u]}


@route('POST', 'users/unblock.php')
def unblock(req):
    uid = _user_id(req)
    mine = [b for b in STATE['blocks'] if b['blocker_id'] == req.user['id'] and b['blocked_id'] == uid]
    if not mine:
        return 404, {'success': False, 'message': 'This account is not blocked.'}
    for b in mine:
        STATE['blocks'].remove(b)
    return {'success': True, 'message': 'User unblocked.'}
