/*
 * In "pipes" mode, sends a message to a running script over the message pipe without opening it
 * first and expects the reply through OnMsg. It then checks that CloseMsgPipe stops the reading
 * thread and that the pipe can be reopened.
 */
package io.lordefen.plugins.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Short name: see NodeTest.
@RunWith(RobolectricTestRunner.class)
public class PipesTest {
    @Test
    public void messages() throws Exception {
        Node node = NodeExample.started("pipes");
        NodeExample.send(node, "Run|" + Files.writeString(Files.createTempFile("pipes", ".js"),
                "parent.onMessage = msg => { console.log('got ' + msg); parent.send('back ' + msg); }"));
        NodeExample.send(node, "SendPipeMsg|hi|false");
        assertEquals("true", NodeExample.send(node, "IsDone"));
        assertTrue(NodeExample.printed.contains("CallScript OnOutput json:got hi"));
        assertTrue(NodeTest.printed("CallScript OnMsg json:back hi"));
        assertTrue(autoReading());
        NodeExample.send(node, "CloseMsgPipe|false");
        // Up to 100 polls 20 ms apart, about 2 s, for the reading thread to end.
        for (int i = 0; i < 100 && autoReading(); i++) Thread.sleep(20);
        assertTrue(!autoReading());
        NodeExample.send(node, "OpenMsgPipe|false");
        NodeExample.send(node, "SendPipeMsg|again|false");
        assertTrue(NodeTest.printed("CallScript OnMsg json:back again"));
    }

    /**
     * True while any live thread has a frame of class Node$2, which the test takes as the pipe's
     * reader.
     */
    static boolean autoReading() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(Node.class.getName() + "$2")));
    }
}
