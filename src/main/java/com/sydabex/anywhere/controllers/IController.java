package com.sydabex.anywhere.controllers;

/**
 * Marks the controllers: the ones the main service hands commands to (IControllerUsedByMainService)
 * and the singletons that ControllersFarm makes on demand.
 */
public interface IController {
}
