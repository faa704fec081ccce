# Settings routes for the stand-in server: discoverability, blocked accounts and unblocking.
from server import STATE, public_user, route, user_by_id


@route('POST', 'profile/toggle-discoverable.php')
def toggle_discoverable(req):
    req.user['is_discoverable'] = req.json.get('is_discoverable') is True
    return {'success': True, 'is_discoverable': req.user['is_discoverable']}


@route('GET', 'users/blocked.php')
def blocked(req):
    return {'success': True, 'users': [public_user(user_by_id(b['blocked_id'])) for b in STATE['blocks']
                                       if b['blocker_id'] == req.user['id'] and user_by_id(b['blocked_id'])]}


@route('POST', 'users/unblock.php')
def unblock(req):
    mine = [b for b in STATE['blocks'] if b['blocker_id'] == req.user['id'] and b['blocked_id'] == req.json.get('user_id')]
    if not mine:
        return 404, {'success': False, 'message': 'This account is not blocked.'}
    for b in mine:
        STATE['blocks'].remove(b)
    return {'success': True, 'message': 'User unblocked.'}
