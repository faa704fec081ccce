# Feed and posts, discover and matches routes for the stand-in server.
from auth import next_step
from server import STATE, UPLOADS, is_blocked, next_id, notify, now_iso, public_user, route, save_upload, solid_png, user_by_id

# Seeded posts by alice (1), bob (2) and dan (4, public: another college), with solid-colour images.
if 'posts' not in STATE:
    STATE['posts'] = []
    for i, caption in enumerate(['First week on campus!', 'Library marathon', 'Match day', 'Sunset', 'Coffee', 'Lab day',
                                 'Weekend hike', 'Study group', 'Open mic', 'Finals', 'Club poster', 'Rainy walk home'], 1):
        author, images = (1, 2, 4)[i % 3], []
        for k in range(1 + i % 2):
            images.append('post-%d-%d.png' % (i, k))
            UPLOADS[images[-1]] = ('image/png', solid_png((40 * i % 256, 90 + 60 * k, 160)))
        STATE['posts'].append({'id': i, 'user_id': author, 'caption': caption, 'images': images,
                               'visibility': 'public' if author == 4 else 'college', 'created_at': now_iso()})
for _k in ('post_likes', 'post_saves', 'post_comments', 'post_reports'):
    STATE.setdefault(_k, [])
next_id('posts')  # starts the id counter past the seeds, so a deleted post's id is never reused


def _visible(p, me):
    author = user_by_id(p['user_id'])
    if p['user_id'] == me['id']:
        return True
    if author is None or is_blocked(me['id'], author['id']):
        return False
    if p['visibility'] == 'college':
        return author.get('college_id') == me.get('college_id')
    if p['visibility'] == 'followers':
        return {'follower_id': me['id'], 'following_id': author['id']} in STATE['follows']
    return True


def _mine(kind, pid, uid):
    return [r for r in STATE[kind] if r['post_id'] == pid and r['user_id'] == uid]


def _post_json(p, req):
    uid, pid = req.user['id'], p['id']
    return {'id': pid, 'user': public_user(user_by_id(p['user_id'])), 'caption': p['caption'],
            'images': [u if u.startswith('http') else '%s/uploads/%s' % (req.base_url, u) for u in p['images']],
            'video_url': p.get('video_url'),
            'likes_count': sum(1 for r in STATE['post_likes'] if r['post_id'] == pid),
            'comments_count': sum(1 for r in STATE['post_comments'] if r['post_id'] == pid),
            'is_liked': bool(_mine('post_likes', pid, uid)), 'is_saved': bool(_mine('post_saves', pid, uid)),
            'is_mine': p['user_id'] == uid, 'created_at': p['created_at'], 'visibility': p['visibility']}


def _int(v):
    try:
        return int(v)
    except (TypeError, ValueError):
        return None


@route('GET', 'posts/feed.php')
def feed(req):
    before, limit = _int(req.query.get('before_id')), min(_int(req.query.get('limit')) or 10, 50)
    posts = sorted((p for p in STATE['posts'] if _visible(p, req.user) and (before is None or p['id'] < before)),
                   key=lambda p: -p['id'])
    page = posts[:limit]
    return {'success': True, 'posts': [_post_json(p, req) for p in page],
            'next_before_id': page[-1]['id'] if page else None, 'has_more': len(posts) > limit}


def post_action(req, action):
    pid, me = _int(req.json.get('post_id')), req.user
    p = next((p for p in STATE['posts'] if p['id'] == pid and _visible(p, me)), None)
    if p is None:
        return 404, {'success': False, 'message': 'Post not found.'}
    if action in ('like', 'save'):
        kind, on = 'post_%ss' % action, bool(req.json.get(action + 'd', True))
        if on and not _mine(kind, pid, me['id']):
            STATE[kind].append({'post_id': pid, 'user_id': me['id']})
            if action == 'like':
                notify(p['user_id'], me['id'], 'like', 'New like', '%s liked your post.' % me['name'])
        elif not on:
            STATE[kind] = [r for r in STATE[kind] if r not in _mine(kind, pid, me['id'])]
    elif action == 'comment':
        body = str(req.json.get('body') or '').strip()
        if not body:
            return 422, {'success': False, 'message': 'Please write a comment.'}
        STATE['post_comments'].append({'id': next_id('post_comments'), 'post_id': pid, 'user_id': me['id'],
                                       'body': body[:1000], 'created_at': now_iso()})
        notify(p['user_id'], me['id'], 'comment', 'New comment', '%s: %s' % (me['name'], body[:100]))
    elif action == 'delete':
        if p['user_id'] != me['id']:
            return 403, {'success': False, 'message': 'You can only delete your own posts.'}
        STATE['posts'].remove(p)
        return {'success': True, 'message': 'Post deleted.'}
    else:
        STATE['post_reports'].append({'post_id': pid, 'reporter_id': me['id'], 'reason': req.json.get('reason'),
                                      'description': req.json.get('description')})
        return {'success': True, 'message': 'Thanks, the post was reported.'}
    return {'success': True, 'post': _post_json(p, req)}


for _a in ('like', 'save', 'comment', 'delete', 'report'):
    route('POST', 'posts/%s.php' % _a)(lambda req, a=_a: post_action(req, a))


@route('POST', 'posts/create.php')
def create(req):
    files = [req.files[k] for k in sorted(req.files, key=lambda k: _int(k.rpartition('_')[2]) or 0)]
    caption = (req.form.get('caption') or '').strip()
    if not 1 <= len(files) <= 10 or len(caption) > 2200:
        return 422, {'success': False, 'message': 'A post needs 1 to 10 images and at most 2200 characters.'}
    visibility = req.form.get('visibility')
    p = {'id': next_id('posts'), 'user_id': req.user['id'], 'caption': caption,
         'images': [save_upload(req, *f) for f in files], 'created_at': now_iso(),
         'visibility': visibility if visibility in ('college', 'public', 'followers') else 'college'}
    STATE['posts'].append(p)
    return {'success': True, 'message': 'Post shared.', 'post': _post_json(p, req)}


@route('GET', 'users/discover.php')
def discover(req):
    q, me, out = (req.query.get('q') or '').strip().lower(), req.user['id'], []
    for u in STATE['users']:
        if u['id'] != me and u.get('is_discoverable') and not is_blocked(u['id'], me) and next_step(u) == 'done':
            pu = public_user(u)
            if q in ' '.join([pu['name'], pu['username'], pu['course'], pu['college_name']] + pu['interests']).lower():
                out.append(pu)
    return {'success': True, 'users': out}


@route('GET', 'matches/list.php')
def matches(req):
    me, out = req.user['id'], []
    for m in sorted(STATE['matches'], key=lambda m: -m['id']):
        other = m['user2_id'] if m['user1_id'] == me else m['user1_id'] if m['user2_id'] == me else None
        if other is None:
            continue
        last = max((x for x in STATE['messages'] if {x['sender_id'], x['receiver_id']} == {me, other}),
                   key=lambda x: x['id'], default=None)
        out.append({'match_id': m['id'], 'matched_at': m['created_at'], 'last_message': last and last['body'],
                    'user': public_user(user_by_id(other))})
    return {'success': True, 'matches': out}
