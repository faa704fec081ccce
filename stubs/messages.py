# Direct messages, notifications and activity badges for the stand-in server.
from server import STATE, is_blocked, next_id, notify, now_iso, public_user, route, user_by_id

MAX_BODY = 2000
REFUSED = "You can't message this account."


def _arg(req, name):
    v = req.json.get(name)
    if v is None:
        v = req.form.get(name, req.query.get(name))
    return v


def _other(req):
    try:
        return user_by_id(int(_arg(req, 'user_id')))
    except (TypeError, ValueError):
        return None


def _between(a, b):
    return [m for m in STATE['messages'] if {m['sender_id'], m['receiver_id']} == {a, b}]


def _message_json(m, viewer_id):
    return {'id': m['id'], 'sender_id': m['sender_id'], 'receiver_id': m['receiver_id'],
            'message': m['body'], 'is_mine': m['sender_id'] == viewer_id, 'is_read': bool(m['is_read']),
            'created_at': m['created_at']}


def _permission(me, other):
    if is_blocked(me['id'], other['id']):
        return {'allowed': False, 'message': REFUSED}
    return {'allowed': True, 'message': None}


@route('GET', 'messages/conversations.php')
def conversations(req):
    me = req.user['id']
    latest = {}
    for m in sorted(STATE['messages'], key=lambda m: m['id']):
        if me in (m['sender_id'], m['receiver_id']):
            latest[m['receiver_id'] if m['sender_id'] == me else m['sender_id']] = m
    out = []
    for other_id, m in sorted(latest.items(), key=lambda kv: -kv[1]['id']):
        other = user_by_id(other_id)
        if other is None:
            continue
        unread = sum(1 for x in _between(me, other_id) if x['receiver_id'] == me and not x['is_read'])
        out.append({'user': public_user(other), 'last_message': m['body'], 'last_message_at': m['created_at'],
                    'unread_count': unread})
    return {'success': True, 'conversations': out}


@route('GET', 'messages/thread.php')
def thread(req):
    other = _other(req)
    if other is None or other['id'] == req.user['id']:
        return 404, {'success': False, 'message': 'Conversation not found.'}
    msgs = sorted(_between(req.user['id'], other['id']), key=lambda m: m['id'])
    return {'success': True, 'user': public_user(other),
            'messages': [_message_json(m, req.user['id']) for m in msgs],
            'permission': _permission(req.user, other)}


@route('POST', 'messages/send.php')
def send(req):
    me, other = req.user, _other(req)
    body = str(_arg(req, 'body') or _arg(req, 'message') or '').strip()
    if other is None or other['id'] == me['id']:
        return 404, {'success': False, 'message': 'User not found.'}
    if not body:
        return 422, {'success': False, 'message': 'Message cannot be empty.'}
    if len(body) > MAX_BODY:
        return 422, {'success': False, 'message': 'Message is too long (2000 characters at most).'}
    permission = _permission(me, other)
    if not permission['allowed']:
        return 403, {'success': False, 'message': REFUSED, 'permission': permission}
    m = {'id': next_id('messages'), 'sender_id': me['id'], 'receiver_id': other['id'], 'body': body,
         'created_at': now_iso(), 'is_read': False}
    STATE['messages'].append(m)
    notify(other['id'], me['id'], 'message', 'New message', '%s: %s' % (me.get('name') or me.get('username'), body[:100]))
    return {'success': True, 'message': 'Message sent.', 'data': _message_json(m, me['id']), 'permission': permission}


@route('POST', 'messages/mark-read.php')
def mark_read(req):
    other = _other(req)
    if other is None:
        return 404, {'success': False, 'message': 'User not found.'}
    for m in _between(req.user['id'], other['id']):
        if m['receiver_id'] == req.user['id']:
            m['is_read'] = True
    return {'success': True}


def _mine(req):
    return [n for n in STATE['notifications'] if n['user_id'] == req.user['id']]


@route('GET', 'notifications/list.php')
def notifications(req):
    items = sorted(_mine(req), key=lambda n: -n['id'])
    return {'success': True, 'unread_count': sum(1 for n in items if not n['is_read']),
            'notifications': [{'id': n['id'], 'type': n['type'], 'title': n['title'], 'body': n['body'],
                               'actor': public_user(user_by_id(n['actor_id'])), 'is_read': bool(n['is_read']),
                               'created_at': n['created_at']} for n in items]}


@route('POST', 'notifications/mark-read.php')
def notifications_read(req):
    """Marks one notification ({"id"}) or, without an id, all of them read."""
    nid = _arg(req, 'id')
    for n in _mine(req):
        if nid in (None, '') or str(n['id']) == str(nid):
            n['is_read'] = True
    return {'success': True}


@route('GET', 'activity/badges.php')
def badges(req):
    me = req.user['id']
    return {'success': True,
            'notifications_unread': sum(1 for n in _mine(req) if not n['is_read']),
            'messages_unread': sum(1 for m in STATE['messages'] if m['receiver_id'] == me and not m['is_read'])}
