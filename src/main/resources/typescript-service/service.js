// The plug-in's TypeScript service: runs the server session of a typescript package over stdin/stdout, one JSON message per line.
// Usage: node service.js <typescript package dir, or a dir inside it such as its lib> [--locale <code>] [other options, ignored]
"use strict";

const fs = require("fs");
const path = require("path");
const readline = require("readline");

const args = process.argv.slice(2);
const localeIndex = args.indexOf("--locale", 1);
const locale = localeIndex > 0 ? args[localeIndex + 1] : undefined;

// Only our JSON lines may reach stdout: anything else printed goes to stderr.
console.log = console.info = console.debug = console.error;
process.on("uncaughtException", e => process.stderr.write(`${(e && e.stack) || e}\n`));
process.stdout.on("error", () => process.exit(0));

function loadTypeScript(dir) {
  for (const file of [path.join(dir, "lib", "typescript.js"), path.join(dir, "typescript.js")]) {
    if (!fs.existsSync(file)) continue;
    const ts = require(file);
    if (ts.server && ts.server.Session) return ts;
    // Before TypeScript 5.3 the server API lives in tsserverlibrary.js next to typescript.js.
    const lib = path.join(path.dirname(file), "tsserverlibrary.js");
    return fs.existsSync(lib) ? require(lib) : ts;
  }
  throw new Error(`No typescript.js under ${dir}`);
}

let ts;
try {
  if (!args[0]) throw new Error("The path of the typescript package is missing");
  ts = loadTypeScript(path.resolve(args[0]));
} catch (e) {
  process.stderr.write(`Cannot load TypeScript: ${e.message}\n`);
  process.exit(1);
}
if (locale) ts.validateLocaleAndSetLanguage(locale, ts.sys, []);
const [major, minor] = ts.versionMajorMinor.split(".").map(Number);

function out(msg) {
  process.stdout.write(JSON.stringify(msg) + "\n");
}

// Requests run inside a command set get internal seqs; their responses are kept here instead of written
// (seq -> error message of a failed response, or undefined).
const nested = new Map();
let internalSeq = 0;

class IdeSession extends ts.server.Session {
  writeMessage(msg) {
    if (msg.type === "response" && nested.has(msg.request_seq)) {
      if (!msg.success && msg.message !== "No content available.") nested.set(msg.request_seq, msg.message || "failed");
      return;
    }
    out(msg);
  }
  // Requests are handed over already parsed.
  parseMessage(message) {
    return typeof message === "string" ? JSON.parse(message) : message;
  }
  toStringMessage(message) {
    return typeof message === "string" ? message : JSON.stringify(message);
  }
}

const noop = () => {};
const logger = {
  close: noop, hasLevel: () => false, loggingEnabled: () => false, perftrc: noop, info: noop, msg: noop,
  startGroup: noop, endGroup: noop, getLogFileName: () => undefined,
};
const host = Object.assign(ts.sys, {
  setTimeout, clearTimeout, setImmediate, clearImmediate,
  write: s => process.stderr.write(s), // the session writes through writeMessage, never through this
});
if (global.gc) host.gc = () => global.gc();

const session = new IdeSession({
  host,
  cancellationToken: ts.server.nullCancellationToken,
  typingsInstaller: ts.server.nullTypingsInstaller,
  byteLength: Buffer.byteLength,
  hrtime: process.hrtime,
  logger,
  canUseEvents: true,
  useSingleInferredProject: false,
  useInferredProjectPerProjectRoot: false,
});
const ps = session.projectService;

// tsserver loads a root file of an external project as a config only when it is named tsconfig.json or
// jsconfig.json. An external project whose one root file is its own .json project file is loaded as a
// configured project here, whatever the config is named (tsconfig.custom.json, tsconfig.app.json, ...).
const isStandardConfig = name => /^[tj]sconfig\.json$/.test(path.basename(name));
const configProject = name => ({ projectFileName: name, rootFiles: [{ fileName: name }], options: {} });
const openExternalProject = ps.openExternalProject.bind(ps);
ps.openExternalProject = (proj, cleanupAfter) => {
  const name = proj.projectFileName, roots = proj.rootFiles || [];
  if (roots.length !== 1 || roots[0].fileName !== name || !/\.json$/i.test(name) || isStandardConfig(name)) {
    return openExternalProject(proj, cleanupAfter);
  }
  const config = ts.server.toNormalizedPath(name);
  if (!ps.host.fileExists(config)) throw new Error(`Cannot find config file ${name}`);
  const reason = `Creating configured project in external project: ${name}`;
  const external = ps.findExternalProjectByProjectName(name);
  const map = ps.externalProjectToConfiguredProjectMap, known = map.get(name);
  let project = ps.findConfiguredProjectByProjectName(config);
  if (!project && ps.createLoadAndUpdateConfiguredProject) {
    project = ps.createLoadAndUpdateConfiguredProject(config, reason); // up to 5.4
  } else if (!project) {
    project = ps.createConfiguredProject(config, reason);
    project.updateGraph();
  }
  // Up to 5.4 configured projects count the external projects referencing them.
  const referenced = known && (Array.isArray(known) ? known.includes(config) : known.has(project));
  if (project.addExternalProjectReference && !referenced) project.addExternalProjectReference();
  // Up to 5.3 the map holds config names, later the projects themselves.
  map.set(name, major === 5 && minor < 4 ? [config] : new Set([project]));
  if (cleanupAfter && ps.cleanupConfiguredProjects) ps.cleanupConfiguredProjects(new Set([project]), new Set([name]));
  if (external) ps.removeProject(external);
};

function respond(req, success, body, message) {
  session.writeMessage({ seq: 0, type: "response", command: req.command, request_seq: req.seq, success, body, message });
}

// Runs each command of the set as its own request; one response for the whole set.
function runCommandSet(req) {
  let error;
  for (const command of req.arguments.ideCommands) {
    const seq = --internalSeq; // negative, so never one of the IDE's seqs
    nested.set(seq, undefined);
    try {
      dispatch({ seq, type: "request", command: command.command, arguments: command.arguments });
      error = error || nested.get(seq);
    } catch (e) {
      error = error || e.message;
    } finally {
      nested.delete(seq);
    }
  }
  respond(req, !error, undefined, error);
}

// Makes sure the file is known from disk and its project is loaded, leaving a closed file closed (so that
// its saved text stays watched); no response.
function ensureFileAndProjectOpened(a) {
  const file = ts.server.toNormalizedPath(a.file);
  if (a.projectFileName && !isStandardConfig(a.projectFileName) && !ps.findProject(a.projectFileName)) {
    ps.openExternalProject(configProject(a.projectFileName), true);
  }
  const info = ps.getScriptInfoForNormalizedPath(file);
  if (!info || !info.isScriptOpen() && !ps.getDefaultProjectForFile(file, false)) {
    ps.openClientFile(file);
    ps.closeClientFile(file);
  }
}

function location(file, pos) {
  const { line, character } = file.getLineAndCharacterOfPosition(pos);
  return { line: line + 1, offset: character + 1 };
}

// Emits a file, or every file of a config's project, as the config says (outDir, noEmitOnError, ...); answers the
// files written, the files compiled and their diagnostics by file.
function compile(req) {
  const a = req.arguments;
  let project;
  if (a.file) {
    ensureFileAndProjectOpened(a);
    project = ps.getDefaultProjectForFile(ts.server.toNormalizedPath(a.file), true);
  } else {
    const config = ts.server.toNormalizedPath(a.projectFileName);
    project = ps.findConfiguredProjectByProjectName(config);
    if (!project) ps.openExternalProject(configProject(a.projectFileName), true);
    project = project || ps.findConfiguredProjectByProjectName(config);
  }
  if (!project) return respond(req, false, undefined, `No project for ${a.file || a.projectFileName}`);
  project.updateGraph();
  const program = project.getLanguageService().getProgram();
  const source = a.file && program.getSourceFile(a.file);
  const generatedFiles = [];
  const emit = program.emit(source, (name, text, bom) => { ts.sys.writeFile(name, text, bom); generatedFiles.push(name); });
  const byFile = new Map();
  for (const d of ts.getPreEmitDiagnostics(program, source).concat(emit.diagnostics)) {
    const name = d.file ? d.file.fileName : a.projectFileName || a.file;
    if (!byFile.has(name)) byFile.set(name, []);
    byFile.get(name).push({
      start: d.file && location(d.file, d.start), end: d.file && location(d.file, d.start + d.length), code: d.code,
      text: ts.flattenDiagnosticMessageText(d.messageText, "\n"), category: ts.DiagnosticCategory[d.category].toLowerCase(),
    });
  }
  const processedFiles = (source ? [source] : program.getSourceFiles().filter(f => !program.isSourceFileFromExternalLibrary(f)
    && !program.isSourceFileDefaultLibrary(f) && !f.isDeclarationFile)).map(f => f.fileName);
  const diagnostics = [...byFile].map(([file, diagnostics]) => ({ file, diagnostics }));
  respond(req, true, { generatedFiles, processedFiles, emitSkipped: emit.emitSkipped, diagnostics });
}

function dispatch(req) {
  const a = req.arguments;
  if (a && Array.isArray(a.ideCommands)) return runCommandSet(req);
  switch (req.command) {
    case "ideEnsureFileAndProjectOpenedCommand":
      return ensureFileAndProjectOpened(a);
    case "compile":
      return compile(req);
    case "status":
      return respond(req, true, { version: ts.version, compileOverride: false });
    case "openExternalProject":
      if (a && !a.rootFiles) req.arguments = configProject(a.projectFileName);
      break;
  }
  session.onMessage(req);
}

out({ message: { version: ts.version } });

const input = readline.createInterface({ input: process.stdin, terminal: false, crlfDelay: Infinity });
input.on("line", line => {
  if (!line.trim()) return;
  let req;
  try {
    req = JSON.parse(line);
  } catch {
    return session.onMessage(line); // tsserver answers malformed input with a failed response
  }
  try {
    dispatch(req);
  } catch (e) {
    process.stderr.write(`${req.command}: ${(e && e.stack) || e}\n`);
  }
});
// Exit when stdin ends, once what was written has gone out.
input.on("close", () => process.stdout.write("", () => process.exit(0)));
