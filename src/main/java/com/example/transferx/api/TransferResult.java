/*
 * Immutable outcome of a transfer that pairs a status with a message. Every success shares one
 * cached instance with an empty message, while each failure is a new object holding its reason.
 * isSuccess looks only at the status.
 */
package com.example.transferx.api;

import org.jetbrains.annotations.NotNull;

/**
 * Result of {@link TransferService#transfer}: a status and, for a failure, the reason.
 */
public final class TransferResult {

    /**
     * Shared because a success carries no per-call data, so success() allocates nothing.
     */
    private static final TransferResult SUCCESS = new TransferResult(TransferStatus.SUCCESS, "");

    private final TransferStatus status;
    private final String message;

    private TransferResult(@NotNull TransferStatus status, @NotNull String message) {
        this.status  = status;
        this.message = message;
    }

    public static @NotNull TransferResult success() {
        return SUCCESS;
    }

    public static @NotNull TransferResult failure(@NotNull TransferStatus status, @NotNull String message) {
        return new TransferResult(status, message);
    }

    public boolean isSuccess()                { return status == TransferStatus.SUCCESS; }
    public @NotNull TransferStatus getStatus() { return status; }
    public @NotNull String getMessage()        { return message; }
}
