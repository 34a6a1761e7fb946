/*
 * Reads a Reddit page that is open in a WebView and answers as JSON text. Defines
 * window.__scrollitExtract(what, opts), with what one of: count, listing, thread, comments,
 * expand, communities, subscriptions; opts holds offset, of ("listing" or "comments") and brief.
 * Both page layouts are read: the new one (shreddit-post / shreddit-comment elements) and the old
 * one (.thing elements). A page that holds nothing answers ok false, with the wall it shows when
 * it shows one (over18, banned, private, rate-limit); a loaded listing without a wall is the end of
 * the feed, and a thread page that shows its post has no comments.
 */
(function () {
  function attr(el, name) { return el ? (el.getAttribute(name) || '') : ''; }
  function num(text) { var n = parseInt(String(text).replace(/[^0-9-]/g, ''), 10); return isNaN(n) ? 0 : n; }
  function seconds(stamp) {
    var ms = Date.parse(String(stamp).replace(/\.\d+/, '').replace(/\+0000$/, 'Z'));
    return isNaN(ms) ? 0 : Math.floor(ms / 1000);
  }
  function abs(url) { return !url ? '' : url.indexOf('//') === 0 ? 'https:' + url : url.indexOf('/') === 0 ? location.origin + url : url; }
  function html(el) { return el ? el.innerHTML : ''; }
  function all(selector, root) { return Array.prototype.slice.call((root || document).querySelectorAll(selector)); }
  function isNew() { return !!document.querySelector('shreddit-app, shreddit-post'); }

  /** The widths of a picture's srcset, as {width, url}, or nothing. */
  function variants(img) {
    var list = attr(img, 'srcset').split(',').map(function (part) {
      var bits = part.trim().split(/\s+/);
      return /^\d+w$/.test(bits[1] || '') ? { width: num(bits[1]), url: abs(bits[0]) } : null;
    }).filter(Boolean);
    return list.length ? list : undefined;
  }

  /** A player's streams and size, with the v.redd.it id from its source or from link. */
  function video(player, link) {
    var src = abs(attr(player, 'src') || attr(player, 'data-hls-url'));
    var mp4 = abs(attr(player && player.querySelector('source[type="video/mp4"]'), 'src')) || (/\.mp4(\?|$)/.test(src) ? src : '');
    var hls = src === mp4 ? '' : src;
    var vid = ((hls || link || '').match(/v\.redd\.it\/([^/?]+)/) || [])[1] || '';
    return hls || vid || mp4 ? {
      id: vid, hls: hls, mp4: mp4 || undefined, poster: abs(attr(player, 'poster')),
      width: num(attr(player, 'width')) || undefined, height: num(attr(player, 'height')) || undefined
    } : null;
  }

  /** The old layout's expando, read from its cached markup while it is collapsed. */
  function expando(el) {
    var box = el.querySelector('.expando');
    if (!box || box.children.length || !attr(box, 'data-cachedhtml')) return box;
    var template = document.createElement('template');
    template.innerHTML = attr(box, 'data-cachedhtml');
    return template.content;
  }

  function pictures(selector, root) { return all(selector, root).map(function (i) { return abs(attr(i, 'src') || attr(i, 'data-lazy-src')); }); }

  function postEls() { return all('shreddit-post, #siteTable > .thing.link, .sitetable > .thing.link'); }

  function post(el) {
    if (el.tagName.toLowerCase() === 'shreddit-post') {
      var sub = attr(el, 'subreddit-prefixed-name').replace(/^r\//, '') || attr(el, 'subreddit-name');
      var player = el.querySelector('shreddit-player, shreddit-player-2, video');
      var thumb = el.querySelector('img[src*="redd.it"], img[src*="redditmedia"]');
      var name = attr(el, 'id') || attr(el, 'thingid');
      return {
        name: name, id: name.replace(/^t3_/, ''), title: attr(el, 'post-title'), author: attr(el, 'author'),
        subreddit: sub, score: num(attr(el, 'score')), numComments: num(attr(el, 'comment-count')),
        commentsCounted: el.hasAttribute('comment-count'), createdUtc: seconds(attr(el, 'created-timestamp')),
        permalink: attr(el, 'permalink'), url: abs(attr(el, 'content-href')), domain: attr(el, 'domain'),
        over18: el.hasAttribute('nsfw'), spoiler: el.hasAttribute('spoiler'), postType: attr(el, 'post-type'),
        bodyHtml: html(el.querySelector('[slot="text-body"]')), thumbnail: abs(attr(thumb, 'src')),
        gallery: pictures('gallery-carousel img, shreddit-gallery img', el), video: video(player, ''),
        variants: variants(el.querySelector('img[srcset]'))
      };
    }
    var thumbImg = el.querySelector('a.thumbnail img');
    var box = expando(el);
    var isGallery = attr(el, 'data-is-gallery') === 'true';
    var clip = video(box && box.querySelector('video, [data-hls-url]'), attr(el, 'data-url'));
    return {
      name: attr(el, 'data-fullname'), id: attr(el, 'data-fullname').replace(/^t3_/, ''),
      title: (el.querySelector('a.title') || {}).textContent || '', author: attr(el, 'data-author'),
      subreddit: attr(el, 'data-subreddit'), score: num(attr(el, 'data-score')),
      numComments: num(attr(el, 'data-comments-count')), commentsCounted: el.hasAttribute('data-comments-count'),
      createdUtc: Math.floor(num(attr(el, 'data-timestamp')) / 1000), permalink: attr(el, 'data-permalink'),
      url: abs(attr(el, 'data-url')), domain: attr(el, 'data-domain'), over18: attr(el, 'data-nsfw') === 'true',
      spoiler: attr(el, 'data-spoiler') === 'true', bodyHtml: html(box && box.querySelector('.usertext-body .md')),
      thumbnail: abs(attr(thumbImg, 'src')), postType: isGallery ? 'gallery' : clip ? 'video' : el.classList.contains('self') ? 'text' : 'link',
      gallery: isGallery && box ? pictures('img', box) : undefined, video: clip,
      variants: variants(box && box.querySelector('img[srcset]'))
    };
  }

  function commentEls() { return all('shreddit-comment, .commentarea .thing.comment'); }

  function comment(el, op) {
    if (el.tagName.toLowerCase() === 'shreddit-comment') {
      var author = attr(el, 'author');
      return {
        name: attr(el, 'thingid'), author: author, bodyHtml: html(el.querySelector(':scope > [slot="comment"]')),
        score: num(attr(el, 'score')), scoreHidden: !el.hasAttribute('score'),
        createdUtc: seconds(attr(el.querySelector('faceplate-timeago'), 'ts') || attr(el, 'created')),
        depth: num(attr(el, 'depth')), isSubmitter: !!author && author === op, stickied: el.hasAttribute('stickied')
      };
    }
    var entry = el.querySelector(':scope > .entry');
    var score = entry && entry.querySelector('.score.unvoted');
    var depth = 0;
    for (var up = el.parentElement; up; up = up.parentElement) if (up.classList.contains('comment')) depth++;
    return {
      name: attr(el, 'data-fullname'), author: attr(el, 'data-author'),
      bodyHtml: html(entry && entry.querySelector('.usertext-body .md')),
      score: num(attr(score, 'title')), scoreHidden: !score, createdUtc: seconds(attr(entry && entry.querySelector('time'), 'datetime')),
      depth: depth, isSubmitter: !!(entry && entry.querySelector('.tagline .submitter')), stickied: el.classList.contains('stickied')
    };
  }

  /** What the page looks like, for error reports. */
  function page() {
    return {
      url: location.href, title: document.title, newMarkup: isNew(),
      oldMarkup: !!document.querySelector('#siteTable, .commentarea, body.loggedin, #header'),
      text: (document.body ? document.body.innerText : '').slice(0, 200).replace(/\s+/g, ' '),
      viewportWidth: window.innerWidth, viewportHeight: window.innerHeight,
      scrollHeight: document.documentElement.scrollHeight
    };
  }

  /** The wall an empty page shows, or ''. The age gate counts only by its own address, form or words. */
  function wall() {
    var text = document.body ? document.body.innerText : '';
    if (/over18/.test(location.href) || document.querySelector('[name="over18"], [action*="over18"]') ||
      /you must be (at least )?(18|eighteen)|are you over eighteen/i.test(text)) return 'over18';
    if (/has been banned|was banned/i.test(text)) return 'banned';
    if (/is private|private community/i.test(text)) return 'private';
    if (/too many requests|whoa there/i.test(text)) return 'rate-limit';
    return '';
  }

  function failed(result, what) {
    var blocked = wall();
    result.ok = false;
    result.error = blocked ? 'Reddit put up a wall (' + blocked + ').' : 'Nothing to read on the page yet (' + what + ').';
    if (blocked) { result.wall = blocked; result.fatal = true; }
    return result;
  }

  function names(els) { return els.map(function (el) { return post(el).name; }); }

  function extract(what, opts) {
    opts = opts || {};
    var ready = document.readyState !== 'loading';
    var r = { ok: true, ready: ready, url: location.href, layout: isNew() ? 'new' : 'old' };
    if (!opts.brief) r.page = page();
    if (what === 'count') {
      r.count = (opts.of === 'comments' ? commentEls() : postEls()).length;
      // A thread page that shows its post has zero comments, not a wall.
      return r.count > 0 || !ready || (opts.of === 'comments' && postEls().length) || !wall() ? r : failed(r, what);
    }
    if (what === 'listing') {
      var els = postEls();
      var offset = opts.offset || 0;
      r.names = names(els);
      r.offset = offset;
      r.posts = els.slice(offset).map(post);
      r.count = els.length;
      r.total = r.posts.length;
      r.after = r.names.length ? r.names[r.names.length - 1] : '';
      // A loaded page with no posts and no wall is the end of the feed.
      return els.length || (ready && !wall()) ? r : failed(r, what);
    }
    if (what === 'thread' || what === 'comments') {
      r.posts = postEls().slice(0, 1).map(post);
      var op = r.posts.length ? r.posts[0].author : '';
      r.comments = commentEls().map(function (el) { return comment(el, op); }).filter(function (c) { return c.name; });
      r.count = r.comments.length;
      return r.posts.length || r.count ? r : failed(r, what);
    }
    if (what === 'expand') {
      var buttons = all('.morecomments a, faceplate-partial[loading="action"] button').concat(
        all('shreddit-comment button, shreddit-comment-tree button').filter(function (b) { return /more repl/i.test(b.textContent); }));
      buttons.forEach(function (b) { b.click(); });
      r.clicked = buttons.length;
      return r;
    }
    if (what === 'communities' || what === 'subscriptions') {
      var seen = {};
      r.subreddits = [];
      var within = document.querySelector(what === 'subscriptions' ? '#siteTable' : 'main, #main-content') || document;
      all(what === 'subscriptions' ? '.thing a.title' : 'a[href*="/r/"]', within).forEach(function (a) {
        var m = (a.getAttribute('href') || '').match(/^(?:https?:\/\/[^/]+)?\/r\/([A-Za-z0-9_]+)\/?$/);
        if (m && !seen[m[1].toLowerCase()]) { seen[m[1].toLowerCase()] = true; r.subreddits.push(m[1]); }
      });
      r.count = r.subreddits.length;
      if (what === 'subscriptions') {
        r.signedIn = !!document.querySelector('body.loggedin');
        r.after = (attr(document.querySelector('.next-button a'), 'href').match(/after=([^&]+)/) || [])[1] || '';
        return r;
      }
      return r.count || !wall() ? r : failed(r, what);
    }
    r.ok = false;
    r.error = 'Unknown question: ' + what;
    return r;
  }

  window.__scrollitExtract = function (what, opts) {
    try {
      return JSON.stringify(extract(what, opts));
    } catch (e) {
      return JSON.stringify({ ok: false, scriptError: true, error: String(e && e.message || e), stack: String(e && e.stack || '') });
    }
  };
})();
