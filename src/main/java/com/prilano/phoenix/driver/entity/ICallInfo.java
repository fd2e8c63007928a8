package com.prilano.phoenix.driver.entity;

/**
 * Marks the objects that keep call oriented information
 */
public interface ICallInfo {
}
