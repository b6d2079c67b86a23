/*
 * In "legacy" mode, opens the command pipe and sends text with a true second flag, and expects
 * that text to run as JavaScript with its console output reaching the host.
 */
package io.lordefen.plugins.user;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Short name: see NodeTest.
@RunWith(RobolectricTestRunner.class)
public class LegacyTest {
    @Test
    public void command() throws Exception {
        Node node = NodeExample.started("legacy");
        NodeExample.send(node, "OpenMsgPipe|true");
        NodeExample.send(node, "SendPipeMsg|console.log('from the command pipe')|true");
        assertTrue(NodeExample.printed.contains("CallScript OnOutput json:from the command pipe"));
    }
}
