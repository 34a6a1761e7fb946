/*
 * Finds the article on a web page for the in-app browser's reader view. Defines
 * window.__scrollitReader(), which answers JSON text: ok, title, byline, site, html (the article's
 * cleaned markup) and words; ok is false when the page holds no article worth a reader.
 */
(function () {
  var MIN_WORDS = 150;
  var DROP = 'script, style, noscript, iframe, form, button, input, select, textarea, nav, aside, footer, svg, canvas, ' +
    '[aria-hidden="true"], [hidden], .ad, .ads, .advert, .share, .social, .related, .comments, .newsletter';

  function meta(selector) {
    var el = document.querySelector(selector);
    return el ? (el.getAttribute('content') || '').trim() : '';
  }
  function words(text) { var m = text.trim().match(/\S+/g); return m ? m.length : 0; }

  /** The element holding the most paragraph text: a marked article first, else a paragraph's parent. */
  function body() {
    var best = null, most = 0;
    function weigh(el) {
      var n = 0;
      Array.prototype.forEach.call(el.querySelectorAll('p'), function (p) { n += words(p.textContent); });
      if (n > most) { most = n; best = el; }
    }
    Array.prototype.forEach.call(document.querySelectorAll('article, [itemprop="articleBody"], main, [role="main"]'), weigh);
    if (!best) Array.prototype.forEach.call(document.querySelectorAll('p'), function (p) { if (p.parentElement) weigh(p.parentElement); });
    return best;
  }

  window.__scrollitReader = function () {
    try {
      var found = body();
      if (!found) return JSON.stringify({ ok: false });
      var copy = found.cloneNode(true);
      Array.prototype.forEach.call(copy.querySelectorAll(DROP), function (el) { el.remove(); });
      Array.prototype.forEach.call(copy.querySelectorAll('*'), function (el) {
        // Lazy pictures keep their address in a data attribute.
        if (el.tagName === 'IMG' && !el.getAttribute('src') && el.getAttribute('data-src')) el.setAttribute('src', el.getAttribute('data-src'));
        Array.prototype.slice.call(el.attributes).forEach(function (a) {
          if (['href', 'src', 'alt', 'colspan', 'rowspan'].indexOf(a.name) < 0) el.removeAttribute(a.name);
        });
      });
      var count = words(copy.textContent);
      if (count < MIN_WORDS) return JSON.stringify({ ok: false, words: count });
      var h1 = document.querySelector('h1');
      var title = meta('meta[property="og:title"]') || (h1 ? h1.textContent.trim() : '') || document.title;
      // The reader page draws the title itself.
      var own = copy.querySelector('h1');
      if (own && own.textContent.trim() === title) own.remove();
      var author = document.querySelector('[rel="author"], .byline, .author');
      return JSON.stringify({
        ok: true,
        title: title,
        byline: meta('meta[name="author"]') || (author ? author.textContent.trim().slice(0, 120) : ''),
        site: meta('meta[property="og:site_name"]') || location.hostname.replace(/^www\./, ''),
        html: copy.innerHTML,
        words: count
      });
    } catch (e) {
      return JSON.stringify({ ok: false });
    }
  };
})();
