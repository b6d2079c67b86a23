/*
 * Runs the main feature checks against one Node, started with "debug" options and shared by every
 * test in the class. The first @Before loads it, sets NODE_TEST before Start so the process sees
 * it, and records whether it became ready; each @Before clears the printed lines. Tests send
 * commands through NodeExample and poll the printed host calls. A test that changes the node's
 * state, such as its callbacks or an open pipe, must restore it for the tests that follow.
 */
package io.lordefen.plugins.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Node starts once per JVM, so the tests share it. Robolectric's data folder, where the pipes are, is named
// after the first test, and a Unix socket's path has 107 bytes at most: test names stay short.
@RunWith(RobolectricTestRunner.class)
public class NodeTest {
    static Node node;
    static boolean ready;
    static Path temp;

    @Before
    public void start() throws Exception {
        if (node == null) {
            temp = Files.createTempDirectory("node-test");
            node = NodeExample.load("debug");
            send("SetEnv|NODE_TEST|from host");
            // Both must hold: IsReady turns true and the OnReady callback is printed.
            ready = NodeExample.start(node, NodeExample.script()) && printed("CallScript OnReady null");
        }
        NodeExample.printed.clear();
    }

    static String send(String command) throws InterruptedException {
        return NodeExample.send(node, command);
    }

    static String exec(String js) throws InterruptedException {
        return exec(js, "");
    }

    static String exec(String js, String id) throws InterruptedException {
        // The script travels as Base64 of its UTF-8 bytes; id, empty by default, picks the context
        // it runs in (see runs).
        return send("Exec|" + Base64.getEncoder().encodeToString(js.getBytes(StandardCharsets.UTF_8)) + "|" + id);
    }

    static String file(String name, String text) throws Exception {
        Path path = temp.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text).toString();
    }

    /** Waits (bounded) for the host to print a line that starts with this. */
    static boolean printed(String start) throws InterruptedException {
        // Up to 500 polls 20 ms apart, about 10 s.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            if (NodeExample.printed.stream().anyMatch(line -> line.startsWith(start))) return true;
        }
        return false;
    }

    static boolean output(String line) throws InterruptedException {
        return printed("CallScript OnOutput json:" + line);
    }

    static void assertDone() throws InterruptedException {
        assertEquals("true", send("IsDone"));
    }

    @Test
    public void loads() throws Exception {
        assertEquals("1.3", send("GetVersion"));
    }

    @Test
    public void env() throws Exception {
        assertEquals("from host", send("GetEnv|NODE_TEST"));
        exec("console.log(process.env.NODE_TEST + ', debug ' + process.env.DEBUG)");
        // Loaded with debug options, the node is expected to see DEBUG set to *.
        assertTrue(output("from host, debug *"));
    }

    @Test
    public void starts() throws Exception {
        assertTrue(ready);
        assertEquals("true", send("IsReady"));
    }

    @Test
    public void output() throws Exception {
        exec("console.log('out'); console.error('err')");
        assertTrue(output("out"));
        assertTrue(printed("CallScript OnError json:err"));
        assertTrue(printed("CallScript OnDone null"));
        assertDone();
        // With no p1 the callbacks are cleared, and output goes instead to the host's Exec with id
        // #; both are set again at the end for the tests that follow.
        send("SetOnOutput");
        send("SetOnError");
        exec("console.log('log'); console.error('error')");
        assertTrue(printed("Exec # _Log(\f'log' false"));
        assertTrue(printed("Exec # _Err(\f'error'\f-1\f'') false"));
        send("SetOnOutput|OnOutput");
        send("SetOnError|OnError");
    }

    @Test
    public void hostExec() throws Exception {
        // Host Exec echoes its params, so the script logs "answer cmds"; the call with false still
        // reaches the host.
        exec("console.log('answer ' + _Exec('7', 'cmds', true)); _Exec('8', 'no wait', false)");
        assertTrue(printed("Exec 7 cmds true"));
        assertTrue(output("answer cmds"));
        assertTrue(printed("Exec 8 no wait false"));
    }

    @Test
    public void execs() throws Exception {
        exec("console.log('héllo ✓')");
        assertTrue(output("héllo ✓"));
    }

    @Test
    public void runs() throws Exception {
        file("modules/extra/index.js", "module.exports = 'extra module'");
        // Runs in context one with temp/modules as a module folder, so require('extra') finds
        // modules/extra; a var it declares is then seen by exec in context one but not in context
        // two.
        send("Run|" + file("a.js", "var shared = require('extra'); console.log(shared)") + "|one|" + temp.resolve("modules"));
        assertTrue(output("extra module"));
        assertDone();
        exec("console.log('one:' + typeof shared)", "one");
        exec("console.log('two:' + typeof shared)", "two");
        assertTrue(output("one:string"));
        assertTrue(output("two:undefined"));
    }

    @Test
    public void bytenode() throws Exception {
        // jsc is the source path with c appended, e.g. c.js becomes c.jsc.
        String js = file("c.js", "console.log('compiled')"), jsc = js + "c";
        exec("require('bytenode').compileFile({filename: '" + js + "', output: '" + jsc + "'})");
        Files.delete(Path.of(js));
        send("Run|" + jsc);
        assertTrue(output("compiled"));
        // With c.js present again beside c.jsc, running c.jsc is expected to run the source
        // instead.
        file("c.js", "console.log('source beside')");
        send("Run|" + jsc);
        assertTrue(output("source beside"));
    }

    @Test
    public void install() throws Exception {
        file("pkg/package.json", "{\"name\": \"local-pkg\", \"version\": \"1.0.0\"}");
        send("Install|" + temp.resolve("pkg") + "|" + temp.resolve("app"));
        assertTrue(Files.exists(temp.resolve("app/node_modules/local-pkg/package.json")));
        // A missing package folder makes npm fail: its error reaches OnError, and IsDone still
        // turns true.
        send("Install|" + temp.resolve("missing") + "|" + temp.resolve("app"));
        assertTrue(printed("CallScript OnError json:npm error"));
        assertDone();
    }

    @Test
    public void sendMsg() throws Exception {
        send("Run|" + file("m.js", "parent.onMessage = msg => console.log('got ' + msg)"));
        send("SendMsg|hello");
        assertTrue(output("got hello"));
        // Quotes in the message must arrive unchanged.
        send("SendMsg|say \"hi\"");
        assertTrue(output("got say \"hi\""));
        assertDone();
    }

    @Test
    public void throwing() throws Exception {
        // Calls the plug-in directly rather than through send, so no IsDone wait follows this Run;
        // after the script throws, the node must still run later scripts.
        node.CallPlugin(NodeExample.bundle("Run|" + file("t.js", "throw new Error('boom')")), null);
        assertTrue(printed("CallScript OnError json:Error: boom"));
        exec("console.log('still serving')");
        assertTrue(output("still serving"));
    }

    @Test
    public void openPipe() throws Exception {
        send("Run|" + file("p.js", "parent.onMessage = msg => parent.send('pong ' + msg)"));
        send("OpenMsgPipe|false");
        send("SendPipeMsg|ping|false");
        assertTrue(printed("CallScript OnMsg json:pong ping"));
        assertDone();
        // Closed again because later tests share this node.
        send("CloseMsgPipe|false");
    }
}
