/* Stand-in for android.net.LocalSocket, which Robolectric does not implement: a shadow over Java's
 * Unix-domain SocketChannel (a FILESYSTEM name is the socket's path; as on Android, it stays connected once
 * closed), registered in robolectric.properties. */
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;
    private final ByteBuffer received = ByteBuffer.allocate(65536).limit(0);
    private int timeout;
    private boolean ended;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Takes every name as a filesystem path and ignores the address's namespace, whereas
        // Android resolves the name in the address's namespace, ABSTRACT by default.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.getName()));
        channel.configureBlocking(false);
    }

    @Implementation
    protected void setSoTimeout(int n) {
        timeout = n;
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null;
    }

    @Implementation
    protected boolean isClosed() {
        return channel != null && !channel.isOpen();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public synchronized int available() throws IOException {
                if (!received.hasRemaining()) {
                    ended = channel.read(received.clear()) < 0;
                    received.flip();
                }
                return received.remaining();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n;
                for (long end = System.currentTimeMillis() + timeout; (n = available()) == 0 && !ended; Thread.onSpinWait()) {
                    if (timeout > 0 && System.currentTimeMillis() > end) throw new SocketTimeoutException();
                }
                if (n == 0) return -1;
                received.get(b, off, n = Math.min(len, n));
                return n;
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                for (ByteBuffer data = ByteBuffer.wrap(b, off, len); data.hasRemaining(); ) channel.write(data);
            }

            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }
        };
    }
}
