/*
 * Keeps a registry of connected clients, each an id, app name and Messenger, so the service can
 * find where to send a reply. add reads the id and app name from a Bundle and appends an entry.
 * getMessenger and getAllId read the entries, while the two delete overloads and Clear remove
 * them. Every method locks the same list, so calls from different threads never interleave on it.
 */
package ru.valvaza.serviceutils;

import android.os.Bundle;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Iterator;

import ru.valvaza.capsutils.CAPSLog;

public class ClientDispatcher {
    /**
     * Every method synchronizes on this list, so it also serves as the lock for the registry.
     */
    private final ArrayList<ClientInfo> listClients = new ArrayList<>();

    public void Clear()
    {
        synchronized (listClients) {
            CAPSLog.e(ClientDispatcher.class, "listCl:" + listClients.size());
            listClients.clear();
        }
    }

    /**
     * Scans in insertion order and returns the Messenger of the first entry with a matching id. If
     * ids repeat, the earliest added wins, and null comes back when nothing matches or the list is
     * empty.
     */
    public Messenger getMessenger(long id)
    {
        synchronized (listClients) {
            try {
                for (ClientInfo cl : listClients) {
                    if (cl.getId() == id) {
                        return cl.getMessenger();
                    }
                }
            } catch (Exception e) {
                CAPSLog.e(ClientDispatcher.class, "Exception:" + e.getMessage());
            }
        }
        return null;
    }

    public long add(Bundle data, Messenger clMessenger)
    {
        // A missing key yields -1, which is also the failure return. For example, a Bundle without
        // idObj gives -1 here and add returns -1.
        long id = data.getLong("ru.valvaza.capsapi.idObj", -1L);
        String appName = data.getString("ru.valvaza.capsapi.appName", "");

        if (id == -1L || appName.isEmpty()) {
            CAPSLog.e(ClientDispatcher.class, "Error input data, appName:" + appName + ", id:" + id);
            return -1L;
        }

        if (clMessenger == null) {
            CAPSLog.e(ClientDispatcher.class, "clMessenger is null, appName:" + appName + ", id:" + id);
            return -1L;
        }

        synchronized (listClients) {
            // This check only logs and never blocks the add. It is a substring match, so a stored
            // name "myapp" matches the input "app", and the same app may end up registered more
            // than once.
            for (ClientInfo cl: listClients) {
                if (cl.getAppName().contains(appName)) {
                    CAPSLog.e(ClientDispatcher.class, "Current connect already exist:" + cl.getAppName()  + ", id:" + cl.getId());
                }
            }

            try {
                listClients.add(new ClientInfo(id, clMessenger, appName));
                CAPSLog.i(ClientDispatcher.class, "Name:" + appName + ", id:" + id);
            } catch (Exception e) {
                CAPSLog.e(ClientDispatcher.class,"Exception, appName:" + appName + ", id:" + id);
                return -1L;
            }
            CAPSLog.i(ClientDispatcher.class, "id:" + id + ", count active connects:" + listClients.size());
            // Returns the caller-supplied id unchanged; no id is generated here.
            return id;
        }
    }

    /**
     * Matches whole names ignoring case, unlike the substring check in add, and removes every
     * entry with that name rather than just the first.
     */
    public void delete(String appName)
    {
        if (appName == null) {
            CAPSLog.e(ClientDispatcher.class, "Error remove connect appName null");
            return;
        }

        synchronized (listClients) {
            try {
                Iterator<ClientInfo> i = listClients.iterator();
                while (i.hasNext()) {
                    ClientInfo cl = i.next();
                    if (cl.getAppName().compareToIgnoreCase(appName) == 0) {
                        CAPSLog.i(ClientDispatcher.class, "Call remove client:" + cl.getAppName() + ", id:" + cl.getId());
                        // Removing through the iterator keeps the loop valid. Calling
                        // listClients.remove inside the loop would throw
                        // ConcurrentModificationException.
                        i.remove();
                    }
                }
                CAPSLog.i(ClientDispatcher.class, "Count active connects:" + listClients.size());
            }
            catch (Exception e)
            {
                CAPSLog.e(ClientDispatcher.class, "Remove client exception:" + e.getMessage());
            }
        }
    }

    /**
     * Removes every entry with this id. Any negative id is refused before the list is locked or
     * touched.
     */
    public void delete(long id)
    {
        if (id < 0) {
            CAPSLog.e(ClientDispatcher.class, "Error remove connect id:" + id);
            return;
        }

        synchronized (listClients) {
            try {
                Iterator<ClientInfo> i = listClients.iterator();
                while (i.hasNext()) {
                    ClientInfo cl = i.next();
                    if (cl.getId() == id) {
                        CAPSLog.i(ClientDispatcher.class, "id:" + id + ", remove client appName:" + cl.getAppName() + ", id:" + cl.getId());
                        i.remove();
                    }
                }
                CAPSLog.i(ClientDispatcher.class, "id:" + id + ", count active connects:" + listClients.size());
            } catch (Exception e) {
                CAPSLog.e(ClientDispatcher.class, "Remove client exception:" + e.getMessage());
            }

            CAPSLog.i(ClientDispatcher.class, "Count active connects:" + listClients.size());
        }
    }

    /**
     * Builds a new list under the lock, so the caller can iterate it afterwards without holding
     * the lock. If an exception occurs, it returns an empty list rather than a partial one.
     */
    public ArrayList<Long> getAllId()
    {
        ArrayList<Long> listClientsId = new ArrayList<>();
        synchronized (listClients) {
            try {
                for (ClientInfo info : listClients) {
                    listClientsId.add(info.id);
                }
            } catch (Exception e) {
                CAPSLog.e(ClientDispatcher.class, "Exception:" + e.getMessage());
                listClientsId.clear();
            }
        }
        return listClientsId;
    }

    /**
     * Each entry is fixed at construction because all three fields are final.
     */
    private static class ClientInfo {
        private final long id;
        private final String appName;
        private final Messenger messenger;

        ClientInfo(long id, Messenger messenger, String appName) {
            this.id = id;
            this.messenger = messenger;
            this.appName = appName;
        }

        public Messenger getMessenger() {
            return messenger;
        }

        public String getAppName() {
            return appName;
        }

        public long getId() {
            return id;
        }
    }
}
