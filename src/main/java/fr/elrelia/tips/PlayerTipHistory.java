/*
 * Records how often and when one tip was shown to one player, and decides from a tip's settings
 * whether it may be shown again. A zero in either timestamp means the tip has never been shown.
 * canShow only reads the counters, and recordShow advances them.
 */
package fr.elrelia.tips;

public class PlayerTipHistory {
    
    private String playerId;
    private String tipId;
    private int timesShown;
    private long lastShown;
    private long firstShown;

    /**
     * Creates a fresh record for a tip the player has not seen yet, so all counters start at zero.
     */
    public PlayerTipHistory(String playerId, String tipId) {
        this.playerId = playerId;
        this.tipId = tipId;
        this.timesShown = 0;
        this.lastShown = 0;
        this.firstShown = 0;
    }

    /**
     * Rebuilds a record from stored values, such as a database row.
     */
    public PlayerTipHistory(String playerId, String tipId, int timesShown, long lastShown, long firstShown) {
        this.playerId = playerId;
        this.tipId = tipId;
        this.timesShown = timesShown;
        this.lastShown = lastShown;
        this.firstShown = firstShown;
    }

    /**
     * A disabled tip, or one already shown maxDisplays times, is rejected before any time check.
     * The delay is stored in minutes and converted to milliseconds, so 30 becomes 30 * 60 * 1000 =
     * 1,800,000 ms. A lastShown of zero or less passes at once.
     */
    public boolean canShow(Tip tip) {
        if (!tip.isEnabled()) return false;
        if (timesShown >= tip.getMaxDisplays()) return false;

        long currentTime = System.currentTimeMillis();
        long delayInMs = tip.getDelayBetweenShows() * 60L * 1000L;

        return lastShown <= 0 || (currentTime - lastShown) >= delayInMs;
    }

    /**
     * Both timestamps take the same clock reading. firstShown is set only while it is still zero,
     * so it keeps the time of the first display.
     */
    public void recordShow() {
        long currentTime = System.currentTimeMillis();
        this.timesShown++;
        this.lastShown = currentTime;
        if (this.firstShown == 0) {
            this.firstShown = currentTime;
        }
    }

    public String getPlayerId() { return playerId; }
    public void setPlayerId(String playerId) { this.playerId = playerId; }
    public String getTipId() { return tipId; }
    public void setTipId(String tipId) { this.tipId = tipId; }
    public int getTimesShown() { return timesShown; }
    public void setTimesShown(int timesShown) { this.timesShown = timesShown; }
    public long getLastShown() { return lastShown; }
    public void setLastShown(long lastShown) { this.lastShown = lastShown; }
    public long getFirstShown() { return firstShown; }
    public void setFirstShown(long firstShown) { this.firstShown = firstShown; }

    @Override
    public String toString() {
        return "PlayerTipHistory{" +
                "playerId='" + playerId + '\'' +
                ", tipId='" + tipId + '\'' +
                ", timesShown=" + timesShown +
                ", lastShown=" + lastShown +
                ", firstShown=" + firstShown +
                '}';
    }
}
