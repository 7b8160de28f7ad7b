package com.velrovia.teamup.database.loader;

import android.content.Context;

import com.velrovia.teamup.database.DBHelper;
import com.velrovia.teamup.database.modelupdate.IModelUpdate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * Lists the UpdateClass rows for one model uuid that ended in a blocking error.
 */
public class BlockingModelUpdatesLoader<UpdateClass extends IModelUpdate> extends ModelListLoader<UpdateClass, Long> {
    
    protected Class<UpdateClass> clazz;
    protected String uuid;

    public BlockingModelUpdatesLoader(Context context, Class<UpdateClass> clazz, String uuid) {
        super(context);

        this.clazz = clazz;
        this.uuid = uuid;
    }

    /**
     * Override to set up the dao
     *
     * @param dbHelper TeamUp's database helper
     *
     * @return the Dao
     */
    @Override
    protected Dao<UpdateClass, Long> getDao(DBHelper dbHelper) {
        return dbHelper.getDao(clazz, Long.class);
    }

    /**
     * Builds a query based on the given query builder
     *
     * @param qb The query builder used to do the query
     * @return a list of all models retrieved from the dao
     */
    @Override
    protected List<UpdateClass> query(QueryBuilder<UpdateClass, Long> qb) throws SQLException {
        Where<UpdateClass, Long> where = qb.where();
        
        //Only get items for this (local) model id that have a blocking error
        where.and(where.eq("uuid", uuid),
                where.or(where.isNotNull("blocking_error_reason"), where.gt("blocking_error_http_status_code", 0)));
        
        return where.query();
    }
}
