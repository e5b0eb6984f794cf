// Stand-in for Paper's AsyncPlayerPreLoginEvent (not Paper's code): a login that a listener may refuse.
package org.bukkit.event.player;

import java.util.UUID;

import io.papermc.paper.connection.PlayerConnection;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    /**
     * Only two of Paper's results; Paper also has KICK_FULL, KICK_BANNED and KICK_WHITELIST.
     */
    public enum Result { ALLOWED, KICK_OTHER }

    private final UUID id;
    private final PlayerConnection connection;
    private Result result = Result.ALLOWED;
    private Component message;

    public AsyncPlayerPreLoginEvent(UUID id, PlayerConnection connection) {
        this.id = id;
        this.connection = connection;
    }

    public UUID getUniqueId() {
        return id;
    }

    public PlayerConnection getConnection() {
        return connection;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return message;
    }
}
