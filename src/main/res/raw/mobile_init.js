/* Lanvorio article pages: sets the root font size from the screen width, served by the app in place of mobile_init.js */
(function (doc) {
    var root = doc.documentElement;
    function resize() {
        root.style.fontSize = (root.clientWidth / 20) + 'px';
    }
    resize();
    window.addEventListener('resize', resize);
})(document);
