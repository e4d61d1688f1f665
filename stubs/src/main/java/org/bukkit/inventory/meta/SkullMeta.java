// Stand-in for the Bukkit API (org.bukkit.inventory.meta.SkullMeta): a player head's owner.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public void setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
    }

    public OfflinePlayer getOwningPlayer() {
        return owner;
    }
}
