// Local parse-server backend for the app's tests (loopback only).
// Env: PARSE_PORT (1337), DATABASE_URI, PARSE_APP_ID, PARSE_CLIENT_KEY, PARSE_MASTER_KEY, PARSE_LOG_LEVEL, PARSE_STATE_DIR.
// Uploaded files go to ./files under the working directory (@parse/fs-files-adapter).
const path = require('path');
const { ParseServer } = require('parse-server');
const StubPushAdapter = require('./push-adapter');
const mail = require('./mail');

const port = parseInt(process.env.PARSE_PORT || '1337', 10);
const serverURL = `http://127.0.0.1:${port}/parse`;

ParseServer.startApp({
  host: '127.0.0.1',
  port,
  mountPath: '/parse',
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:55432/parse',
  appId: process.env.PARSE_APP_ID || 'YOUR_PARSE_APPLICATION_ID',
  clientKey: process.env.PARSE_CLIENT_KEY || 'YOUR_PARSE_CLIENT_KEY',
  masterKey: process.env.PARSE_MASTER_KEY || 'testMasterKey',
  serverURL,
  publicServerURL: serverURL,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  allowClientClassCreation: true, // default is false since parse-server 6
  enableAnonymousUsers: true,
  appName: 'Farmers Market',
  // sign-up and an email saved again send a verification mail, kept by the mail stand-in
  verifyUserEmails: true,
  emailAdapter: mail,
  enforcePrivateUsers: false, // the app reads vendors' users (shops, profiles), as on hosted Parse
  // hosted Parse showed a public-read user's email; the app mails vendors and names customers by it
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false, // else parse-server merges its default (email hidden) back in
  // the default GridFS files adapter needs MongoDB; with Postgres an explicit files adapter is required
  filesAdapter: { module: '@parse/fs-files-adapter' },
  // parse-server 9 rejects uploads from anonymous/public callers by default
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  // stand-in adapter: records pushes in $PARSE_STATE_DIR/push.jsonl instead of calling FCM/APNs
  push: { adapter: new StubPushAdapter() },
  // 'warn' prints ~15 DeprecationWarnings at every start; errors (e.g. SQL) still show at 'error'
  logLevel: process.env.PARSE_LOG_LEVEL || 'error',
})
  .then(() => console.log(`parse-server ready on ${serverURL}`))
  .catch((e) => { console.error(e); process.exit(1); });
