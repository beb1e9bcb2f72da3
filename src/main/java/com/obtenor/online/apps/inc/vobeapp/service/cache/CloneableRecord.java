/*
 * Base class for Sugar ORM records held by the record caches: clone() returns a copy flagged as a
 * clone, and save() first checks database locking when that check is turned on.
 */
package com.obtenor.online.apps.inc.vobeapp.service.cache;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.obtenor.online.apps.inc.vobeapp.util.Constants;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

public abstract class CloneableRecord<R extends CloneableRecord<R>> extends SugarRecord implements Cloneable {

    @Ignore
    boolean isClone;

    @SuppressWarnings("unchecked")
    @Override
    public R clone() {
        try {
            R clone = (R) super.clone();
            clone.isClone = true;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("illegal state", e);
        }
    }

    public boolean isClone() {
        return isClone;
    }

    @Override
    public long save() {
        if (Constants.VERIFY_DB_LOCKING) {
            DbUtils.checkIfDbAccessWrapped(true);
        }
        return super.save();
    }

}
