package com.apple.transporter.core.io;

import com.apple.transporter.params.api.ParamCheck;

import java.nio.ByteBuffer;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Pooled object factory for ByteBuffer.
 */
public class ByteBufferPooledObjectFactory extends BasePooledObjectFactory<ByteBuffer> {
    private final int capacity;

    public ByteBufferPooledObjectFactory(int capacity) {
        super();
        this.capacity = ParamCheck.requireGreaterThanZero(capacity, "capacity");
    }

    @Override
    public ByteBuffer create() {
        // Each pooled buffer is direct, allocated outside the heap with the fixed capacity checked
        // positive at construction.
        return ByteBuffer.allocateDirect(capacity);
    }

    /**
     * Use the default PooledObject implementation.
     * @return a PooledObject wrapping the given instance
     */
    @Override
    public PooledObject<ByteBuffer> wrap(ByteBuffer buffer) {
        return new DefaultPooledObject<>(buffer);
    }

    /**
     * Resets the ByteBuffer before it is returned to the pool.
     * @param pooledObject returned PooledObject for the ByteBuffer to be reset
     */
    @Override
    public void passivateObject(PooledObject<ByteBuffer> pooledObject) {
        // clear() resets position to 0 and limit to capacity so the next borrower gets an empty
        // buffer; the bytes themselves are not zeroed.
        pooledObject.getObject().clear();
    }
}
