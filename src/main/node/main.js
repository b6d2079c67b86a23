// The plug-in's side in node, which Start runs: it defines what Node.java's runJS strings call and
// serves the message pipes. It loads as CommonJS or, with the esm option, as its .mjs copy.
// argv: script, [command pipe (legacy),] private node folder, options.
Promise.all(['fs', 'path', 'vm', 'net', 'module', 'child_process'].map(name => import(name))).then(
  ([{default: fs}, {default: path}, {default: vm}, {default: net}, {default: Module}, {execFile}]) => {
    const commandPipe = process.argv.length > 4 ? process.argv[2] : null;
    const privateDir = process.argv.at(-2);
    const contexts = {};
    let host;

    globalThis.parent = {onMessage() {}, send: msg => host && host.write(msg)};
    globalThis.__fs = fs;
    globalThis.atob2 = base64 => Buffer.from(base64, 'base64').toString('utf8');

    // Runs code in the context kept for __ctxId, requiring from the file's folder, then newPaths, then NODE_PATH.
    globalThis.__exec = (code, file = path.join(process.cwd(), 'Execute'), newPaths = '') => {
      const context = contexts[globalThis.__ctxId] ||= vm.createContext(Object.create(globalThis));
      const module = new Module(file);
      module.filename = file;
      module.paths = Module._nodeModulePaths(path.dirname(file)).concat(newPaths.split(path.delimiter).filter(Boolean));
      context.require = id => module.require(id);
      vm.runInContext(String(code), context, {filename: file});
    };

    globalThis._installModule = (name, dir) => {
      const prefix = dir || privateDir;
      execFile('npm', ['install', '--no-audit', '--no-fund', '--no-package-lock', '--prefix', prefix, name], (error, out, err) => {
        if (error) console.error(err || error.message);
        console.log('_DONE_');
      });
    };

    const serve = (file, onData) => new Promise(listening => {
      fs.rmSync(file, {force: true});
      net.createServer(socket => socket.setEncoding('utf8').on('data', data => {
        try {
          onData(socket, data);
        } catch (e) {
          console.error(e.stack);
        }
      })).listen(file, listening);
    });

    Promise.all([
      serve(process.env.MSG_PIPE, (socket, data) => {
        host = socket;
        data = data.replace(/^_OPEN_/, '');
        if (data) {
          parent.onMessage(data);
          console.log('_DONE_');
        }
      }),
      commandPipe && serve(commandPipe, (socket, js) => {
        vm.runInThisContext(js);
        console.log('_DONE_');
      }),
    ]).then(() => console.log('_READY_'));
  });
