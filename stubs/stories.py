# Stories for the stand-in server: create, feed grouped by author, view marks, likes,
# engagement (owner only), delete own. Stories expire 24 hours after creation.
from datetime import datetime, timedelta, timezone

from server import STATE, is_blocked, next_id, notify, now_iso, public_user, route, save_upload, user_by_id

STATE.setdefault('stories', [])       # {id, user_id, type, media_url, text, background, visibility, created_at}
STATE.setdefault('story_views', [])   # {story_id, user_id, created_at}
STATE.setdefault('story_likes', [])   # {story_id, user_id, created_at}

TYPES = ('image', 'video', 'text')


def _field(req, name):
    v = req.json.get(name)
    return str(v if v is not None else req.form.get(name) or req.query.get(name) or '').strip()


def _active(s):
    created = datetime.strptime(s['created_at'], '%Y-%m-%d %H:%M:%S').replace(tzinfo=timezone.utc)
    return datetime.now(timezone.utc) - created < timedelta(hours=24)


def _visible(s, viewer):
    if s['user_id'] == viewer['id']:
        return True
    if is_blocked(s['user_id'], viewer['id']):
        return False
    owner = user_by_id(s['user_id'])
    return s.get('visibility') != 'college' or (owner or {}).get('college_id') == viewer.get('college_id')


def _story(req):
    """The active story named by story_id that the signed-in user may see, else None."""
    sid = _field(req, 'story_id')
    for s in STATE['stories']:
        if str(s['id']) == sid and _active(s) and _visible(s, req.user):
            return s
    return None


def _marks(kind, s):
    return [m for m in STATE[kind] if m['story_id'] == s['id']]


def _json(s, viewer):
    views, likes = _marks('story_views', s), _marks('story_likes', s)
    return {**{k: s[k] for k in ('id', 'user_id', 'type', 'media_url', 'text', 'background', 'visibility', 'created_at')},
            'is_viewed': s['user_id'] == viewer['id'] or any(m['user_id'] == viewer['id'] for m in views),
            'is_liked': any(m['user_id'] == viewer['id'] for m in likes),
            'likes_count': len(likes), 'views_count': len(views),
            'user': public_user(user_by_id(s['user_id']))}


@route('POST', 'stories/create.php')
def create(req):
    type_ = _field(req, 'type')
    if type_ not in TYPES:
        return 422, {'success': False, 'message': 'Choose a photo, video or text story.'}
    text, media_url = _field(req, 'text'), None
    if type_ == 'text':
        if not text:
            return 422, {'success': False, 'message': 'Please enter some text for your story.'}
        if len(text) > 500:
            return 422, {'success': False, 'message': 'Story text is limited to 500 characters.'}
    else:
        f = req.files.get('file')
        if not f or not f[2]:
            return 422, {'success': False, 'message': 'Please select media for your story.'}
        if not (f[1] or '').startswith(type_ + '/'):
            return 422, {'success': False, 'message': 'The file is not a %s.' % type_}
        media_url = save_upload(req, f[0], f[1], f[2])
    s = {'id': next_id('stories'), 'user_id': req.user['id'], 'type': type_, 'media_url': media_url,
         'text': text if type_ == 'text' else None,
         'background': (_field(req, 'background') or 'gradient_purple') if type_ == 'text' else None,
         'visibility': _field(req, 'visibility') or 'college', 'created_at': now_iso()}
    STATE['stories'].append(s)
    return {'success': True, 'message': 'Story shared.', 'story': _json(s, req.user)}


@route('GET', 'stories/feed.php')
def feed(req):
    groups = {}
    for s in STATE['stories']:
        if _active(s) and _visible(s, req.user):
            groups.setdefault(s['user_id'], []).append(s)
    me = req.user['id']
    # Own group first, then the authors with the newest stories.
    order = sorted(groups, key=lambda uid: max(x['created_at'] for x in groups[uid]), reverse=True)
    order.sort(key=lambda uid: uid != me)
    return {'success': True, 'groups': [{
        'user': public_user(user_by_id(uid)), 'is_current_user': uid == me,
        'stories': [_json(s, req.user) for s in sorted(groups[uid], key=lambda x: (x['created_at'], x['id']))]
    } for uid in order]}


@route('POST', 'stories/view.php')
def view(req):
    s = _story(req)
    if not s:
        return 404, {'success': False, 'message': 'Story not found.'}
    uid = req.user['id']
    if s['user_id'] != uid and not any(m['user_id'] == uid for m in _marks('story_views', s)):
        STATE['story_views'].append({'story_id': s['id'], 'user_id': uid, 'created_at': now_iso()})
    return {'success': True}


@route('POST', 'stories/like.php')
def like(req):
    s = _story(req)
    if not s:
        return 404, {'success': False, 'message': 'Story not found.'}
    uid = req.user['id']
    if not any(m['user_id'] == uid for m in _marks('story_likes', s)):
        STATE['story_likes'].append({'story_id': s['id'], 'user_id': uid, 'created_at': now_iso()})
        notify(s['user_id'], uid, 'like', 'New like', '%s liked your story.' % req.user.get('name'))
    return {'success': True, 'likes_count': len(_marks('story_likes', s))}


@route('POST', 'stories/unlike.php')
def unlike(req):
    s = _story(req)
    if not s:
        return 404, {'success': False, 'message': 'Story not found.'}
    STATE['story_likes'] = [m for m in STATE['story_likes'] if not (m['story_id'] == s['id'] and m['user_id'] == req.user['id'])]
    return {'success': True, 'likes_count': len(_marks('story_likes', s))}


@route('GET', 'stories/engagement.php')
def engagement(req):
    s = _story(req)
    if not s:
        return 404, {'success': False, 'message': 'Story not found.'}
    if s['user_id'] != req.user['id']:
        return 403, {'success': False, 'message': 'Only the owner can see who viewed this story.'}
    people = lambda kind: [{'user': public_user(user_by_id(m['user_id'])), 'created_at': m['created_at']}
                           for m in sorted(_marks(kind, s), key=lambda m: m['created_at'], reverse=True)]
    return {'success': True, 'viewers': people('story_views'), 'likes': people('story_likes')}


@route('POST', 'stories/delete.php')
def delete(req):
    s = _story(req)
    if not s:
        return 404, {'success': False, 'message': 'Story not found.'}
    if s['user_id'] != req.user['id']:
        return 403, {'success': False, 'message': 'You can only delete your own stories.'}
    STATE['stories'].remove(s)
    for kind in ('story_views', 'story_likes'):
        STATE[kind] = [m for m in STATE[kind] if m['story_id'] != s['id']]
    return {'success': True, 'message': 'Story deleted.'}
