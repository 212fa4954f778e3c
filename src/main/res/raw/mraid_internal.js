// Commands only creatives with internal features access get: open another MRAID page full screen,
// and ask the game for a Facebook request dialog.
(function () {
  var bridge = window.mraidbridge;
  window.mraid.openMRAID = function (url) { bridge.send("openMRAID", { url: url }); };
  window.mraid.facebookRequestDialog = function (options) { bridge.send("facebookRequestDialog", options || {}); };
  bridge.fireFacebookRequestDialogEvent = function (success, result) {
    bridge.fire("facebookRequestDialog", [success, result]);
  };
})();
