// Writes the English diagnostic messages of the typescript package that npm ci installs, as the TypeScript
// repository's diagnosticMessages.json has them: "<message>": { "category": "...", "code": N }.
// Usage: node diagnostic-messages.js <output file>
const fs = require("fs"), path = require("path"), ts = require("typescript");
const messages = {};
for (const d of Object.values(ts.Diagnostics)) messages[d.message] = { category: ts.DiagnosticCategory[d.category], code: d.code };
fs.mkdirSync(path.dirname(process.argv[2]), { recursive: true });
fs.writeFileSync(process.argv[2], JSON.stringify(messages, null, 2));
