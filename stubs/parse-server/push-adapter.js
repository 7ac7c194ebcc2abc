// Stand-in for a real push service (FCM/APNs, unreachable here): records each push in $PARSE_STATE_DIR/push.jsonl.
// parse-server 9 calls send(body, installations, pushStatus) (pushStatus = the _PushStatus objectId) and expects a Promise of
// [{ device: { deviceType, deviceToken }, transmitted }] (see lib/Push/PushWorker.js, StatusHandler.trackSent).
const fs = require('fs');
const path = require('path');

class StubPushAdapter {
  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations, pushStatus) {
    const file = path.join(process.env.PARSE_STATE_DIR || process.cwd(), 'push.jsonl');
    const line = {
      data: body.data,
      installations: installations.map((i) => {
        const o = { objectId: i.objectId, channels: i.channels, deviceType: i.deviceType, installationId: i.installationId };
        if (i.user) o.user = i.user;
        return o;
      }),
      at: new Date().toISOString(),
    };
    fs.appendFileSync(file, JSON.stringify(line) + '\n');
    return Promise.resolve(installations.map((i) => ({
      device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
      transmitted: true,
    })));
  }
}

module.exports = StubPushAdapter;
