/*
 * In "nothread" mode, checks that start returns only after the script ends: the script prints
 * _READY_, then "ended" 500 ms later, and that line must already be printed when start returns,
 * since no wait follows.
 */
package io.lordefen.plugins.user;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoThreadTest {
    @Test
    public void startReturnsWhenNodeEnds() throws Exception {
        Node node = NodeExample.load("nothread");
        File script = Files.writeString(Files.createTempFile("ready", ".js"),
                "console.log('_READY_'); setTimeout(() => console.log('ended'), 500)").toFile();
        assertTrue(NodeExample.start(node, script));
        assertTrue(NodeExample.printed.contains("CallScript OnOutput json:ended"));
    }
}
