// Shared by the pages: the native calls (cordova.js) and a few page helpers.

// Calls a plugin action; the promise gets the plugin's result ({ret, msg, data}).
function call(service, action, args) {
    return new Promise(function (resolve, reject) {
        cordova.exec(resolve, reject, service, action, args || []);
    });
}

// Keeps calling back on every event the plugin sends for this action.
function listen(service, action, callback) {
    cordova.exec(callback, null, service, action, []);
}

function ready(fn) {
    document.addEventListener('deviceready', fn, false);
}

function toast(err) {
    call('AppPlugin', 'showToast', [(err && (err.msg || err.message)) || String(err)]);
}

function $(id) {
    return document.getElementById(id);
}

function addLine(id, text) {
    var li = document.createElement('li');
    li.textContent = text;
    $(id).appendChild(li);
}
