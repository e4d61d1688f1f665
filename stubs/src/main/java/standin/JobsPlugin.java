// Stand-in for Jobs Reborn: the host-side "Jobs" plugin of the stand-in server. Its jobs come from
// jobs.yml (in stubs/); breaking or placing a paid block gives the job's income (through the Vault
// economy), experience (levels) and points. /jobs browse lists them.
package standin;

import com.gamingmesh.jobs.Jobs;
import com.gamingmesh.jobs.PlayerManager;
import com.gamingmesh.jobs.container.ActionType;
import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobInfo;
import com.gamingmesh.jobs.container.JobProgression;
import com.gamingmesh.jobs.container.JobsPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class JobsPlugin extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        YamlConfiguration data = new YamlConfiguration();
        // The jobs come from a resource on the class path, not from configuration files in the
        // plugin's data folder, where Jobs Reborn keeps them.
        try (InputStream in = StandInServer.class.getResourceAsStream("/jobs.yml")) {
            data.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("jobs.yml missing", e);
        }
        List<Job> jobs = new ArrayList<>();
        ConfigurationSection section = data.getConfigurationSection("jobs");
        for (String name : section.getKeys(false)) {
            int maxLevel = section.getInt(name + ".max-level", 50);
            Map<ActionType, List<JobInfo>> infos = new EnumMap<>(ActionType.class);
            for (ActionType type : ActionType.values()) {
                ConfigurationSection paid = section.getConfigurationSection(name + ".actions." + type.getName());
                for (String target : paid == null ? List.<String>of() : paid.getKeys(false)) {
                    infos.computeIfAbsent(type, t -> new ArrayList<>()).add(new JobInfo(target,
                        paid.getDouble(target + ".income", 0), paid.getDouble(target + ".experience", 0),
                        paid.getDouble(target + ".points", 0), maxLevel));
                }
            }
            jobs.add(new Job(name, section.getString(name + ".short-name", name.substring(0, 1)),
                section.getString(name + ".description", ""), maxLevel, infos));
        }
        Jobs.setPlugin(this, jobs, data.getInt("max-jobs", 3));
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("jobs").setExecutor((sender, command, label, args) -> browse(sender, args));
        getLogger().info(jobs.size() + " jobs loaded");
    }

    @Override
    public void onDisable() {
        Jobs.setPlugin(null, List.of(), 0);
    }

    private boolean browse(CommandSender sender, String[] args) {
        // Only browse is answered here, as a plain chat list; any other argument gives the usage
        // line, whereas Jobs Reborn also takes subcommands such as join, leave and stats.
        if (args.length == 0 || !args[0].equalsIgnoreCase("browse")) {
            sender.sendMessage("Usage: /jobs browse");
            return true;
        }
        sender.sendMessage("Available jobs:");
        for (Job job : Jobs.getJobs()) {
            sender.sendMessage(" - " + job.getName() + ": " + job.getDescription() + " (max level " + job.getMaxLevel() + ")");
        }
        return true;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        pay(event.getPlayer(), ActionType.BREAK, event.getBlock().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        pay(event.getPlayer(), ActionType.PLACE, event.getBlock().getType());
    }

    private void pay(Player player, ActionType type, Material material) {
        PlayerManager manager = Jobs.getPlayerManager();
        JobsPlayer jobsPlayer = manager.getJobsPlayer(player.getUniqueId());
        RegisteredServiceProvider<Economy> economy = getServer().getServicesManager().getRegistration(Economy.class);
        for (JobProgression progression : jobsPlayer == null ? List.<JobProgression>of() : jobsPlayer.getJobProgression()) {
            for (JobInfo info : progression.getJob().getJobInfo(type)) {
                if (info.getName().equals(material.name())) {
                    int jobCount = jobsPlayer.getJobProgression().size();
                    int max = manager.getMaxJobs(jobsPlayer);
                    if (economy != null) {
                        economy.getProvider().depositPlayer(player, info.getIncome(progression.getLevel(), jobCount, max));
                    }
                    progression.addExperience(info.getExperience(progression.getLevel(), jobCount, max));
                    jobsPlayer.getPointsData().addPoints(info.getPoints(progression.getLevel(), jobCount, max));
                }
            }
        }
    }
}
