// Prints each push, retrieves the device token and turns push on.
var CloudPush = require('ti.cloudpush');

CloudPush.showTrayNotificationsWhenFocused = true;
CloudPush.focusAppOnPush = false;

CloudPush.addEventListener('push', function (e) {
    Ti.API.info('Push: ' + e.payload);
});

CloudPush.retrieveDeviceToken({
    success: function (e) {
        Ti.API.info('Device token: ' + e.deviceToken);
        CloudPush.enabled = true;
    },
    error: function (e) {
        Ti.API.info('No device token: ' + e.error);
    }
});
