// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataType): typed keys of player data.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Boolean> BOOLEAN = () -> Boolean.class;

    /**
     * Bukkit's PersistentDataType also converts to and from its primitive type.
     */
    Class<C> getComplexType();
}
