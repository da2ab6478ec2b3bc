package com.belderel.dominospizza.interfaces;

/**
 * When the repository returns an error this "listener" needs to be implemented
 */
public interface OnRepositoryFailedListener
{
    /**
     * Receives the error message text describing why the repository request failed.
     */
    void repositoryFailed(String errorMessage);
}
