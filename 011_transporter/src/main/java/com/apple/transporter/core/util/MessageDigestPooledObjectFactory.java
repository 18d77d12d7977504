package com.apple.transporter.core.util;

import com.apple.transporter.params.api.ParamCheck;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * MessageDigestPooledObjectFactory, a {@link BasePooledObjectFactory} for use with an object pool that
 * manages {@link MessageDigest} objects.
 */
public class MessageDigestPooledObjectFactory extends BasePooledObjectFactory<MessageDigest> {
	private final String		algorithm;
    
    /**
     * Sole constructor
     * @param algorithm the algorithm to use (e.g. "MD5")
     */
    public MessageDigestPooledObjectFactory(@Nonnull String algorithm) {
    	this.algorithm = ParamCheck.requireNonNullNonEmpty(algorithm, "algorithm");
    }

	/**
	 * @see org.apache.commons.pool2.BasePooledObjectFactory#create()
	 */
	@Override
	public MessageDigest create() {
		try {
			// Each pooled object gets its own digest instance, since MessageDigest instances are
			// not thread-safe.
			return MessageDigest.getInstance(algorithm);
		} catch(NoSuchAlgorithmException nsax) {
			// An unknown algorithm surfaces when the pool first creates an object, not when this
			// factory is built.
			throw new RuntimeException(nsax);
		}
	}

	/**
	 * @see org.apache.commons.pool2.BasePooledObjectFactory#wrap(java.lang.Object)
	 */
	@Override
	public PooledObject<MessageDigest> wrap(MessageDigest digest) {
		return new DefaultPooledObject<>(digest);
	}
	
	public void passivateObject(PooledObject<MessageDigest> pooledObject) {
		// The digest is reset when it is returned to the pool, so the next borrower does not
		// inherit partial input.
		pooledObject.getObject().reset();
	}
}
