# Direct messages, notifications and activity badges for the stand-in server.
from server import STATE, is_blocked, next_id, notify, now_iso, public_user, route, user_by_id

REFUSED = "You can't message this account."


def _other(req):
    return user_by_id(req.json.get('user_id', req.query.get('user_id')))


def _between(a, b):
    return [m for m in STATE['messages'] if {m['sender_id'], m['receiver_id']} == {a, b}]


def _unread(messages, me):
    return sum(1 for m in messages if m['receiver_id'] == me and not m['is_read'])


def _permission(me, other):
    blocked = is_blocked(me['id'], other['id'])
    return {'allowed': not blocked, 'message': REFUSED if blocked else None}


@route('GET', 'messages/conversations.php')
def conversations(req):
    me = req.user['id']
    latest = {}  # partner id -> last message; messages are kept in id order
    for m in STATE['messages']:
        if me in (m['sender_id'], m['receiver_id']):
            latest[m['receiver_id'] if m['sender_id'] == me else m['sender_id']] = m
    return {'success': True, 'conversations': [
        {'user': public_user(user_by_id(other)), 'last_message': m['body'], 'unread_count': _unread(_between(me, other), me)}
        for other, m in sorted(latest.items(), key=lambda kv: -kv[1]['id'])]}


@route('GET', 'messages/thread.php')
def thread(req):
    me, other = req.user, _other(req)
    if other is None:
        return 404, {'success': False, 'message': 'User not found.'}
    return {'success': True, 'user': public_user(other), 'permission': _permission(me, other),
            'messages': [{'id': m['id'], 'message': m['body'], 'is_mine': m['sender_id'] == me['id'],
                          'is_read': m['is_read'], 'created_at': m['created_at']} for m in _between(me['id'], other['id'])]}


@route('POST', 'messages/send.php')
def send(req):
    me, other = req.user, _other(req)
    body = str(req.json.get('body') or '').strip()
    if other is None:
        return 404, {'success': False, 'message': 'User not found.'}
    if not 0 < len(body) <= 2000:
        return 422, {'success': False, 'message': 'A message needs 1 to 2000 characters.'}
    permission = _permission(me, other)
    if not permission['allowed']:
        return 403, {'success': False, 'message': REFUSED, 'permission': permission}
    STATE['messages'].append({'id': next_id('messages'), 'sender_id': me['id'], 'receiver_id': other['id'],
                              'body': body, 'created_at': now_iso(), 'is_read': False})
    notify(other['id'], me['id'], 'message', 'New message', '%s: %s' % (me['name'], body[:100]))
    return {'success': True, 'message': 'Message sent.', 'permission': permission}


@route('POST', 'messages/mark-read.php')
def mark_read(req):
    for m in _between(req.user['id'], req.json.get('user_id')):
        if m['receiver_id'] == req.user['id']:
            m['is_read'] = True
    return {'success': True}


def _mine(req):
    return [n for n in STATE['notifications'] if n['user_id'] == req.user['id']]


@route('GET', 'notifications/list.php')
def notifications(req):
    items = sorted(_mine(req), key=lambda n: -n['id'])
    return {'success': True, 'unread_count': sum(not n['is_read'] for n in items),
            # A secret crush's sender stays hidden.
            'notifications': [dict(n, actor_id=None, actor=None) if n['type'] == 'crush'
                              else dict(n, actor=public_user(user_by_id(n['actor_id']))) for n in items]}


@route('POST', 'notifications/mark-read.php')
def notifications_read(req):
    for n in _mine(req):
        n['is_read'] = True
    return {'success': True}


@route('GET', 'activity/badges.php')
def badges(req):
    return {'success': True, 'notifications_unread': sum(not n['is_read'] for n in _mine(req)),
            'messages_unread': _unread(STATE['messages'], req.user['id'])}
