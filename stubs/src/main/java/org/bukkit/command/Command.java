package org.bukkit.command;

/** Stand-in for Bukkit's Command: here only its usage text. */
public abstract class Command {

    private final String usage;

    protected Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() { return usage; }
}
