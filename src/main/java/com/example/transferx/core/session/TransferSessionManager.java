package com.example.transferx.core.session;

import com.example.transferx.core.config.MainConfig;

import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.jetbrains.annotations.NotNull;

/**
 * Per-player transfer guards: busy while a transfer is under way, a cooldown after each transfer,
 * and a rate limit. Settings are read from {@link MainConfig} at each call, so a reload applies.
 */
public final class TransferSessionManager {

    public enum CheckResult { ALLOWED, BUSY, COOLDOWN, RATE_LIMITED }

    private final MainConfig config;
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();
    /** Times of each player's recorded transfers, oldest first. */
    private final Map<UUID, Deque<Long>> history = new ConcurrentHashMap<>();

    public TransferSessionManager(@NotNull MainConfig config) {
        this.config = config;
    }

    public @NotNull CheckResult canTransfer(@NotNull UUID playerId) {
        if (busy.contains(playerId)) return CheckResult.BUSY;
        Deque<Long> times = history.get(playerId);
        if (times == null || times.isEmpty()) return CheckResult.ALLOWED;

        long now = System.currentTimeMillis();
        if (now - times.getLast() < config.getCooldownSeconds() * 1000L) return CheckResult.COOLDOWN;

        long windowStart = now - config.getRateLimitWindowSeconds() * 1000L;
        times.removeIf(time -> time <= windowStart);
        int max = config.getRateLimitMaxTransfers();
        return max > 0 && times.size() >= max ? CheckResult.RATE_LIMITED : CheckResult.ALLOWED;
    }

    public void markBusy(@NotNull UUID playerId) {
        busy.add(playerId);
    }

    /** Ends the busy state and records the transfer for the cooldown and the rate limit. */
    public void recordTransfer(@NotNull UUID playerId) {
        busy.remove(playerId);
        history.computeIfAbsent(playerId, id -> new ConcurrentLinkedDeque<>()).addLast(System.currentTimeMillis());
    }

    /** Ends the busy state without recording a transfer. */
    public void clearSession(@NotNull UUID playerId) {
        busy.remove(playerId);
    }
}
