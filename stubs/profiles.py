# Public profiles, follows, block and report, secret crushes for the stand-in server.
from server import route, STATE, public_user, user_by_id, notify, is_blocked, next_id, now_iso


def _target(req):
    v = req.json.get('user_id', req.query.get('user_id', req.form.get('user_id')))
    try:
        return int(v)
    except (TypeError, ValueError):
        return 0


def _follows(a, b):
    return any(f['follower_id'] == a and f['following_id'] == b for f in STATE['follows'])


def _with_follow(u, viewer):
    d = public_user(u)
    d['is_following'] = _follows(viewer['id'], u['id'])
    return d


def _other(req):
    """The target user, or an error reply (not self, must exist, not blocked either way)."""
    uid = _target(req)
    u = user_by_id(uid)
    if uid == req.user['id']:
        return None, (400, {'success': False, 'message': "You can't do that to yourself."})
    if not u or is_blocked(req.user['id'], uid):
        return None, (404, {'success': False, 'message': 'User not found.'})
    return u, None


@route('GET', 'users/profile.php')
def profile(req):
    me = req.user['id']
    uid = _target(req) or me
    u = user_by_id(uid)
    if not u or is_blocked(me, uid):
        return 404, {'success': False, 'message': 'User not found.'}
    d = _with_follow(u, req.user)
    d['is_self'] = uid == me
    d['crush_sent'] = any(c['from_id'] == me and c['to_id'] == uid for c in STATE['crushes'])
    d['photos'] = [g.get('url') for g in STATE.get('gallery', []) if g.get('user_id') == uid and g.get('url')]
    return {'success': True, 'user': d}


def _follow_list(req, key, other):
    uid = _target(req) or req.user['id']
    users = [user_by_id(f[other]) for f in STATE['follows'] if f[key] == uid]
    return {'success': True, 'users': [_with_follow(u, req.user) for u in users
                                       if u and not is_blocked(req.user['id'], u['id'])]}


@route('GET', 'users/followers.php')
def followers(req):
    return _follow_list(req, 'following_id', 'follower_id')


@route('GET', 'users/following.php')
def following(req):
    return _follow_list(req, 'follower_id', 'following_id')


@route('POST', 'users/follow.php')
def follow(req):
    u, err = _other(req)
    if err:
        return err
    me = req.user
    if not _follows(me['id'], u['id']):
        STATE['follows'].append({'follower_id': me['id'], 'following_id': u['id']})
        notify(u['id'], me['id'], 'follow', 'New follower', '%s started following you.' % me.get('name'))
    return {'success': True, 'message': 'Followed.', 'is_following': True}


@route('POST', 'users/unfollow.php')
def unfollow(req):
    u, err = _other(req)
    if err:
        return err
    me, uid = req.user['id'], u['id']
    STATE['follows'][:] = [f for f in STATE['follows'] if not (f['follower_id'] == me and f['following_id'] == uid)]
    return {'success': True, 'message': 'Unfollowed.', 'is_following': False}


@route('POST', 'users/block.php')
def block(req):
    u, err = _other(req)
    if err:
        return err
    me = req.user['id']
    STATE['blocks'].append({'blocker_id': me, 'blocked_id': u['id']})
    pair = {me, u['id']}
    STATE['follows'][:] = [f for f in STATE['follows'] if {f['follower_id'], f['following_id']} != pair]
    return {'success': True, 'message': '%s has been blocked.' % u.get('name')}


@route('POST', 'users/report.php')
def report(req):
    u, err = _other(req)
    if err:
        return err
    reason = (req.json.get('reason') or '').strip()
    if not reason:
        return 422, {'success': False, 'message': 'Please choose a reason.'}
    STATE['reports'].append({'id': next_id('reports'), 'reporter_id': req.user['id'], 'user_id': u['id'],
                             'reason': reason, 'description': req.json.get('description'), 'created_at': now_iso()})
    return {'success': True, 'message': 'Thanks, your report has been submitted.'}


@route('POST', 'crush/send.php')
def send_crush(req):
    u, err = _other(req)
    if err:
        return err
    me = req.user
    if any(c['from_id'] == me['id'] and c['to_id'] == u['id'] for c in STATE['crushes']):
        return 409, {'success': False, 'message': 'You have already sent a Secret Crush to this user.'}
    STATE['crushes'].append({'from_id': me['id'], 'to_id': u['id'], 'created_at': now_iso()})
    if not any(c['from_id'] == u['id'] and c['to_id'] == me['id'] for c in STATE['crushes']):
        notify(u['id'], me['id'], 'crush', 'Secret Crush', 'Someone on campus has a crush on you.')
        return {'success': True, 'message': 'Secret Crush sent 💗', 'is_matched': False,
                'match_id': None, 'matched_user': None}
    pair = {me['id'], u['id']}
    match = next((m for m in STATE['matches'] if {m['user1_id'], m['user2_id']} == pair), None)
    if not match:
        match = {'id': next_id('matches'), 'user1_id': u['id'], 'user2_id': me['id'], 'created_at': now_iso()}
        STATE['matches'].append(match)
    notify(u['id'], me['id'], 'match', "It's a match!", 'You and %s have a crush on each other.' % me.get('name'))
    notify(me['id'], u['id'], 'match', "It's a match!", 'You and %s have a crush on each other.' % u.get('name'))
    return {'success': True, 'message': "It's a match!", 'is_matched': True, 'match_id': match['id'],
            'matched_user': public_user(u)}
