# Stories for the stand-in server: create, feed grouped by author, view marks, likes,
# engagement (owner only), delete own. Stories expire 24 hours after creation.
from datetime import datetime, timedelta, timezone

from server import STATE, is_blocked, next_id, now_iso, public_user, route, save_upload, user_by_id

STATE.setdefault('stories', [])       # {id, user_id, type, media_url, text, background, visibility, created_at}
STATE.setdefault('story_views', [])   # {story_id, user_id}
STATE.setdefault('story_likes', [])   # {story_id, user_id}


def _field(req, name):
    v = req.json.get(name)
    return str(v if v is not None else req.form.get(name) or req.query.get(name) or '').strip()


def _visible(s, me):
    created = datetime.strptime(s['created_at'], '%Y-%m-%d %H:%M:%S').replace(tzinfo=timezone.utc)
    owner = user_by_id(s['user_id'])
    return datetime.now(timezone.utc) - created < timedelta(hours=24) and (s['user_id'] == me['id'] or (
        not is_blocked(owner['id'], me['id']) and (s['visibility'] != 'college' or owner['college_id'] == me['college_id'])))


def _marks(kind, s):
    return [m['user_id'] for m in STATE[kind] if m['story_id'] == s['id']]


def _json(s, me):
    views, likes = _marks('story_views', s), _marks('story_likes', s)
    return {**s, 'is_viewed': s['user_id'] == me['id'] or me['id'] in views, 'is_liked': me['id'] in likes,
            'likes_count': len(likes), 'views_count': len(views), 'user': public_user(user_by_id(s['user_id']))}


@route('POST', 'stories/create.php')
def create(req):
    type_, text, f = _field(req, 'type'), _field(req, 'text'), req.files.get('file')
    if type_ not in ('image', 'video', 'text') or (not text if type_ == 'text' else not (f and f[2])):
        return 422, {'success': False, 'message': 'Add a photo, a video or some text for your story.'}
    s = {'id': next_id('stories'), 'user_id': req.user['id'], 'type': type_, 'created_at': now_iso(),
         'media_url': None if type_ == 'text' else save_upload(req, f[0], f[1], f[2]),
         'text': text if type_ == 'text' else None,
         'background': (_field(req, 'background') or 'gradient_purple') if type_ == 'text' else None,
         'visibility': _field(req, 'visibility') or 'college'}
    STATE['stories'].append(s)
    return {'success': True, 'message': 'Story shared.', 'story': _json(s, req.user)}


@route('GET', 'stories/feed.php')
def feed(req):
    me, groups = req.user['id'], {}
    for s in STATE['stories']:  # oldest first
        if _visible(s, req.user):
            groups.setdefault(s['user_id'], []).append(_json(s, req.user))
    # Own group first, then the authors with the newest stories.
    order = sorted(groups, key=lambda uid: (uid != me, -groups[uid][-1]['id']))
    return {'success': True, 'groups': [{'user': public_user(user_by_id(uid)), 'is_current_user': uid == me,
                                         'stories': groups[uid]} for uid in order]}


def _story_route(path, owner_only=False):
    """A POST handler on the visible story named by story_id (owner_only: the signed-in user's own)."""
    def deco(fn):
        def handler(req):
            s = next((s for s in STATE['stories'] if str(s['id']) == _field(req, 'story_id') and _visible(s, req.user)), None)
            if not s:
                return 404, {'success': False, 'message': 'Story not found.'}
            if owner_only and s['user_id'] != req.user['id']:
                return 403, {'success': False, 'message': 'Only the owner can do this.'}
            return fn(req, s, req.user['id']) or {'success': True}
        return route('GET' if path.endswith('engagement.php') else 'POST', path)(handler)
    return deco


@_story_route('stories/view.php')
def view(req, s, me):
    if s['user_id'] != me and me not in _marks('story_views', s):
        STATE['story_views'].append({'story_id': s['id'], 'user_id': me})


@_story_route('stories/like.php')
def like(req, s, me):
    if me not in _marks('story_likes', s):
        STATE['story_likes'].append({'story_id': s['id'], 'user_id': me})


@_story_route('stories/unlike.php')
def unlike(req, s, me):
    STATE['story_likes'] = [m for m in STATE['story_likes'] if (m['story_id'], m['user_id']) != (s['id'], me)]


@_story_route('stories/engagement.php', owner_only=True)
def engagement(req, s, me):
    return {'success': True, 'viewers': [public_user(user_by_id(u)) for u in _marks('story_views', s)],
            'likes': [public_user(user_by_id(u)) for u in _marks('story_likes', s)]}


@_story_route('stories/delete.php', owner_only=True)
def delete(req, s, me):
    STATE['stories'].remove(s)
