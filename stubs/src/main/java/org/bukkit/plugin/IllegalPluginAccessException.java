// Stand-in for Paper's IllegalPluginAccessException (not Paper's code): a disabled plug-in asked for something.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
