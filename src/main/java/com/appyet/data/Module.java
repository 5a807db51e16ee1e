/*
 * A plain holder; ModuleService creates the only instance, with id 1.
 */
package com.appyet.data;

/** One forum the app is set up for. */
public class Module {
    public long id;
    /** The forum's address: its XML-RPC endpoint and the base of its web pages. */
    public String url;
}
