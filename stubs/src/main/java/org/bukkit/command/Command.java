// Stand-in for Paper's Command (not Paper's code).
package org.bukkit.command;

public abstract class Command {
}
