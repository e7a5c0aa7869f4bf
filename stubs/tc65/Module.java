/*
 * Stand-in for the TC65 module's connection schemes, named by MicroEmulator's --impl option:
 * registers comm: (serial ports as loopback TCP sockets, CommPort), file: (the flash file system
 * as a folder, FileConnection) and datagram: (UDP taking the module's URLs, UdpConnection).
 */
package tc65;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

import com.siemens.icm.io.file.FileConnection;

public class Module implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("comm", new ConnectorAdapter() {
            public Connection open(String url, int mode, boolean timeouts) throws IOException {
                return CommPort.open(url);
            }
        });
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String url, int mode, boolean timeouts) {
                return new FileConnection(url);
            }
        });
        ImplFactory.registerGCF("datagram", new ConnectorAdapter() {
            public Connection open(String url, int mode, boolean timeouts) throws IOException {
                return new UdpConnection(url);
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
