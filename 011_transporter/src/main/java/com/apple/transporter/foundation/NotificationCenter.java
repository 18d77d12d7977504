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

	private static NotificationCenter _defaultCenter = null;

	public static NotificationCenter defaultCenter() {
		return _defaultCenter;
	}

	static {
		_defaultCenter = new NotificationCenter();
	}

	private Map<String, ObserverRegistrations> _observers;

	private static final Class<?> _notificationSelectorTypes[] = { Notification.class };

	
	public NotificationCenter() {
		_observers = new HashMap<String, ObserverRegistrations>();
	}

	/**
	 * Adds the NotificationObserver to the notification center to receive the specified notification from the given
	 * object, or from all objects if the object is null.
	 * Ownership of the observer is "weak", this notification center will only keep a weak reference to it.
	 * @param observer
	 * @param notificationName
	 * @param object
	 */
	public void addObserver(NotificationObserver observer, String notificationName, Object object) {
		// Observers registered this way must expose a public handleNotification(Notification)
		// method, or registration throws IllegalStateException.
		addObserver(observer, "handleNotification", notificationName, object);
	}

	/**
	 * Adds an observer object to the receiver to get notifications posted with the given name (may be null) 
	 * from the given object (may be null). Upon notification, the observer receives the named method call, 
	 * which must be a public method with a single argument of type Notification.
	 * 
	 * Ownership of the observer and the object is "weak", this notification center will only keep weak references to them.
	 * 
	 * @param observer
	 * @param methodName
	 * @param notificationName
	 * @param object the object to observe, or null to observe all objects with notificationName
	 */
	public void addObserver(Object observer, String methodName, String notificationName, Object object) {
		synchronized (_observers) {
			ObserverRegistrations observers = _notificationObserversWithInsertion(notificationName);
			observers.addObserver(observer, methodName, object);
		}
	}

	
	/**
	 * Posts a notification to the notification center for every registered observer who is interested in it.
	 * Notifications must have a valid name.
	 * @param notification
	 */
	public void postNotification(Notification notification) {
		String notificationName = notification.getName();
		List<ObserverRegistration> interestedObservers = null;
		
		// Only the snapshot of recipients is taken under the lock; dispatch happens outside it, so
		// an observer may add or remove observers while handling a notification without deadlock
		// or a concurrent modification.
		synchronized (_observers) {
			ObserverRegistrations observers = _notificationObservers(notificationName);
			if (observers != null) {
				interestedObservers = observers.getInterestedObservers(notification);	
			}
		}
		
		dispatchNotificationToObservers(interestedObservers,notification);
	}
	
	/**
	 * Posts a notification to the notification center for every registered observer who is interested in it.
	 * @param notificationName
	 * @param object
	 */
	public void postNotification(String notificationName, Object object) {
		postNotification(notificationName, object, null);
	}
	
	
	public void postNotification(String notificationName, Object object, Object context) {
		Notification notification = new Notification(notificationName, object, context);
		postNotification(notification);
	}
	
	/**
	 * Removes the observer from the notification center so that no further messages are sent to it.
	 * @param observer
	 */
	public void removeObserver(Object observer) {
		synchronized (_observers) {
			Collection<ObserverRegistrations> values = _observers.values();
			Iterator<ObserverRegistrations> iterator = values.iterator();
			ObserverRegistrations currentObservers = null;
			while (iterator.hasNext()) {
				currentObservers = iterator.next();
				currentObservers.removeObserver(observer);
			}
		}

		// Runs after the removal pass so names left with no observers are dropped from the map.
		removeUnobserveredNotificationNames();
	}

	private void removeUnobserveredNotificationNames() {
		synchronized (_observers) {
			//Reference copy must be made to avoid CME below.
			Set<String> keySet = new HashSet<String>(_observers.keySet());
			for (String key : keySet) {
				ObserverRegistrations observers = _observers.get(key);
				if (observers.observerCount() == 0) {
					_observers.remove(key);
				}				
			}
		}
	}


	/**
	 * If the object is non-null, the caller is only removed as an observer for that object. 
	 * If the object is null, the operation treats it as a wildcard and the caller is removed for all objects.
	 * @param observer
	 * @param notificationName
	 * @param object
	 */
	public void removeObserver(Object observer, String notificationName, Object object) {

		synchronized (_observers) {
			ObserverRegistrations observers = _notificationObservers(notificationName);

			int count = 0;

			if (observers != null) {
				observers.removeObserver(observer, object);
				count = observers.observerCount();
			}

			// A name with no registrations at all also yields zero, so removing it is harmless.
			if (count == 0) {
				_observers.remove(notificationName);
			}

		}
	}

	@Override
	public String toString() {
		// Prunes empty names first so the printed map shows only live registrations.
		removeUnobserveredNotificationNames();
		synchronized (_observers) {
			return new HashMap<String, ObserverRegistrations>(_observers).toString();
		}
	}

	private void dispatchNotificationToObservers(List<ObserverRegistration> observers, Notification notification) {
		if (observers == null) {
			return;
		}
		Iterator<ObserverRegistration> iterator = observers.iterator();
		ObserverRegistration currentObserver = null;
		while (iterator.hasNext()) {
			currentObserver = iterator.next();
			currentObserver.postNotification(notification);
		}
	}


	private ObserverRegistrations _notificationObservers(String notificationName) {
		ObserverRegistrations observers = _observers.get(notificationName);
		return observers;
	}


	private ObserverRegistrations _notificationObserversWithInsertion(String notificationName) {
		ObserverRegistrations observers = _observers.get(notificationName);
		if (observers == null) {
			observers = new ObserverRegistrations(notificationName,this);
			_observers.put(notificationName,observers);
		}
		return observers;
	}

	/**
	 * Holds every registration for one notification name. Wildcard registrations (object null)
	 * live in a list; object-specific ones are keyed by object in a weak map, and every
	 * registration is also indexed by observer so removal by observer is direct.
	 */
	private class ObserverRegistrations {

		private String _notificationName;
		private List<ObserverRegistration> _observersForAllObjects;
		private Map<Object, List<ObserverRegistration>> _observersByObject;
		private Map<Object, List<ObserverRegistration>> _observersByObserver;
		private ReferenceQueue<Object> _referenceQueue;
		private WeakReference<NotificationCenter> _center;

		public ObserverRegistrations(String notificationName, NotificationCenter notificationCenter) {
			_notificationName = notificationName;

			_observersForAllObjects = new ArrayList<>();
			_observersByObject = new WeakHashMap<Object, List<ObserverRegistration>>();
			_observersByObserver = new WeakHashMap<Object, List<ObserverRegistration>>();
			_referenceQueue = new ReferenceQueue<Object>();
			// The center is held weakly so this holder does not keep its center reachable.
			_center = new WeakReference<NotificationCenter>(notificationCenter);
		}

		/**
		 * Assume getting called in a synchronized on _observers.  
		 * @param notification
		 * @return
		 */
		public List<ObserverRegistration> getInterestedObservers(Notification notification) {
			Object object = notification.getObject();
			removeNullObserversFromAllObjectsList();


			// Copies the list so the caller can iterate after the lock is released.
			List<ObserverRegistration> results = new ArrayList<ObserverRegistration>(_observersForAllObjects);

			if (object == null) {
				return results;
			}

			List<ObserverRegistration> observers = _observersByObject.get(object);
			
			if (observers != null) {
				results.addAll(observers);
			}

			return results;
		}

		public int observerCount() {
			int count =  _observersForAllObjects.size();
			
			// Counts distinct observers with object-specific or wildcard registrations, plus
			// wildcard entries; used only to test for zero.
			count += _observersByObserver.size();
			
			return count;
		}

		private void removeNullObserversFromAllObjectsList() {
			//Small optimization to not spend the effort in looping when nobody needs to be removed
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
			// This reaches back into the center's map while the caller already holds the
			// _observers lock, which is reentrant.
			center.removeUnobserveredNotificationNames();
		}

		/**
		 * Assume getting called in a synchronized on _observers.  
		 * Note that object can be null.
		 */
		public void addObserver(Object observer, String methodName, Object object) {
			// Resolving the method here makes a bad method name fail at registration rather than
			// at dispatch.
			ObserverRegistration addition = new ObserverRegistration(observer,methodName,object,_referenceQueue);
			if (object == null) {
				_observersForAllObjects.add(addition);
			} else {
				List<ObserverRegistration> objectCache = _observersByObject.get(object);
				if (objectCache == null) {
					objectCache = new ArrayList<>();
					_observersByObject.put(object,objectCache);
				}				
				objectCache.add(addition);
			}

			//This is always handled
			List<ObserverRegistration> observerCache = _observersByObserver.get(observer);
			if (observerCache == null) {
				observerCache = new ArrayList<>();
				_observersByObserver.put(observer,observerCache);
			}
			observerCache.add(addition);
		}

		/**
		 * Assume getting called in a synchronized on _observers.  
		 * @param observer
		 */
		public void removeObserver(Object observer) {
			List<ObserverRegistration> observerCache = _observersByObserver.get(observer);
			if (observerCache == null) {
				return;
			}
			
			Iterator<ObserverRegistration> iterator = observerCache.iterator();
			ObserverRegistration currentObserver = null;
			while (iterator.hasNext()) {
				currentObserver = iterator.next();
				Object object = currentObserver.getObject();
				if (object == null) {
					_observersForAllObjects.remove(currentObserver);
				} else {
					List<ObserverRegistration> objectCache = _observersByObject.get(object);
					// Non-null because every object-specific registration was added to this map
					// alongside the observer index.
					objectCache.remove(currentObserver);
					if (objectCache.size() == 0) {
						_observersByObject.remove(object);
					}
				}
			}
			
			_observersByObserver.remove(observer);
		}

		/**
		 * Assume getting called in a synchronized on _observers. 
		 * Note: object can be null.
		 * @param observer
		 * @param object
		 */
		public void removeObserver(Object observer, Object object) {
			if (object == null) {
				removeObserver(observer);
				return;
			}
			
			List<ObserverRegistration> observerCache = null;
			List<ObserverRegistration> objectCache = null;
			//The observer is registered for the object
			
			observerCache = _observersByObserver.get(observer);
			if (observerCache == null) {
				return;
			}
			
			objectCache = _observersByObject.get(object);
			if (objectCache != null) {
				Iterator<ObserverRegistration> iterator = objectCache.iterator();
				ObserverRegistration currentObserver = null;
				while (iterator.hasNext()) {
					currentObserver = iterator.next();
					// Matches by equals, so a distinct but equal observer is also unregistered for
					// this object.
					if (observer.equals(currentObserver.getObserver())) {
						iterator.remove();
						observerCache.remove(currentObserver);
					} 
				}
				if (objectCache.size() == 0) {
					_observersByObject.remove(object);
				}
			} 
			
			if (observerCache.size() == 0) {
				_observersByObserver.remove(observer);
			}
		}

		@Override
		public String toString() {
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

	/**
	 * Keeps the observer and object only through weak references; a collected observer is skipped
	 * on dispatch.
	 */
	private class ObserverRegistration {
		private WeakReference<Object> _observer;
		private WeakReference<Object> _object;
		private Selector _selector;
		private Method _method;

		public ObserverRegistration(Object observer, String methodName, Object object, ReferenceQueue<Object> queue) {
			// Only the observer reference is tied to the queue, so collection of an observer, not
			// of an observed object, triggers the cleanup sweep.
			_observer = new WeakReference<Object>(observer,queue);
			_object = new WeakReference<Object>(object);
			_selector = new Selector(methodName,_notificationSelectorTypes);
			_method = _selector.getMethodOnObject(observer);
			if (_method == null) {
				throw new IllegalStateException("Observer does not implement the specified method: "+methodName+" observer: "+observer);
			}
		}

		public void postNotification(Notification notification) {
			try {
				Object observer = getObserver();
				if (observer != null) {
					_method.invoke(observer, notification);
				} 
			} catch (IllegalArgumentException e) {
				// Checked reflection failures, including exceptions thrown by the observer itself,
				// are rethrown unchecked and stop delivery to the remaining observers.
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
}
