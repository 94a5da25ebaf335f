package com.example.transferx.core.route;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A join route of <code>routes.yml</code>: on its trigger, players who meet all its conditions are
 * sent to its target.
 */
public final class Route {

    private final String id;
    private final RouteTrigger trigger;
    private final String targetId;
    private final int delayTicks;
    private final String message;
    private final List<RouteCondition> conditions;

    public Route(@NotNull String id,
                 @NotNull RouteTrigger trigger,
                 @NotNull String targetId,
                 int delayTicks,
                 @Nullable String message,
                 @NotNull List<RouteCondition> conditions) {
        this.id         = id;
        this.trigger    = trigger;
        this.targetId   = targetId;
        this.delayTicks = delayTicks;
        this.message    = message;
        this.conditions = List.copyOf(conditions);
    }

    public @NotNull String getId()                     { return id; }
    public @NotNull RouteTrigger getTrigger()          { return trigger; }
    public @NotNull String getTargetId()               { return targetId; }
    /** 0 or less means the default delay. */
    public int getDelayTicks()                         { return delayTicks; }
    /** MiniMessage text, or null. */
    public @Nullable String getMessage()               { return message; }
    public @NotNull List<RouteCondition> getConditions() { return conditions; }
}
