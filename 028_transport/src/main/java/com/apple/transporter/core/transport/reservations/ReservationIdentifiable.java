package com.apple.transporter.core.transport.reservations;

import com.apple.transporter.params.api.ParamCheck;

import javax.annotation.Nonnull;

/**
 * Consistently identifies individual reservations
 */
public interface ReservationIdentifiable {
    /**
     * @return the reservation type
     */
    @Nonnull
    public String getReservationType();

    /**
     * @return the reservation id
     */
    @Nonnull
    public String getReservationId();

    /**
     * Returns true if this reservation is equivalent to the one passed in based on id and type
     * 
     * @param other the reservation to compare to
     * @return true if this reservation is equivalent to the one passed in based on id and type
     */
    default public boolean areEquivalent(@Nonnull final ReservationIdentifiable other) {
        ParamCheck.requireNonNull(other, "other");
        // Both type and id compare case-insensitively, so "ABC" and "abc" name the same
        // reservation. A null type or id on either side throws a NullPointerException rather than
        // returning false.
        return this.getReservationType().equalsIgnoreCase(other.getReservationType()) && this.getReservationId().equalsIgnoreCase(other.getReservationId());
    }
}
