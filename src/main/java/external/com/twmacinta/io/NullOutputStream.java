/*
 * Discards every byte written to it. Its only state is the closed flag: close() sets it, and after
 * that flush() and every write overload throw an IOException instead of doing nothing. Calling
 * close() again is allowed and changes nothing.
 */
package external.com.twmacinta.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream that discards all data written to it. Writing or flushing after
 * close() throws an IOException.
 */

public class NullOutputStream extends OutputStream {

    private boolean closed = false;

    public void close() {
        this.closed = true;
    }

    public void flush() throws IOException {
        if (this.closed) {
            this._throwClosed();
        }
    }
    
    private void _throwClosed() throws IOException {
        throw new IOException("This OutputStream has been closed");
    }

    public void write(byte[] b) throws IOException {
        if (this.closed) {
            this._throwClosed();
        }
    }

    public void write(byte[] b, int offset, int len) throws IOException {
        if (this.closed) {
            this._throwClosed();
        }
    }

    public void write(int b) throws IOException {
        if (this.closed) {
            this._throwClosed();
        }
        
    }

}
