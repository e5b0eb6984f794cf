// Stand-in for Paper's DragType (not Paper's code).
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE, EVEN
}
