/*
 * Declares one call per HTTP verb; each takes a built SdkHttpRequest and returns an
 * SdkHttpResponse, or throws ConnectionException when no response can be had.
 */
package com.zallador.controlplane.agentsdk.api.client.http;

/**
 * Sends HTTP requests and returns their responses.
 */
public interface SdkHttpClient {

    SdkHttpResponse executeGet(SdkHttpRequest request) throws ConnectionException;

    SdkHttpResponse executePost(SdkHttpRequest request) throws ConnectionException;

    SdkHttpResponse executePut(SdkHttpRequest request) throws ConnectionException;

    SdkHttpResponse executeDelete(SdkHttpRequest request) throws ConnectionException;
}
