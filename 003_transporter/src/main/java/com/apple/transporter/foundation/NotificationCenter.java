/*
 * Delivers named notifications to registered observers by reflection, holding observers and sender
 * objects only through weak references. Each notification name gets an ObserverRegistrations
 * bucket, which indexes every ObserverRegistration three ways: a list for observers of any sender,
 * a weak map keyed by sender, and a weak map keyed by observer that drives removal and counting.
 * Posting snapshots the interested registrations while holding the lock on the name map, then
 * invokes them after releasing it, so callbacks run without that lock held. A shared instance
 * comes from defaultCenter, and separate instances can be built with the public constructor.
 */
package com.apple.transporter.foundation;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class NotificationCenter {
    /**
     * Maps a notification name to its bucket. The map doubles as the monitor guarding every change
     * to the buckets, and a name is dropped once its bucket's observerCount reaches zero.
     */
    private Map<String, ObserverRegistrations> _observers;

    private static NotificationCenter _defaultCenter = null;
    
    static {
        // Built eagerly when the class loads, so defaultCenter returns the same instance on every
        // call.
        _defaultCenter = new NotificationCenter(); 
    }

    public static NotificationCenter defaultCenter() {
        return _defaultCenter;
    }
    
    /**
     * Lookup signature for observer callbacks: the method must be public and take exactly one
     * Notification parameter.
     */
    private static final Class[] _notificationSelectorTypes = new Class[] { Notification.class };
    
    /**
     * Register an object as an observer of a named notification.
     * 
     * @param observer
     * @param notificationName
     * @param object
     */
    public void addObserver(NotificationObserver observer, String notificationName, Object object) {
        // Registers the observer's handleNotification method, which the interface guarantees
        // exists.
        addObserver(observer, NotificationObserver.METHOD_NAME, notificationName, object);
    }
    
    public void addObserver(Object observer, String methodName, String notificationName, Object object) {
        // The bucket is created and the registration added under one lock, so a concurrent post
        // never sees a half-built bucket.
        synchronized (_observers) {
            ObserverRegistrations observers = _notificationObserversWithInsertion(notificationName);
            observers.addObserver(observer, methodName, object);
        }
    }

    /**
     * Post a notification.
     * 
     * @param notification
     */
    public void postNotification(Notification notification) {
        String notificationName = notification.getName();
        List<ObserverRegistration> interestedObservers = null;
        // Only the snapshot is taken under the lock, and delivery happens after it is released.
        // This lets callbacks add or remove observers, and the list being iterated is a copy that
        // those changes do not disturb.
        synchronized (_observers) {
            ObserverRegistrations observers = _notificationObservers(notificationName);
            if (observers != null) {
                // This call may purge collected observers and re-enter
                // removeUnobserveredNotificationNames. That works because Java monitors are
                // reentrant and this thread already holds the lock on _observers.
                interestedObservers = observers.getInterestedObservers(notification);
            }
        }
        dispatchNotificationToObservers(interestedObservers, notification);
    }
    
    /**
     * Post a Notification with the given name and sender.
     * Equivalent to: 
     * <pre>
     * Notification notification = new Notification(notificationName, object);
	 * postNotification(notification);
     * </pre>
     * 
     * @param notificationName
     * @param object
     */
    public void postNotification(String notificationName, Object object) {
    	// Delegates with a null context.
    	postNotification(notificationName, object, null);
    }
    
    
    /**
     * Post a Notification with the given name, sender, and context.
     * Equivalent to: 
     * <pre>
     * Notification notification = new Notification(notificationName, object, context);
	 * postNotification(notification);
     * </pre>
     * 
     * @param notificationName
     * @param object
     * @param context
     */
    public void postNotification(String notificationName, Object object, Object context) {
        Notification notification = new Notification(notificationName, object, context);
        postNotification(notification);
    }

    
    public void removeObserver(Object observer) {
        synchronized (_observers) {
            // Removes the observer from every name's bucket, covering both its any-sender and
            // per-sender registrations.
            Collection<ObserverRegistrations> values = _observers.values();
            Iterator<ObserverRegistrations> iterator = values.iterator();
            ObserverRegistrations currentObservers = null;
            while (iterator.hasNext()) {
                currentObservers = iterator.next();
                currentObservers.removeObserver(observer);
            }
        }
        // Empty buckets are pruned in a separate locked pass after the removal loop has released
        // the lock.
        removeUnobserveredNotificationNames();
    }

    private void removeUnobserveredNotificationNames() {
        synchronized (_observers) {
            // Iterates a copy of the keys so that removing entries inside the loop does not
            // invalidate the iteration.
            Set<String> keySet = new HashSet<String>(_observers.keySet());
            for (String key : keySet) {
                ObserverRegistrations observers = _observers.get(key);
                // A count of zero means the bucket has no any-sender registrations and no live
                // observer keys, so the name can be forgotten.
                if (observers.observerCount() == 0) {
                    _observers.remove(key);
                }
            }
        }
    }

    /**
     * With a null object this removes every registration of the observer for this name; otherwise
     * only those tied to that sender are removed.
     */
    public void removeObserver(Object observer, String notificationName, Object object) {
        synchronized (_observers) {
            ObserverRegistrations observers = _notificationObservers(notificationName);
            int count = 0;
            if (observers != null) {
                observers.removeObserver(observer, object);
                count = observers.observerCount();
            }
            // The count also stays zero when no bucket exists for the name, in which case the
            // remove does nothing.
            if (count == 0) {
                _observers.remove(notificationName);
            }
        }
    }
    
    public NotificationCenter () {
    	_observers = new HashMap<String, ObserverRegistrations>();
    }
    
    @Override
    public String toString() {
        // Prunes empty names first so the printed map lists only names that still have observers.
        removeUnobserveredNotificationNames();
        
        synchronized (_observers) {
            // A copy is printed because each bucket's toString runs the collected-observer sweep,
            // which can remove entries from the live _observers map. Iterating that map while it
            // changes would break the iteration.
            return new HashMap<String, ObserverRegistrations>(_observers).toString();
        }
    }

        
    private void dispatchNotificationToObservers(List<ObserverRegistration> observers, Notification notification) {
        // A null list means no bucket existed for the name when posting began.
        if (observers == null) {
            return;
        }
        Iterator<ObserverRegistration> iterator = observers.iterator();
        ObserverRegistration currentObserver = null;
        while (iterator.hasNext()) {
            currentObserver = iterator.next();
            // Registrations whose observer has been collected are skipped. If an observer throws,
            // the wrapped exception propagates out of postNotification and the observers after it
            // in the list are not called.
            currentObserver.postNotification(notification);
        }
    }
    
    private ObserverRegistrations _notificationObservers(String notificationName) {
        ObserverRegistrations observers = _observers.get(notificationName);
        return observers;
    }
    
  
    /**
     * Caller must hold the lock on _observers; a bucket is created on first registration for a
     * name.
     */
    private ObserverRegistrations _notificationObserversWithInsertion(String notificationName) {
        ObserverRegistrations observers = _observers.get(notificationName);
        if (observers == null) {
            observers = new ObserverRegistrations(notificationName, this);
            _observers.put(notificationName, observers);
        }
        return observers;
    }
    
    private class ObserverRegistration {
        private WeakReference<Object> _observer;
        private WeakReference<Object> _object;
        private Selector _selector;
        private Method _method;
        
        public ObserverRegistration(Object observer, String methodName, Object object, ReferenceQueue<Object> queue) {
            // The observer reference is tied to the bucket's queue, so the collection of an
            // observer is signalled to the sweep. The sender reference is not queued.
            _observer = new WeakReference<Object>(observer, queue);
            _object = new WeakReference<Object>(object);
            _selector = new Selector(methodName, _notificationSelectorTypes);
            // The method is resolved once here and reused on every delivery. A missing or
            // non-public one-argument Notification method fails at registration time rather than
            // at post time.
            _method = _selector.getMethodOnObject(observer);
            if (_method == null) {
                throw new IllegalStateException("Observer does not implement the specified method: " + methodName + " observer: " + observer);
            }
        }
        
        public void postNotification(Notification notification) {
            try {
                Object observer = getObserver();
                if (observer != null) {
                    // The resolved method is invoked with the notification as its single argument.
                    _method.invoke(observer, notification);
                }
            } catch (IllegalArgumentException e) {
                // Checked reflection failures are rethrown unchecked. For
                // InvocationTargetException, the observer's own exception sits two levels down in
                // the cause chain.
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

        public Object getObserver() {
            return _observer.get();
        }
        
        public Object getObject() {
            return _object.get();
        }
        
        public Selector getSelector() {
            return _selector;
        }
        
        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder("[");
            Object observer = _observer.get();
            buffer.append(observer);
            buffer.append(" ");
            buffer.append(_selector.getName());
            buffer.append("()]");
            return buffer.toString();
        }

    }
    
    /**
     * Holds every registration for one notification name and keeps its three indexes consistent on
     * add and remove.
     */
    private class ObserverRegistrations {
        /**
         * The notification name of these registrations.
         */
        private String _notificationName; 
        
        /**
         * Observers that receive notifications from all named objects.
         */
        private List<ObserverRegistration> _observersForAllObjects;
        
        /**
         * Observers that receive notifications from the keyed objects.
         */
        private Map<Object, List<ObserverRegistration>> _observersByObject;
        
        /**
         * All registrations, keyed by their observer.
         */
        private Map<Object, List<ObserverRegistration>> _observersByObserver;
        /**
         * Weak, so a bucket does not keep its center reachable. It is used only to ask the center
         * to prune empty names after a sweep.
         */
        private WeakReference<NotificationCenter> _center;
        /**
         * Receives observer references after their observers are garbage-collected. It is polled
         * as a cheap signal that a sweep is worth doing.
         */
        private ReferenceQueue<Object> _referenceQueue;
        
        /**
         * Constructor
         */
        public ObserverRegistrations(String notificationName, NotificationCenter notificationCenter) {
            _notificationName = notificationName;
            _observersForAllObjects = new ArrayList<ObserverRegistration>();
            _observersByObject = new WeakHashMap<Object, List<ObserverRegistration>>();
            _observersByObserver = new WeakHashMap<Object, List<ObserverRegistration>>();
            _referenceQueue = new ReferenceQueue<Object>();
            _center = new WeakReference<NotificationCenter>(notificationCenter);
        }
        
        public List<ObserverRegistration> getInterestedObservers(Notification notification) {
            Object object = notification.getObject();
            // Purges dead registrations before the snapshot is copied.
            removeNullObserversFromAllObjectsList();
            List<ObserverRegistration> results = new ArrayList<ObserverRegistration>(_observersForAllObjects);
            // A notification with a null sender reaches only any-sender observers; observers
            // registered for a specific sender never receive it.
            if (object == null)
                return results;
            // The WeakHashMap lookup uses the sender's equals and hashCode, so two equal but
            // distinct senders share one list of registrations.
            List<ObserverRegistration> observers = _observersByObject.get(object);
            if (observers != null) {
                results.addAll(observers);
            }
            return results;
        }
        
        public int observerCount() {
            // Example: observer A registered twice for any sender and observer B registered once
            // for one sender gives 2 from the list plus 2 observer keys, a count of 4.
            int count = _observersForAllObjects.size();
            count += _observersByObserver.size();
            return count;
        }
        
        private void removeNullObserversFromAllObjectsList() {
            // Polling takes just one queued reference, but a single hit triggers a full sweep of
            // both sender indexes. References still queued only trigger later sweeps.
            Reference<? extends Object> reference = _referenceQueue.poll();
            if (reference == null) {
                return;
            }
            Iterator<ObserverRegistration> iterator = _observersForAllObjects.iterator();
            while (iterator.hasNext()) {
                ObserverRegistration registration = iterator.next();
                if (registration.getObserver() == null) {
                    iterator.remove();
                }
            }
            // Per-sender lists emptied by the sweep are removed. The by-observer map is not swept
            // here because WeakHashMap drops collected keys itself.
            Iterator<List<ObserverRegistration>> objectLists = _observersByObject.values().iterator();
            while (objectLists.hasNext()) {
                List<ObserverRegistration> objectCache = objectLists.next();
                Iterator<ObserverRegistration> objectIterator = objectCache.iterator();
                while (objectIterator.hasNext()) {
                    if (objectIterator.next().getObserver() == null) {
                        objectIterator.remove();
                    }
                }
                if (objectCache.size() == 0) {
                    objectLists.remove();
                }
            }
            NotificationCenter center = _center.get();
            if (center == null) {
                return;
            }
            // Lets the center drop this bucket if the sweep left it empty. This re-enters the lock
            // on _observers, which the calling thread already holds.
            center.removeUnobserveredNotificationNames();
        }
        
        public void addObserver(Object observer, String methodName, Object object) {
            // The constructor may throw before any index is touched, so a failed registration
            // leaves the indexes unchanged.
            ObserverRegistration addition = new ObserverRegistration(observer, methodName, object, _referenceQueue);
            // A null object means the observer wants this name from any sender.
            if (object == null) {
                _observersForAllObjects.add(addition);
            } else {
                List<ObserverRegistration> objectCache = _observersByObject.get(object);
                if (objectCache == null) {
                    objectCache = new ArrayList<ObserverRegistration>();
                    _observersByObject.put(object, objectCache);
                }
                objectCache.add(addition);
            }
            // Every registration is also indexed by observer. Duplicates are not merged:
            // registering the same observer and method twice yields two entries, and the observer
            // is called twice per post.
            List<ObserverRegistration> observerCache = _observersByObserver.get(observer);
            if (observerCache == null) {
                observerCache = new ArrayList<ObserverRegistration>();
                _observersByObserver.put(observer, observerCache);
            }
            observerCache.add(addition);
        }
        
        public void removeObserver(Object observer) {
            List<ObserverRegistration> observerCache = _observersByObserver.get(observer);
            if (observerCache == null) {
                return;
            } 
            Iterator<ObserverRegistration> iterator = observerCache.iterator();
            ObserverRegistration currentObserver = null;
            while (iterator.hasNext()) {
                currentObserver = iterator.next();
                // If the sender was collected, getObject returns null. The remove then finds
                // nothing in the any-sender list, and the per-sender entry has already left the
                // weak map.
                Object object = currentObserver.getObject();
                if (object == null) {
                    _observersForAllObjects.remove(currentObserver);
                } else {
                    List<ObserverRegistration> objectCache = _observersByObject.get(object);
                    // The list exists here because the sender is still reachable and its
                    // registration was added under that key.
                    objectCache.remove(currentObserver);
                    if (objectCache.size() == 0) {
                        _observersByObject.remove(object);
                    }
                }
            }
            _observersByObserver.remove(observer);
       }
        
        public void removeObserver(Object observer, Object object) {
            // A null object means removing the observer for every sender, including its per-sender
            // registrations.
            if (object == null) {
                removeObserver(observer);
                return;
            }
            List<ObserverRegistration> observerCache = _observersByObserver.get(observer);
            if (observerCache == null) {
                return;
            } 
            
            List<ObserverRegistration> objectCache = _observersByObject.get(object);
            if (objectCache != null) {
                Iterator<ObserverRegistration> iterator = objectCache.iterator();
                ObserverRegistration currentObserver = null;
                while (iterator.hasNext()) {
                    currentObserver = iterator.next();
                    // Matches by the observer's equals and removes only this sender's
                    // registrations. The observer's any-sender registrations remain.
                    if (observer.equals(currentObserver.getObserver())) {
                        iterator.remove();
                        observerCache.remove(currentObserver);
                    }
                }
                if (objectCache.size() == 0) {
                    _observersByObject.remove(object);
                }
            }
            // Drops the observer key once none of its registrations remain, so observerCount stops
            // counting it.
            if (observerCache.size() == 0) {
                _observersByObserver.remove(observer);
            }
        }
        
        @Override
        public String toString() {
            // Sweeps first so the printed lists omit collected observers.
            removeNullObserversFromAllObjectsList();
        
            StringBuilder buffer = new StringBuilder("NAME: ");
            buffer.append(_notificationName);
            buffer.append(", ALL: ");
            buffer.append(_observersForAllObjects.toString());
            buffer.append(", OBJECT: ");
            buffer.append(_observersByObject.toString());
            return buffer.toString();
        }
        
    }
    
}
