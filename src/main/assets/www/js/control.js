// The control pages: show the connected PC, ask it for this page's data over MQTT and list the
// messages that come back.
function controlPage(msgType) {
    ready(function () {
        call('AppPlugin', 'controlInfo').then(function (r) {
            var device = r.data.device;
            $('device').textContent = device.deviceAlia || device.deviceName || device.id;
            listen('MqttPlugin', 'onMessage', function (message) {
                addLine('messages', message);
            });
            return call('MqttPlugin', 'publish', [{
                topic: 'wrc/pc/' + r.data.userId,
                payload: JSON.stringify({
                    timestamp: Math.floor(Date.now() / 1000),
                    msg_type: msgType,
                    data: {uid: r.data.uid, platform: 'android'}
                })
            }]);
        }).catch(toast);
    });
}
