// Stand-in for Paper's PlayerConnection (not Paper's code): false once that login's player has left.
package io.papermc.paper.connection;

public interface PlayerConnection {
    boolean isConnected();
}
