/*
 * A list of the Reader objects found by one listing, with a listener list that is added to every
 * reader when events are switched on and removed when they are switched off.
 */
package com.garneno.jscapi;

import java.util.ArrayList;
import java.util.Iterator;

public class Readers extends ArrayList
{
    private boolean enableEvents;
    private ArrayList listeners;

    Readers()
    {
        listeners = new ArrayList();
    }

    /**
     * Returns the first reader whose name equals name exactly, or null.
     */
    public Reader FindByName(String name)
    {
        Iterator iterator = iterator();
        Reader reader;
        while (iterator.hasNext())
        {
            reader = (Reader)iterator.next();
            if (!reader.getName().equals(name))
                continue;
            return reader;
        }
        return null;
    }

    /**
     * Only a change of state acts, so repeated calls neither start more watchers nor add the
     * listeners twice; readers added to the list afterwards are not touched.
     */
    public void setEnableEvents(boolean enableEvents)
    {
        if (!this.enableEvents && enableEvents)
        {
            this.enableEvents = enableEvents;
            Iterator iterator = iterator();
            while (iterator.hasNext())
            {
                Reader reader = (Reader)iterator.next();
                reader.setEnableEvents(true);
                reader.addListeners(listeners);
            }
        } else
        if (this.enableEvents && !enableEvents)
        {
            this.enableEvents = enableEvents;
            Iterator iterator = iterator();
            while (iterator.hasNext())
            {
                Reader reader = (Reader)iterator.next();
                reader.setEnableEvents(false);
                reader.removeListeners(listeners);
            }
        }
    }

    public boolean isEnableEvents()
    {
        return enableEvents;
    }
}
