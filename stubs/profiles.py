# Public profiles, follows, block and report, secret crushes for the stand-in server.
from server import route, STATE, public_user, user_by_id, notify, is_blocked, next_id, now_iso


def _target(req):
    """The user a request names (user_id in the body or query), else the signed-in one."""
    return user_by_id(req.json.get('user_id') or req.query.get('user_id') or req.user['id'])


def _with_follow(req, u):
    return dict(public_user(u), is_following={'follower_id': req.user['id'], 'following_id': u['id']} in STATE['follows'])


def _crushed(a, b):
    return any(c['from_id'] == a and c['to_id'] == b for c in STATE['crushes'])


@route('GET', 'users/profile.php')
def profile(req):
    u, me = _target(req), req.user['id']
    if not u or is_blocked(me, u['id']):
        return 404, {'success': False, 'message': 'User not found.'}
    return {'success': True, 'user': dict(_with_follow(req, u), is_self=u is req.user, crush_sent=_crushed(me, u['id']),
                                          photos=[g['url'] for g in STATE.get('gallery', []) if g['user_id'] == u['id']])}


def _follow_list(key, other):
    def handler(req):
        uid = _target(req)['id']
        return {'success': True, 'users': [_with_follow(req, user_by_id(f[other])) for f in STATE['follows']
                                           if f[key] == uid and not is_blocked(req.user['id'], f[other])]}
    return handler


route('GET', 'users/followers.php')(_follow_list('following_id', 'follower_id'))
route('GET', 'users/following.php')(_follow_list('follower_id', 'following_id'))


def _on_other(path):
    """A POST about another user, who must exist and not be blocked either way: fn(req, me, u)."""
    def deco(fn):
        def handler(req):
            u = _target(req)
            if u is req.user:
                return 400, {'success': False, 'message': "You can't do that to yourself."}
            if not u or is_blocked(req.user['id'], u['id']):
                return 404, {'success': False, 'message': 'User not found.'}
            return fn(req, req.user, u)
        return route('POST', path)(handler)
    return deco


@_on_other('users/follow.php')
def follow(req, me, u):
    f = {'follower_id': me['id'], 'following_id': u['id']}
    if f not in STATE['follows']:
        STATE['follows'].append(f)
        notify(u['id'], me['id'], 'follow', 'New follower', '%s started following you.' % me['name'])
    return {'success': True, 'message': 'Followed.'}


@_on_other('users/unfollow.php')
def unfollow(req, me, u):
    f = {'follower_id': me['id'], 'following_id': u['id']}
    if f in STATE['follows']:
        STATE['follows'].remove(f)
    return {'success': True, 'message': 'Unfollowed.'}


@_on_other('users/block.php')
def block(req, me, u):
    STATE['blocks'].append({'blocker_id': me['id'], 'blocked_id': u['id']})
    return {'success': True, 'message': '%s has been blocked.' % u['name']}


@_on_other('users/report.php')
def report(req, me, u):
    if not req.json.get('reason'):
        return 422, {'success': False, 'message': 'Please choose a reason.'}
    STATE['reports'].append({'id': next_id('reports'), 'reporter_id': me['id'], 'user_id': u['id'], 'reason': req.json['reason'],
                             'description': req.json.get('description'), 'created_at': now_iso()})
    return {'success': True, 'message': 'Thanks, your report has been submitted.'}


@_on_other('crush/send.php')
def send_crush(req, me, u):
    """One crush per pair and direction; a crush back makes a match."""
    if _crushed(me['id'], u['id']):
        return 409, {'success': False, 'message': 'You have already sent a Secret Crush to this user.'}
    STATE['crushes'].append({'from_id': me['id'], 'to_id': u['id'], 'created_at': now_iso()})
    if not _crushed(u['id'], me['id']):
        notify(u['id'], me['id'], 'crush', 'Secret Crush', 'Someone on campus has a crush on you.')
        return {'success': True, 'message': 'Secret Crush sent 💗', 'is_matched': False, 'match_id': None, 'matched_user': None}
    match = {'id': next_id('matches'), 'user1_id': u['id'], 'user2_id': me['id'], 'created_at': now_iso()}
    STATE['matches'].append(match)
    for a, b in ((u, me), (me, u)):
        notify(a['id'], b['id'], 'match', "It's a match!", 'You and %s have a crush on each other.' % b['name'])
    return {'success': True, 'message': "It's a match!", 'is_matched': True, 'match_id': match['id'], 'matched_user': public_user(u)}
