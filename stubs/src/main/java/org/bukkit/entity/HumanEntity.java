// Stand-in for Paper's HumanEntity (not Paper's code): what clicks a menu; every one here is a Player.
package org.bukkit.entity;

public interface HumanEntity {
}
