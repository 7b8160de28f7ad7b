/*
 * An update that sets one named field of a model to a Serializable value, instead of sending the
 * whole model.
 */
package com.velrovia.teamup.database.modelupdate;

import com.velrovia.teamup.model.ISynchronizable;

import java.io.Serializable;

public interface SingleFieldModelUpdate<Model extends ISynchronizable> extends IModelUpdate<Model> {
    public String getField();
    public Serializable getValue();
}
