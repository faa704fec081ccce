# Feed and posts, discover and matches routes for the stand-in server.
from auth import next_step
from server import (STATE, UPLOADS, is_blocked, next_id, notify, now_iso, public_user, route, save_upload,
                    solid_png, user_by_id)

VISIBILITIES = ('college', 'public', 'followers')

# Seeded posts by alice (1), bob (2) and dan (4); their images are solid colours.
if 'posts' not in STATE:
    STATE['posts'] = []
    captions = ['First week on campus!', 'Library marathon', 'Match day', 'Sunset over the quad',
                'Coffee before class', 'Lab results are in', 'Weekend hike', 'Study group snacks',
                'Open mic night', 'Finals are coming', 'New club poster', 'Rainy walk home']
    for i, caption in enumerate(captions, start=1):
        author = (1, 2, 4)[i % 3]
        images = []
        for k in range(1 + i % 2):
            name = 'post-%d-%d.png' % (i, k)
            UPLOADS[name] = ('image/png', solid_png(((40 * i) % 256, (90 + 30 * k) % 256, (160 + 20 * i) % 256)))
            images.append(name)
        STATE['posts'].append({'id': i, 'user_id': author, 'caption': caption, 'images': images, 'video_url': None,
                               'visibility': 'public' if author == 4 else 'college', 'created_at': now_iso()})
for _k in ('post_likes', 'post_saves', 'post_comments', 'post_reports'):
    STATE.setdefault(_k, [])
next_id('posts')  # starts the id counter past the seeds, so a deleted post's id is never reused


def _visible(p, viewer):
    author = user_by_id(p['user_id'])
    if p['user_id'] == viewer['id']:
        return True
    if author is None or is_blocked(viewer['id'], author['id']):
        return False
    if p['visibility'] == 'college':
        return author.get('college_id') == viewer.get('college_id')
    if p['visibility'] == 'followers':
        return any(f['follower_id'] == viewer['id'] and f['following_id'] == author['id'] for f in STATE['follows'])
    return True


def _post_json(p, req):
    uid, pid = req.user['id'], p['id']
    return {
        'id': pid, 'user': public_user(user_by_id(p['user_id'])), 'caption': p['caption'],
        'images': [u if u.startswith('http') else '%s/uploads/%s' % (req.base_url, u) for u in p['images']],
        'video_url': p.get('video_url'),
        'likes_count': sum(1 for l in STATE['post_likes'] if l['post_id'] == pid),
        'comments_count': sum(1 for c in STATE['post_comments'] if c['post_id'] == pid),
        'is_liked': any(l['post_id'] == pid and l['user_id'] == uid for l in STATE['post_likes']),
        'is_saved': any(s['post_id'] == pid and s['user_id'] == uid for s in STATE['post_saves']),
        'is_mine': p['user_id'] == uid, 'created_at': p['created_at'], 'visibility': p['visibility'],
    }


def _int(v):
    try:
        return int(v)
    except (TypeError, ValueError):
        return None


def _find_post(req):
    pid = _int(req.json.get('post_id'))
    p = next((p for p in STATE['posts'] if p['id'] == pid), None)
    if p is None or not _visible(p, req.user):
        return None, (404, {'success': False, 'message': 'Post not found.'})
    return p, None


@route('GET', 'posts/feed.php')
def feed(req):
    before, limit = _int(req.query.get('before_id')), min(max(_int(req.query.get('limit')) or 10, 1), 50)
    posts = sorted((p for p in STATE['posts'] if _visible(p, req.user) and (before is None or p['id'] < before)),
                   key=lambda p: -p['id'])
    page = posts[:limit]
    return {'success': True, 'posts': [_post_json(p, req) for p in page],
            'next_before_id': page[-1]['id'] if page else None, 'has_more': len(posts) > limit}


def _toggle(req, kind, on):
    p, err = _find_post(req)
    if err:
        return err
    uid = req.user['id']
    rows = STATE[kind]
    had = any(r['post_id'] == p['id'] and r['user_id'] == uid for r in rows)
    if on and not had:
        rows.append({'post_id': p['id'], 'user_id': uid})
        if kind == 'post_likes':
            notify(p['user_id'], uid, 'like', 'New like', '%s liked your post.' % req.user['name'])
    elif not on and had:
        STATE[kind] = [r for r in rows if not (r['post_id'] == p['id'] and r['user_id'] == uid)]
    return {'success': True, 'post': _post_json(p, req)}


@route('POST', 'posts/like.php')
def like(req):
    return _toggle(req, 'post_likes', bool(req.json.get('liked', True)))


@route('POST', 'posts/save.php')
def save(req):
    return _toggle(req, 'post_saves', bool(req.json.get('saved', True)))


@route('POST', 'posts/comment.php')
def comment(req):
    p, err = _find_post(req)
    if err:
        return err
    body = str(req.json.get('body') or '').strip()
    if not body:
        return 422, {'success': False, 'message': 'Please write a comment.'}
    STATE['post_comments'].append({'id': next_id('post_comments'), 'post_id': p['id'], 'user_id': req.user['id'],
                                   'body': body[:1000], 'created_at': now_iso()})
    notify(p['user_id'], req.user['id'], 'comment', 'New comment', '%s: %s' % (req.user['name'], body[:100]))
    return {'success': True, 'post': _post_json(p, req)}


@route('POST', 'posts/delete.php')
def delete(req):
    p, err = _find_post(req)
    if err:
        return err
    if p['user_id'] != req.user['id']:
        return 403, {'success': False, 'message': 'You can only delete your own posts.'}
    STATE['posts'].remove(p)
    for k in ('post_likes', 'post_saves', 'post_comments'):
        STATE[k] = [r for r in STATE[k] if r['post_id'] != p['id']]
    return {'success': True, 'message': 'Post deleted.'}


@route('POST', 'posts/report.php')
def report(req):
    p, err = _find_post(req)
    if err:
        return err
    STATE['post_reports'].append({'id': next_id('post_reports'), 'post_id': p['id'], 'reporter_id': req.user['id'],
                                  'reason': str(req.json.get('reason') or 'Other'),
                                  'description': req.json.get('description'), 'created_at': now_iso()})
    return {'success': True, 'message': 'Thanks, the post was reported.'}


@route('POST', 'posts/create.php')
def create(req):
    files = [req.files[k] for k in sorted(req.files, key=lambda k: _int(k.rpartition('_')[2]) or 0)
             if k.startswith('image')]
    caption = (req.form.get('caption') or '').strip()
    if not 1 <= len(files) <= 10:
        return 422, {'success': False, 'message': 'Add 1 to 10 images.'}
    if len(caption) > 2200:
        return 422, {'success': False, 'message': 'The caption is longer than 2200 characters.'}
    if any(not (ct or '').startswith('image/') for _, ct, _ in files):
        return 422, {'success': False, 'message': 'Only images can be posted.'}
    visibility = req.form.get('visibility')
    p = {'id': next_id('posts'), 'user_id': req.user['id'], 'caption': caption,
         'images': [save_upload(req, name, ct, data) for name, ct, data in files], 'video_url': None,
         'visibility': visibility if visibility in VISIBILITIES else 'college', 'created_at': now_iso()}
    STATE['posts'].append(p)
    return {'success': True, 'message': 'Post shared.', 'post': _post_json(p, req)}


@route('GET', 'users/discover.php')
def discover(req):
    q = (req.query.get('q') or '').strip().lower()
    out = []
    for u in STATE['users']:
        if u['id'] == req.user['id'] or not u.get('is_discoverable') or is_blocked(u['id'], req.user['id']) \
                or next_step(u) != 'done':
            continue
        pu = public_user(u)
        text = ' '.join([pu['name'], pu['username'], pu['course'], pu['college_name']] + pu['interests']).lower()
        if q in text:
            out.append(pu)
    return {'success': True, 'users': out}


@route('GET', 'matches/list.php')
def matches(req):
    uid, out = req.user['id'], []
    for m in sorted(STATE['matches'], key=lambda m: -m['id']):
        if uid not in (m['user1_id'], m['user2_id']):
            continue
        other = m['user2_id'] if m['user1_id'] == uid else m['user1_id']
        if is_blocked(uid, other):
            continue
        last = max((x for x in STATE['messages'] if {x['sender_id'], x['receiver_id']} == {uid, other}),
                   key=lambda x: x['id'], default=None)
        out.append({'match_id': m['id'], 'matched_at': m['created_at'], 'last_message': last['body'] if last else None,
                    'user': public_user(user_by_id(other))})
    return {'success': True, 'matches': out}
