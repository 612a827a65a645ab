var events = {};
var kb = document.getElementById('kb');
['getResult', 'textChange', 'complete', 'clickDown', 'clear', 'getLength', 'cipher'].forEach(function (name) {
    kb.addEventListener(name, function (a, b, c) { events[name] = [a, b, c]; });
});
var ready = true;
