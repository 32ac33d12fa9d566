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

// Closed files that no config takes: their only project is the inferred one of an open file, so they are kept open
// here with their saved text, until the IDE opens them itself.
const heldOpen = new Set();

// Makes sure the file is known from disk and its project is loaded, leaving a closed file closed (so that
// its saved text stays watched) where a config takes it; no response.
function ensureFileAndProjectOpened(a) {
  const file = ts.server.toNormalizedPath(a.file);
  if (a.projectFileName && !isStandardConfig(a.projectFileName) && !ps.findProject(a.projectFileName)) {
    ps.openExternalProject(configProject(a.projectFileName), true);
  }
  const info = ps.getScriptInfoForNormalizedPath(file);
  if (info && info.isScriptOpen() && heldOpen.has(file)) return info.reloadFromFile(); // the file may have been saved since
  if (!info || !info.isScriptOpen() && !ps.getDefaultProjectForFile(file, false)) {
    ps.openClientFile(file);
    if (ps.getDefaultProjectForFile(file, true).projectKind === ts.server.ProjectKind.Inferred) heldOpen.add(file);
    else ps.closeClientFile(file);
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
  // the config's own errors (unknown options, bad values) are the project's, as its configFileDiag event sends them
  for (const d of project.getAllProjectErrors().concat(ts.getPreEmitDiagnostics(program, source), emit.diagnostics)) {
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

// The IDE's type requests: a type checker's objects as a graph ("@kind", the compiler's property names, "@ref" for an
// object written before in the same answer); the types and symbols sent are kept by id for the requests that follow.
const checkers = new Map(); // "projectId:checkerId" -> { checker, types, symbols }
const projectIds = new Map();
let lastCheckerId = 0;

function checkerOf(project) {
  if (!projectIds.has(project)) projectIds.set(project, projectIds.size + 1);
  const ideProjectId = projectIds.get(project);
  const checker = project.getLanguageService().getProgram().getTypeChecker();
  for (const [key, c] of checkers) if (c.checker === checker) return c;
  for (const [key, c] of checkers) if (c.ideProjectId === ideProjectId) checkers.delete(key); // an older program's
  const c = { checker, ideProjectId, ideTypeCheckerId: ++lastCheckerId, types: new Map(), symbols: new Map() };
  checkers.set(`${ideProjectId}:${c.ideTypeCheckerId}`, c);
  return c;
}

function graph(c) {
  const seen = new Map(), { checker } = c, list = (xs, f) => xs && Array.from(xs, f);
  const obj = (kind, o, fill) => {
    if (seen.has(o)) return { "@ref": seen.get(o) };
    seen.set(o, seen.size);
    const r = { "@kind": kind };
    fill(r);
    return r;
  };
  const node = d => obj("Node", d, r => {
    r.pos = d.pos; r.end = d.end;
    if (d.kind === ts.SyntaxKind.SourceFile) r.fileName = d.fileName; else if (d.parent) r.parent = node(d.parent);
  });
  const symbol = s => obj("Symbol", s, r => {
    r.id = ts.getSymbolId(s); c.symbols.set(r.id, s);
    r.flags = s.flags; r.escapedName = s.escapedName; r.declarations = list(s.declarations, node);
  });
  const type = t => obj("Type", t, r => {
    r.flags = t.flags; r.id = t.id; c.types.set(t.id, t);
    for (const key of ["objectFlags", "intrinsicName", "isThisType", "texts"]) if (t[key] !== undefined) r[key] = t[key];
    // an enum member's literal: the name of its enum as written in the enum's file (N.E), read as nameType
    const e = t.flags & ts.TypeFlags.EnumLiteral && t.symbol.flags & ts.SymbolFlags.EnumMember && t.symbol.parent;
    if (e) r.nameType = checker.symbolToString(e, e.valueDeclaration?.getSourceFile());
    if (t.value !== undefined) r.value = typeof t.value === "object" ? obj("PseudoBigInt", t.value, v => Object.assign(v, t.value)) : t.value;
    if (t.symbol) r.symbol = symbol(t.symbol);
    if (t.aliasSymbol) r.aliasSymbol = symbol(t.aliasSymbol);
    r.aliasTypeArguments = list(t.aliasTypeArguments, type);
    r.types = list(t.types, type);
    if (t.objectFlags & ts.ObjectFlags.Reference) { r.target = type(t.target); r.resolvedTypeArguments = list(checker.getTypeArguments(t), type); }
    if (t.flags & ts.TypeFlags.IndexedAccess) { r.objectType = type(t.objectType); r.indexType = type(t.indexType); }
    if (t.flags & (ts.TypeFlags.Index | ts.TypeFlags.StringMapping)) r.type = type(t.type);
  });
  const signature = g => obj("Signature", g, r => {
    if (g.declaration) r.declaration = node(g.declaration);
    r.typeParameters = list(g.typeParameters, type);
    r.parameters = list(g.parameters, symbol);
    r.resolvedReturnType = type(checker.getReturnTypeOfSignature(g));
  });
  const properties = t => obj("Type", t, r => {
    r.flags = t.flags; r.id = t.id;
    const props = list(checker.getPropertiesOfType(t), symbol);
    if (!(t.flags & ts.TypeFlags.Object)) return void (r.resolvedProperties = props);
    r.properties = props;
    r.callSignatures = list(checker.getSignaturesOfType(t, ts.SignatureKind.Call), signature);
    r.constructSignatures = list(checker.getSignaturesOfType(t, ts.SignatureKind.Construct), signature);
    r.indexInfos = list(checker.getIndexInfosOfType(t), i => obj("IndexInfo", i, v => { v.keyType = type(i.keyType); v.type = type(i.type); }));
  });
  return { type, properties };
}

function typeAnswer(req, c, body) {
  respond(req, true, body ? Object.assign(body, { ideProjectId: c.ideProjectId, ideTypeCheckerId: c.ideTypeCheckerId }) : undefined);
}

// The type of the innermost node that has the range (0-based lines and characters), else of the one holding it.
function elementType(req) {
  const a = req.arguments;
  ensureFileAndProjectOpened(a);
  const file = ts.server.toNormalizedPath(a.file);
  const project = ps.getDefaultProjectForFile(file, true);
  const c = checkerOf(project);
  const source = project.getLanguageService().getProgram().getSourceFile(file);
  const at = p => source.getPositionOfLineAndCharacter(p.line, p.character);
  const start = at(a.range.start), end = at(a.range.end);
  let node = ts.getTokenAtPosition(source, start);
  while (node.parent && (node.getStart(source) > start || node.end < end)) node = node.parent;
  typeAnswer(req, c, graph(c).type(c.checker.getTypeAtLocation(node)));
}

function typeRequest(req, write) {
  const a = req.arguments, c = checkers.get(`${a.ideProjectId}:${a.ideTypeCheckerId}`);
  if (!c) return respond(req, false, undefined, "The type checker is gone");
  typeAnswer(req, c, write(c, graph(c)));
}

function dispatch(req) {
  const a = req.arguments;
  if (a && Array.isArray(a.ideCommands)) return runCommandSet(req);
  switch (req.command) {
    case "ideEnsureFileAndProjectOpenedCommand":
      return ensureFileAndProjectOpened(a);
    case "ideGetElementType":
      return elementType(req);
    case "ideGetSymbolType":
      return typeRequest(req, (c, g) => c.symbols.has(req.arguments.symbolId) && g.type(c.checker.getTypeOfSymbol(c.symbols.get(req.arguments.symbolId))));
    case "ideGetTypeProperties":
      return typeRequest(req, (c, g) => c.types.has(req.arguments.typeId) && g.properties(c.types.get(req.arguments.typeId)));
    case "compile":
      return compile(req);
    case "status":
      return respond(req, true, { version: ts.version, compileOverride: false });
    case "open":
      heldOpen.delete(ts.server.toNormalizedPath(a.file));
      break;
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
    respond(req, false, undefined, `${req.command} failed: ${(e && e.message) || e}`); // so the caller does not wait for it
  }
});
// Exit when stdin ends, once what was written has gone out.
input.on("close", () => process.stdout.write("", () => process.exit(0)));
