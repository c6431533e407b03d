/*
 * Empty abstract config type that PayCreator.initPay casts to each provider's own config.
 */
package com.dalnetra.g2pay.core;

public abstract class BaseConfig {
}
