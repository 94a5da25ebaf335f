package com.example.transferx.api;

/**
 * Outcome of a transfer request.
 */
public enum TransferStatus {
    SUCCESS,
    TARGET_NOT_FOUND,
    TARGET_DISABLED,
    PLAYER_BUSY,
    COOLDOWN_ACTIVE,
    /** The server has no Player#transfer (Paper 1.20.5+ is needed). */
    NOT_SUPPORTED,
    /** Player#transfer threw. */
    TRANSFER_FAILED
}
