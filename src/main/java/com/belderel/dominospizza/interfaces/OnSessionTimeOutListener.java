package com.belderel.dominospizza.interfaces;

/**
 * When the session time out
 */
public interface OnSessionTimeOutListener
{
    /**
     * Takes no arguments and is kept apart from repositoryFailed, so expired sessions get their
     * own handling.
     */
    void sessionTimeOut();

}
