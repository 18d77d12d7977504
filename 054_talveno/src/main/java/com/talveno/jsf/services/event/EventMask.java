package com.talveno.jsf.services.event;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.event.events.BaseEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Vector;

/**
 * This class represent the event mask for event subscription
 *
 */
public class EventMask
{

    /* the vector of classes */
    private Vector<Class<?>> mask = new Vector<Class<?>>();

    /* creates an empty mask */
    public EventMask()
    {
    }

    //Iterate over all the available event types and load the classes.
    // Then filter the classes to only populate the mask with those that have matching severity
    public EventMask(Event.Severity maximumSeverity) {
        // This scan runs only once, at construction; event classes added later are not picked up.
        this();

        try {
            //Figure out where we are running from, then get the list of classes
            URL location = EventMask.class.getProtectionDomain().getCodeSource().getLocation();

            Class<?> classList[];
            // A directory code source means loose class files; anything else is read as a jar.
            if (new File(location.getFile()).isDirectory()) {
                // Running from a directory, so load the classes from the filesystem
                classList = BootStrap.getClassesFromFilesystem("com.talveno.jsf.services.event.events");
            }
            else {
                //Get it from the jar
                classList = BootStrap.getClassesFromJar(location, "com.talveno.jsf.services.event.events");
            }

                for( Class<?> c : classList ) {
                    try {
                        // getField finds only public fields, so a class without a public static
                        // severity is skipped by the catch below.
                        Field severityField = c.getField("severity");

                        if (severityField != null) {
                            // Reading with a null target works only for a static field; an
                            // instance field throws and the class is skipped.
                            Object o = severityField.get(null);

                            if (o instanceof Event.Severity) {
                                Event.Severity severity = (Event.Severity) o;
                                // Lower ordinal means more severe, so a maximum of WARNING keeps
                                // SEVERE, ERROR and WARNING and drops INFO and the finer levels.
                                if (severity.ordinal() <= maximumSeverity.ordinal()) {
                                    mask.add(c);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        //If we get attribute not found ignore it
                    }
                }

        } catch (Throwable t)
        {
            // Ignored; the mask keeps whatever was added so far
        }

    }


    /**
     * The mask can be constructed with any number of base events.
     *
     * Each object represents the base class for the event.
     *
     * @param events the base class for the events in the mask
     */
    public EventMask(BaseEvent... events)
    {
        this();

        // Only the runtime class of each event instance is stored; duplicates are kept, and
        // EventService counts each copy as one subscription.
        for (BaseEvent e : events)
            this.mask.add(e.getClass());
    }

    /**
     * Add a base event  to the mask
     * @param e the event base class
     */
    public void addEvent(Class<?>e)
    {
        this.mask.add(e);
    }

    /**
     * This is solely intended for use by the EventService
     */
    protected Vector<Class<?>> getEventMask()
    {
        // The live vector is returned, not a copy; EventService stores a copy as the listener's
        // mask, so a later addEvent takes effect when the mask is subscribed again.
        return this.mask;
    }
}
