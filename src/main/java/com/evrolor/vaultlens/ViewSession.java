/*
 * Keeps one viewer's state for a single view of a target player, and serves as the holder of the
 * Bukkit inventory it creates.
 */
package com.evrolor.vaultlens;

import java.nio.file.Path;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class ViewSession implements InventoryHolder {

  public final UUID viewer;
  public final PlayerTarget target;
  public final ViewKind kind;

  private final Inventory inventory;

  public boolean loading;
  public boolean offline;
  public long nextButtonAt;

  public EditLocks.Lease lease;

  public ItemStack[] contents;
  public OfflineDataReader.RawSnapshot saved;
  public Path backup;

  /**
   * Editing is allowed only while a lease is held, so a null lease means read-only.
   */
  public boolean editable() {
    return lease != null;
  }

  public ViewSession(UUID viewer, PlayerTarget target, ViewKind kind) {
    this.viewer = viewer;
    this.target = target;
    this.kind = kind;
    // Passing this session as owner makes it the inventory's holder. kind.size sets the slot
    // count.
    this.inventory =
        Bukkit.createInventory(
            this,
            kind.size,
            Component.text("VL | " + target.label() + " | " + kind.title));
  }

  @Override
  public Inventory getInventory() {
    return inventory;
  }
}
