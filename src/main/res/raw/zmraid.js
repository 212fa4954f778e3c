// The mraid object of an MRAID creative. Commands go to the SDK as "mraid://command?params"
// navigations (MRAIDBridge); the SDK answers through window.mraidbridge.
(function () {
  var state = "loading", placementType = "inline", viewable = false, supports = {};
  var size = { width: 0, height: 0 }, listeners = {};
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
  var orientationProperties = { allowOrientationChange: true, forceOrientation: "none" };
  var resizeProperties = null;

  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args || []); });
  }
  function send(command, params) {
    var query = [];
    for (var k in (params || {})) {
      if (params[k] !== undefined && params[k] !== null) {
        query.push(encodeURIComponent(k) + "=" + encodeURIComponent(params[k]));
      }
    }
    window.location.href = "mraid://" + command + (query.length ? "?" + query.join("&") : "");
  }

  var mraid = window.mraid = {
    getVersion: function () { return "2.0"; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      listeners[event] = (listeners[event] || []).filter(function (l) { return listener && l !== listener; });
    },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    supports: function (feature) { return supports[feature] === true; },
    getSize: function () { return size; },
    getExpandProperties: function () { return expandProperties; },
    setExpandProperties: function (p) { expandProperties = p; if (p && p.useCustomClose !== undefined) mraid.useCustomClose(p.useCustomClose); },
    getOrientationProperties: function () { return orientationProperties; },
    setOrientationProperties: function (p) { orientationProperties = p; send("setOrientationProperties", { properties: JSON.stringify(p) }); },
    getResizeProperties: function () { return resizeProperties; },
    setResizeProperties: function (p) { resizeProperties = p; },
    open: function (url) { send("open", { url: url }); },
    close: function () { send("close"); },
    expand: function () { send("expand"); },
    resize: function () { send("resize", { properties: JSON.stringify(resizeProperties || {}) }); },
    useCustomClose: function (b) { send("useCustomClose", { useCustomClose: !!b }); },
    playVideo: function (url) { send("playVideo", { url: url }); }
  };

  window.mraidbridge = {
    fireChangeEvent: function (change) {
      if (change.placementType) placementType = change.placementType;
      if (change.supports) supports = change.supports;
      if (change.viewable !== undefined && change.viewable !== viewable) { viewable = change.viewable; fire("viewableChange", [viewable]); }
      if (change.size) { size = change.size; fire("sizeChange", [size.width, size.height]); }
      if (change.state && change.state !== state) { state = change.state; fire("stateChange", [state]); }
    },
    fireReadyEvent: function () { fire("ready"); },
    fireErrorEvent: function (message, action) { fire("error", [message, action]); },
    fireVideoCompleteEvent: function (success, error) { fire("videoComplete", [success, error]); },
    send: send,
    fire: fire
  };
})();
