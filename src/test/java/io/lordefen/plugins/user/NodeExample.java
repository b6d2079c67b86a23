/*
 * Drives the plug-in as a host app does, from tests or from the command line. load copies the
 * native libraries and main.js into the app's Plugins dir, builds the Node and binds each event to
 * a host callback; start then sends Start and polls IsReady. Commands are Cmd|p1|p2|p3 strings
 * turned into Bundles, and each call the plug-in makes back is printed and kept in printed for the
 * tests to search. load must run before script(), whose path uses the folder load sets.
 */
package io.lordefen.plugins.user;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stand-in for the host app: a host that prints each call it gets, and a driver (see the README). */
@RunWith(RobolectricTestRunner.class)
public class NodeExample {
    /**
     * Every host line in order; it is synchronized because plug-in callbacks may add to it from
     * threads other than the test's.
     */
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /**
     * Commands after which send waits for IsDone to read true again.
     */
    private static final List<String> CLEARING_DONE = List.of("Run", "Exec", "Install", "SendMsg", "SendPipeMsg");
    private static File installed;

    public static class Host {
        private void print(String line) {
            System.out.println(line);
            printed.add(line);
        }

        public void CallScript(Bundle b) {
            print("CallScript " + b.getString("cmd") + " " + b.getString("p1"));
        }

        public void ExecScript(String js) {
            print("ExecScript " + js);
        }

        /**
         * Hands params back unchanged, so a script's call with params "cmds" receives "cmds".
         */
        public String Exec(String id, String params, Boolean wait) {
            print("Exec " + id + " " + params + " " + wait);
            return params;
        }
    }

    public static void main(String[] args) {
        // JUnitCore runs drive in a new instance with no arguments, so they travel in a system
        // property joined by newlines: the first is the options, each later one a command.
        System.setProperty("node.example", String.join("\n", args));
        JUnitCore.main(NodeExample.class.getName());
    }

    @Test
    public void drive() throws Exception {
        // The property is set only by main; when the test runs directly it is null and this
        // throws.
        String[] args = System.getProperty("node.example").split("\n");
        Node node = started(args[0]);
        for (int i = 1; i < args.length; i++) send(node, args[i]);
    }

    /** Installs the plug-in's files as the host app does, creates the plug-in and sets its callbacks. */
    public static Node load(String options) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        installed = new File(ctx.getDir("Plugins", Context.MODE_PRIVATE), "node");
        // Picks the library folder by JVM architecture: aarch64 gets arm64-v8a, any other gets
        // armeabi-v7a.
        File libs = new File(installed, System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "armeabi-v7a");
        libs.mkdirs();
        for (String lib : new String[] {"libc++_shared.so", "libnode.so", "libnative-lib.so"}) {
            Files.copy(Path.of("target/native", lib), libs.toPath().resolve(lib), REPLACE_EXISTING);
        }
        Files.copy(Path.of("src/main/node/main.js"), script().toPath(), REPLACE_EXISTING);
        Node node = (Node) Class.forName("io.lordefen.plugins.user.Node").getConstructor().newInstance();
        node.Init(ctx, new Host(), options);
        // Names each event's callback after the event, so output shows up as "CallScript OnOutput
        // ...".
        for (String event : new String[] {"Ready", "Done", "Output", "Error", "Msg"}) send(node, "SetOn" + event + "|On" + event);
        return node;
    }

    public static Node started(String options) throws Exception {
        Node node = load(options);
        assertTrue("node is ready", start(node, script()));
        return node;
    }

    public static File script() {
        return new File(installed, "main.js");
    }

    public static boolean start(Node node, File script) throws InterruptedException {
        // The third part names the node_modules folder; the final false becomes a boolean p3.
        send(node, "Start|" + script + "|" + new File("src/main/node/node_modules").getAbsolutePath() + "|false");
        return waitFor(node, "IsReady");
    }

    public static Bundle bundle(String command) {
        // A limit of 4 gives at most cmd and p1 to p3, and the last part keeps any further bars;
        // e.g. "SendPipeMsg|ping|false" gives p1 "ping" and boolean p2 false, while "SetOnOutput"
        // gives no p1.
        String[] parts = command.split("\\|", 4);
        Bundle b = new Bundle();
        b.putString("cmd", parts[0]);
        for (int i = 1; i < parts.length; i++) {
            // Only the exact texts true and false become booleans, so that text can't be sent as a
            // string.
            if (parts[i].equals("true") || parts[i].equals("false")) b.putBoolean("p" + i, Boolean.parseBoolean(parts[i]));
            else b.putString("p" + i, parts[i]);
        }
        return b;
    }

    /** Sends Cmd|p1|p2|p3 and prints what it returns; after a command that clears IsDone, waits for it. */
    public static String send(Node node, String command) throws InterruptedException {
        Bundle b = bundle(command);
        String ret = node.CallPlugin(b, null);
        System.out.println(command + " -> " + ret);
        // waitFor's result is dropped, so after 30 s send returns anyway.
        if (CLEARING_DONE.contains(b.getString("cmd"))) waitFor(node, "IsDone");
        return ret;
    }

    public static boolean waitFor(Node node, String state) throws InterruptedException {
        // Polls the state command every 20 ms until it answers "true", and returns false after 30
        // s.
        for (long end = System.currentTimeMillis() + 30000; !"true".equals(node.CallPlugin(bundle(state), null)); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }
}
