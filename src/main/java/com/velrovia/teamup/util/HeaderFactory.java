/*
 * Decides whether a model needs a header before it, and builds it.
 */
package com.velrovia.teamup.util;

import android.content.Context;

public interface HeaderFactory<Model> {

    boolean needsHeader(Model model, Model previousModel);

    Header produce(Context context, Model model);

}
