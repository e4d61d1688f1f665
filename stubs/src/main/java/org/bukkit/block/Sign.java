// Stand-in for the Bukkit API (org.bukkit.block.Sign): the four text lines of a sign block.
package org.bukkit.block;

public class Sign extends BlockState {
    private final String[] lines;

    Sign(Block block) {
        super(block);
        String[] stored = block.getWorld().getSignLines().get(block.key());
        this.lines = stored != null ? stored.clone() : new String[] {"", "", "", ""};
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) {
            return false;
        }
        block.getWorld().getSignLines().put(block.key(), lines.clone());
        return true;
    }
}
