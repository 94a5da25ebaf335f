package com.example.transferx.core.route;

/**
 * When a route runs: on every join, or on a player's first join to this server.
 */
public enum RouteTrigger {
    JOIN,
    FIRST_JOIN
}
