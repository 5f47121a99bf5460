package io.torberen.torberen_android_framework;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Counts added commands and notifies the listener once the count drops back to zero.
 */
class CommandTracker
{

    interface CommandTerminationListener
    {
        void onAllCommandTerminate(int commandId);
    }

    class CommandEntry
    {
        CommandEntry(int id, String name)
        {
            this.id = id;
        }

        int id;
    }



    private CommandTerminationListener listener;

    private int commandCount = 0;
    private ArrayList<CommandEntry> commands = new java.util.ArrayList<CommandEntry>();

    CommandTracker(CommandTerminationListener listener)
    {
        this.listener = listener;
    }

    void clearListener()
    {
        listener = null;
    }

     /**
      * Each matching call removes its entry and lowers the count, and the listener fires with this
      * id when the count reaches zero. An id that matches nothing still fires the listener if the
      * count is already zero.
      */
     synchronized void terminate(int correlationId)
    {
        Iterator<CommandEntry> iterator = commands.iterator();
        while (iterator.hasNext())
        {
            CommandEntry entry = iterator.next();
            if(entry.id == correlationId)
            {
                commandCount = commandCount - 1;

                iterator.remove();
                if(commandCount != 0)
                    return;
            }
        }

        if(commandCount == 0 )
        {
            listener.onAllCommandTerminate(correlationId);
        }
    }


    /**
     * Duplicate ids are kept as separate entries, each adding one to the count.
     */
    synchronized boolean add(int commandId, String name)
    {
        commandCount = commandCount+1;

        CommandEntry entry = new CommandEntry(commandId, name);
        this.commands.add(entry);

        return true;
    }

}
