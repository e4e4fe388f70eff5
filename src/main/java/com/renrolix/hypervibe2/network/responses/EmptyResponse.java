/*
 * Declares no fields or methods, so no response data is read into it.
 */
package com.renrolix.hypervibe2.network.responses;

public class EmptyResponse { }
