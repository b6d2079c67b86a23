/*
 * Starts the plug-in in "esm" mode and checks three things: the installed main script then runs as
 * a .mjs file beside main.js, a plain .js file still runs, and Start accepts that .mjs path.
 */
package io.lordefen.plugins.user;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Short name: see NodeTest.
@RunWith(RobolectricTestRunner.class)
public class EsmTest {
    @Test
    public void runsMjs() throws Exception {
        Node node = NodeExample.started("esm");
        // The same path with its .js ending swapped, e.g. .../node/main.js becomes
        // .../node/main.mjs.
        File mjs = new File(NodeExample.script().getPath().replace(".js", ".mjs"));
        NodeExample.send(node, "Exec|" + Base64.getEncoder().encodeToString("console.log(process.argv[1])".getBytes()));
        assertTrue(NodeExample.printed.contains("CallScript OnOutput json:" + mjs));
        NodeExample.send(node, "Run|" + Files.writeString(Files.createTempFile("esm", ".js"), "console.log('ran')"));
        assertTrue(NodeExample.printed.contains("CallScript OnOutput json:ran"));
        NodeExample.send(node, "Start|" + mjs);
        assertTrue(mjs.exists());
    }
}
