/*
 * Enumerates the two HTTP request methods, POST and GET.
 */
package com.belderel.dominospizza.interfaces;

/**
 * Http Methods
 */
public enum HttpMethod
{
    POST, GET
}
