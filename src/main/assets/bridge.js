// Page side of the app's JS bridge (native object: window.LehuiWebViewMessageHandler).
// LehuiJSBridge.request(method, payload) sends model.Request {method, id, payload} as JSON and
// returns a promise resolved with the data of the model.Response {id, data} that the app passes
// back through window.__bridgeResponse(response).
(function () {
  if (window.LehuiJSBridge) return;
  var nextId = 1;
  var pending = {};

  window.__bridgeResponse = function (response) {
    if (typeof response === 'string') response = JSON.parse(response);
    var resolve = pending[response.id];
    if (!resolve) return;
    delete pending[response.id];
    resolve(response.data);
  };

  window.LehuiJSBridge = {
    request: function (method, payload) {
      var id = nextId++;
      return new Promise(function (resolve) {
        pending[id] = resolve;
        window.LehuiWebViewMessageHandler.postMessage(JSON.stringify({ method: method, id: id, payload: payload }));
      });
    }
  };
})();
