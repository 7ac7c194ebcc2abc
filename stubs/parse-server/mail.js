// Stand-in for an outside mail service, and parse-server's emailAdapter (verification mails):
// appends each mail to $PARSE_STATE_DIR/mail.jsonl instead of sending it.
const fs = require('fs');
const path = require('path');

function sendMail({ to, subject, text }) {
  const file = path.join(process.env.PARSE_STATE_DIR || process.cwd(), 'mail.jsonl');
  fs.appendFileSync(file, JSON.stringify({ to, subject, text, at: new Date().toISOString() }) + '\n');
  return Promise.resolve();
}

module.exports = { sendMail };
