package com.jalrenor.bh.exception;

import lombok.NonNull;

/**
 * Exception indicating any issue during the locking process.
 * <p>
 * This exception is typically used to signal errors that occur while attempting
 * to lock a release bundle, such as being unable to lock the bundle, failing
 * to obtain a lock tag, or encountering unexpected issues during the locking operation.
 */
public class BundleLockException extends RuntimeException {

  /**
   * Constructs a new {@code BundleLockException} with the specified detail message.
   *
   * @param message The detail message explaining the exception.
   */
  public BundleLockException(@NonNull String message) {
    // Lombok's null check runs right after this super call, so a null message throws
    // NullPointerException instead of producing this exception.
    super(message);
  }

  /**
   * Constructs a new {@code BundleLockException} with the specified detail message
   * and the cause of the exception.
   *
   * @param message The detail message explaining the exception.
   * @param cause   The cause of the exception.
   */
  public BundleLockException(@NonNull String message, @NonNull Throwable cause) {
    // A null cause is rejected the same way; use the one-argument constructor when there is no
    // cause.
    super(message, cause);
  }
}
