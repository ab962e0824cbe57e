/* Lanvorio article pages: served by the app in place of jweixin-1.0.0.js. Inside the app there is no
   WeChat page bridge, so wx holds calls that do nothing; sharing goes through the app's own share screen. */
(function (win) {
    var none = function () {};
    win.wx = {
        config: none,
        ready: function (fn) { if (typeof fn === 'function') { fn(); } },
        error: none
    };
})(window);
