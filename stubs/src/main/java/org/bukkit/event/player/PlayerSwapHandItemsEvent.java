// Stand-in for Paper's PlayerSwapHandItemsEvent (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Paper's event is cancellable and carries both hands' items; this one has neither.
 */
public class PlayerSwapHandItemsEvent extends PlayerEvent {
    public PlayerSwapHandItemsEvent(Player player) {
        super(player);
    }
}
