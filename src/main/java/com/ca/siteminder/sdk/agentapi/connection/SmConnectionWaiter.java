package com.ca.siteminder.sdk.agentapi.connection;

/**
 * A simple class to use in getting a connection from a server.
 * A thread waits on this class, which when notified can get a
 * connection to a server.
 */
class SmConnectionWaiter {
    private boolean isNotified = false;
    private SmServerConnection m_connection = null;

    synchronized SmServerConnection getConnection() {
        return m_connection;
    }

    synchronized void setConnection(SmServerConnection con) {
        m_connection = con;
    }

    synchronized void setNotified() {
        // Notifies at most once. The flag is never cleared here, so isNotified() stays true after
        // the first call.
        if (!isNotified) { // Prevent notifying the same thread twice
            isNotified = true;
            notify();
        }
    }

    synchronized boolean isNotified() {
        return isNotified;
    }
}
