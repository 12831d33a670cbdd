package com.dorvavia.common.collections;

/**
 * A pool of references with the sole purpose of looking up and returning
 * shared instances of locks.
 * 
 * <h3>Implementation notes</h3>
 * 
 * The returned locks are unique for a combination of the lock reference and
 * the pool, such that:
 * 
 * <p>
 * 
 * <pre>
 * LockReferencePool&lt;String&gt; p = new LockReferencePool&lt;String&gt;();
 * LockReferencePool&lt;String&gt;.Lock l1 = p.get("test");
 * LockReferencePool&lt;String&gt;.Lock l2 = p.get("test");
 * assert l1 == l2;
 * </pre>
 * 
 * <p>
 * 
 * To make a lock only reachable for one scope, a unique private static member
 * should be kept.
 * 
 * <p>
 * 
 * <pre>
 * class DomainObject {
 *     private static final LockReferencePool<String> _lockPool = 
 * 	       new LockReferencePool<String>();
 * 
 *     private final LockReferencePool<String>.Lock _lock;
 * 
 *     public DomainObject(Object lockToken) {
 *         _lock = _lockPool.get(lockToken.toString());
 *     }
 * 
 * }
 * </pre>
 * 
 * The effect of this encapsulation is that while the instance of the domain
 * object referencing the lock lives the lock will be used wherever the
 * matching lock token is used. The lock will disappear automatically when the
 * domain object goes out of scope.
 * 
 * <p>
 * 
 * In other words, {@link Lock}s never need to be explicitly removed from the
 * pool. This removal is automatically protected by maintaining weak
 * references. A locks will disappear automatically once it is de-referenced by
 * all its owners/clients.
 * 
 * @param <E>
 *            the type of the lock references the pool will hold
 */
public class LockReferencePool<E> {
    /**
     * Package-private. Locks are kept only through this weak pool, so the pool alone does not keep
     * them alive.
     */
    WeakReferencePool<LockReferencePool<E>.Lock>
	    _weakPool;

    public LockReferencePool() {
        _weakPool = new WeakReferencePool<LockReferencePool<E>.Lock>();
    }

    public LockReferencePool(int initialCapacity) {
        _weakPool = new WeakReferencePool<LockReferencePool<E>.Lock>(
        	initialCapacity);
    }

    /**
     * Get the lock for this lock reference. Invoking this method on the same
     * lock reference object at two different times of execution will always
     * return the same object. For two different lock reference objects this
     * method will return the same object iff .equals is true for the two lock
     * reference objects.
     * 
     * @param lockReference
     *            the lock reference for which to retrieve the lock
     * @return the lock for this lock reference, shared or unique
     */
    public Lock get(E lockReference) {
        // A new Lock is built on every call and used as the lookup key. Lock equality decides
        // which stored instance the pool returns.
        return _weakPool.get(new Lock(lockReference));
    }

    /**
     * Handle on the shared lock provided by the pool with {@link #get(Object)}.
     * 
     * <p>
     * 
     * Do not implement singleton behavior using the lock directly.
     */
    public class Lock {
        /**
         * The object used to indicated the lock, typically a string, a class
         * instance, or one of the arrays there of, or a recursive array of
         * arrays ...
         */
        private final E _lockReference;

        /**
         * A Lock built directly here is not registered in any pool.
         */
        public Lock(E lockReference) {
            _lockReference = lockReference;
        }

        public LockReferencePool<E> getPool() {
            return LockReferencePool.this;
        }

        /**
         * Get the original object used as a base for the lock.
         */
        public E getLockReference() {
            return _lockReference;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: both depend on the reference and on the pool.
            // LockReferencePool does not override hashCode, so the pool contributes its identity
            // hash. A null reference throws here.
            return _lockReference.hashCode() + getPool().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LockReferencePool<?>.Lock) {
        	// The unchecked cast is harmless because only _lockReference.equals(Object) and
        	// getPool are used.
        	@SuppressWarnings("unchecked")
		LockReferencePool<E>.Lock lock = (LockReferencePool<E>.Lock) obj;

        	// Pools are compared by identity, so equal references in different pools give distinct
        	// locks.
        	return _lockReference.equals(lock._lockReference)
        		&& (getPool() == lock.getPool());
            } else
                return false;
        }

        @Override
        public String toString() {
            return "Lock(" + _lockReference + ")";
        }
    }
}
