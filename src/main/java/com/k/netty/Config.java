package com.k.netty;

/**
 * config
 */
public interface Config {

}
