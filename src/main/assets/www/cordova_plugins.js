// No JavaScript plugin modules: the pages call the native plugins through cordova.exec.
cordova.define('cordova/plugin_list', function (require, exports, module) {
    module.exports = [];
    module.exports.metadata = {};
});
