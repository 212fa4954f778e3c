// The SDK's additions to the mraid object: rewards, reporting, consent and full-screen offers.
(function () {
  var send = window.mraidbridge.send;
  window.mraid.credit = function (providerId, providerPayload) {
    send("credit", { providerId: providerId, providerPayload: providerPayload });
  };
  window.mraid.report = function (url, options) {
    send("report", { url: url, options: JSON.stringify(options || {}) });
  };
  window.mraid.reportConsent = function (options) { send("consent", { options: JSON.stringify(options || {}) }); };
  window.mraid.proceed = function () { send("proceed"); };
  window.mraid.showFullscreenAd = function () { send("showFullscreenAd"); };
})();
