var map = document.getElementById('map');
var located;
var ready = true;
