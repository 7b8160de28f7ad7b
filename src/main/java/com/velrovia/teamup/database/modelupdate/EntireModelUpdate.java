/*
 * An update that carries the whole model object, returned by getModel.
 */
package com.velrovia.teamup.database.modelupdate;

import com.velrovia.teamup.model.ISynchronizable;

public interface EntireModelUpdate<Model extends ISynchronizable> extends IModelUpdate<Model> {
    Model getModel();
}
