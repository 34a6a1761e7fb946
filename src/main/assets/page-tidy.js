/*
 * Tidies a web page in the in-app browser: hides cookie and consent banners and the overlays
 * they put over the page, and lets the page scroll again if a banner locked it. Defines
 * window.__scrollitTidy and runs it once; running it again tidies what arrived since.
 */
(function () {
  var BANNERS = [
    '#onetrust-consent-sdk', '#onetrust-banner-sdk', '#CybotCookiebotDialog', '#usercentrics-root',
    '#qc-cmp2-container', '.qc-cmp2-container', '.fc-consent-root', '#didomi-host', '#truste-consent-track',
    '.truste_overlay', '.truste_box_overlay', '[id^="sp_message_container"]', '.cc-window', '.cookie-banner',
    '#cookie-banner', '#cookie-notice', '#cookie-law-info-bar', '.cookie-consent', '#gdpr-consent',
    '[aria-label*="cookie" i][role="dialog"]', '[aria-label*="consent" i][role="dialog"]'
  ].join(',');

  window.__scrollitTidy = function () {
    var hidden = 0;
    Array.prototype.forEach.call(document.querySelectorAll(BANNERS), function (el) {
      el.style.setProperty('display', 'none', 'important');
      hidden++;
    });
    if (hidden > 0) {
      [document.documentElement, document.body].forEach(function (el) {
        if (el) el.style.setProperty('overflow', 'auto', 'important');
      });
    }
    return hidden;
  };
  window.__scrollitTidy();
})();
