package com.talveno.jsf.services.event;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.events.PrivateError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The event service allow for the publication and subscription of arbitrary events.
 *
 * <p>Subscribers will receive only those events they want to receive. The subscription can be changed to stop or update
 * the content being received.
 *
 */

public class EventService implements Service
{

    /* this map holds the dispatcher of each event listener */
    private HashMap<EventListener, EventDispatcher> eventListeners;

    /* this map holds the event mask of each event listener */
    private HashMap<EventListener, Vector<Class<?>>> eventMasks;

    /* this map carry the event subsription signup for the subscribers */
    private HashMap<Class<?>, Integer> eventSubscription;

    /* this variable stores the initial events */
    private Vector<Event> initialEvents;

    /* the event service is analyzing initial events... */
    private boolean initialCollection;

    /* (performance) tracking this instance save us from having to go through the bootstrap when called */
    private static EventService eventService;

    /**
     * This routine is the method to publish any event in the system. The base should be according to event package;
     * additional info must be passed as 'details'; for a detailed description of those details, please refer to the
     * event structure.
     *
     * @param base the event base class
     * @param eventInfo the details of the event
     */
    public static void publishEvent(Class<?> base, Object... eventInfo)
    {
        // The cached instance skips the BootStrap lookup; it is set by init or by the first
        // successful lookup below.
        if( eventService != null )
            eventService._publishEvent(base, eventInfo);
        else
        {
            eventService = (EventService) BootStrap.getInstance().getService(EventService.class);
            if( eventService != null )
                eventService._publishEvent(base, eventInfo);
            else
                System.err.println(Arrays.toString(eventInfo));
        }

        // Terminates the session, if we are out of memory
        if( base == PrivateError.class && eventInfo.length > 0 && eventInfo[0] instanceof OutOfMemoryError )
            try
            {
                BootStrap.getInstance().stopServices();
                Thread.sleep(5000);
                System.exit(0);
            } catch (Throwable t)
            {
            }
    }

    /**
     * This method postpone actual publication until initial collection is over (i.e all of the events that happened at
     * start up).
     */
    protected void _publishEvent(Class<?> base, Object... eventInfo)
    {
        // While initial collection runs, every event is kept whether or not anyone subscribes;
        // afterwards, classes with no subscriber are dropped before the Event is built.
        if( (initialCollection == false) && (eventSubscription.get(base) == null) )
            return;

        try
        {
            // The event class must declare static type and severity fields; if they are missing or
            // unreadable, the event is silently dropped.
            Event.Type type = (Event.Type)base.getField("type").get(base);
            Event.Severity severity = (Event.Severity)base.getField("severity").get(base);
            Event event = new Event(base, type, severity, eventInfo);
            // Buffered events wait for startPublishing, which delivers them to whoever is
            // subscribed at that time.
            if( initialCollection == true )
                initialEvents.add(event);
            else
                publishEvent(event);
        } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e)
        {
        }
    }

    /**
     * This method is used to publish an event.
     *
     * @param event the event to send.
     */
    public void publishEvent(Event event)
    {
        synchronized( this.eventListeners )
        {
            // Each dispatcher filters by its own listener's mask, so this just offers the event to
            // every listener.
            for (EventListener listener : this.eventListeners.keySet())
            {
                EventDispatcher dispatcher = this.eventListeners.get(listener);
                if( dispatcher != null )
                    dispatcher.add(event);
            }
        }
    }

    /**
     * Return true if the provided listener is subscribed to the service.
     * @param listener the listener for the subscribtion
     *
     * @return true if subcribed
     */
    public boolean isSubscribed(EventListener listener)
    {
        boolean result = false;
        synchronized( this.eventListeners )
        {
            EventDispatcher exists = this.eventListeners.get(listener);
            if( (listener != null) && (exists != null) )
                result = true;
        }
        return result;
    }

    /**
     * This method is used to subscribe for event notification.
     *
     * @param listener the event listener
     * @param eventMask the event mask for the listener
     */
    public void subscribe(EventListener listener, EventMask eventMask)
    {
        synchronized( this.eventListeners )
        {
            /* if no any subscription...create it */
            EventDispatcher old = this.eventListeners.get(listener);
            // On resubscribe, the old mask's counts are released first, so a class counted in both
            // masks is not counted twice.
            if( old != null )
            {
                Vector<Class<?>> oldMask = this.eventMasks.get(listener);
                if( oldMask != null )
                    for (Class<?> e : oldMask)
                    {
                        Integer i = this.eventSubscription.get(e);
                        if( i != null )
                        {
                            i--;
                            // A count reaching zero removes the entry, so _publishEvent can use
                            // null to mean no subscriber.
                            if( i == 0 )
                                this.eventSubscription.remove(e);
                            else
                                this.eventSubscription.put(e, i);
                        }
                    }
            } else
            {
                // A new listener gets its own dispatcher thread at once, even if eventMask is
                // null.
                this.eventListeners.put(listener, new EventDispatcher(listener));
            }

            /* translating the event class mask into the subscription */
            if( eventMask != null )
            {
                for (Class<?> e : eventMask.getEventMask())
                {
                    Integer i = this.eventSubscription.get(e);
                    if( i != null )
                        this.eventSubscription.put(e, i + 1);
                    else
                        this.eventSubscription.put(e, new Integer(1));
                }
                // A copy of the mask object's vector is stored.
                this.eventMasks.put(listener, new Vector<Class<?>>(eventMask.getEventMask()));
            } else
                this.eventMasks.remove(listener);
        }
    }

    /**
     * this method is used to unsubscribe from notifications
     *
     * @param listener the event listener to unsubscribe
     */
    public void unsubscribe(EventListener listener)
    {
        EventDispatcher old = null;
        synchronized( this.eventListeners )
        {
            Vector<Class<?>> oldMask = this.eventMasks.get(listener);
            if( oldMask != null )
                for (Class<?> e : oldMask)
                {
                    Integer i = this.eventSubscription.get(e);
                    if( i != null )
                    {
                        i--;
                        if( i == 0 )
                            this.eventSubscription.remove(e);
                        else
                            this.eventSubscription.put(e, i);
                    }
                }

            // The dispatcher is stopped outside the lock, so stopping its thread does not hold up
            // other subscribers.
            old = this.eventListeners.remove(listener);
            this.eventMasks.remove(listener);
        }
        if( old != null )
            old.stop();
    }

    // --- Service --- //

    /**
     * @see Service init()
     */
    @Override
    public void init()
    {
        this.eventListeners = new HashMap<EventListener, EventDispatcher>();
        this.eventSubscription = new HashMap<Class<?>, Integer>();
        this.eventMasks = new HashMap<EventListener, Vector<Class<?>>>();

        // Setting the static here makes the init-time instance the one used by publishEvent.
        eventService = this;
        this.initialEvents = new Vector<Event>();
        this.initialCollection = true;
    }

    /**
     * @see Service pause()
     */
    @Override
    public void pause()
    {
    }

    /**
     * @see Service start()
     */
    @Override
    public void start()
    {
    }

    /**
     * When this method is called, the initial events are published. They are send to all of the interested subscribers
     * at the same time.
     */
    public void startPublishing()
    {
        // The flag is cleared before the buffer is drained; events published from then on skip the
        // buffer and go straight to listeners.
        this.initialCollection = false;
        synchronized( this.initialEvents )
        {
            if( this.initialEvents.size() != 0 )
            {
                for (Event e : this.initialEvents)
                    this.publishEvent(e);
                this.initialEvents.clear();
            }
        }
    }

    /**
     * @see Service stop()
     */
    @Override
    public void stop()
    {
    }

    /* queues the events of one listener and delivers them on its own daemon thread */
    private class EventDispatcher
    {

        private BlockingQueue<Event> eventQueue;

        private EventListener listener;

        private Thread eventPublisher;

        private boolean running;

        EventDispatcher(EventListener listener)
        {
            this.eventQueue = new LinkedBlockingQueue<Event>();

            this.listener = listener;
            this.running = true;
            this.eventPublisher = new Thread("Event publisher: " + listener)
            {
                @Override
                public void run()
                {
                    publishEvents();
                }
            };
            this.eventPublisher.setDaemon(true);
            this.eventPublisher.start();
        }

        private void add(Event event)
        {
            // The mask is looked up on every event, so a resubscribe changes filtering without a
            // new dispatcher.
            Vector<Class<?>> mask = eventMasks.get(listener);
            if( mask != null && mask.contains(event.getBase()) )
                this.eventQueue.add(event);
        }

        private void stop()
        {
            // Queued events that have not been delivered are discarded.
            this.running = false;
            this.eventPublisher.interrupt();
            this.eventQueue.clear();
        }

        private void publishEvents()
        {
            while (this.running)
            {
                try
                {
                    // take blocks until an event arrives; the interrupt from stop ends the loop.
                    this.listener.eventOccured(this.eventQueue.take());
                } catch (InterruptedException e)
                {
                    this.running = false;
                    break;
                } catch (Throwable t)
                {
                }
                // we intercept any exception that the client application can throw
            }
        }
    }

    /**
     * @see Service healthCheck()
     */
    @Override
    public void healthCheck()
    {
    }

    /**
     * @see Service getAdvertisedCapability()
     */
    @Override
    public String getAdvertisedCapability()
    {
        return this.getClass().getSimpleName();
    }
}
