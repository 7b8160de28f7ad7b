package com.velrovia.teamup.connection.synchronization;

/**
 * Base type of the model managers handed to the poll tasks.
 */
public abstract class AbsModelManager {
}
