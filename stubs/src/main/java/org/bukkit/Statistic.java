// Stand-in for the Bukkit API (org.bukkit.Statistic): the statistics LeaderboardService reads, with
// their kind (untyped, per block, per item, per entity) that getStatistic checks.
package org.bukkit;

public enum Statistic {
    CRAFT_ITEM(Type.ITEM), DAMAGE_DEALT(Type.UNTYPED), DEATHS(Type.UNTYPED), JUMP(Type.UNTYPED),
    KILL_ENTITY(Type.ENTITY), MINE_BLOCK(Type.BLOCK), PLAYER_KILLS(Type.UNTYPED), PLAY_ONE_MINUTE(Type.UNTYPED),
    USE_ITEM(Type.ITEM), WALK_ONE_CM(Type.UNTYPED);

    public enum Type {
        UNTYPED, BLOCK, ITEM, ENTITY
    }

    private final Type type;

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
