package com.sydabex.common.service;

/**
 * Marker type for listeners that MainServiceController stores and calls back by reflection.
 */
public interface IMainServiceListenerBase {

}
