package com.apple.transporter.core.auth;

import com.apple.transporter.credential.api.UserClass;

import java.util.function.Supplier;

/**
 * Supplies the user class for the job. This may be set or resolved dynamically.
 */
public interface UserClassSupplier extends Supplier<UserClass> { }
