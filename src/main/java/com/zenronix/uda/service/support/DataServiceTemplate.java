/*
 * Adapts one DataOperate to the DataService interface, forwarding single-entity and condition
 * calls directly. Query results that come back null are replaced by empty lists. Batch calls wrap
 * the condition in an InvokeCondition, copy its filter, like and sort entries across, set the
 * target entity, and pass it to the operation. pBatch repeats this once for each list element.
 */
package com.zenronix.uda.service.support;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.InvokeCondition;
import com.zenronix.uda.core.ServiceMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

public class DataServiceTemplate<T> extends BaseDataService<T>
{

    private final DataOperate<T> dataOperate;

    public DataServiceTemplate(DataOperate<T> dataOperate)
    {
        // The operation is required because every method delegates to it.
        Assert.notNull(dataOperate, "Property 'dataOperate' is required");
        this.dataOperate = dataOperate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getDataClazz()
    {
        // The class comes from the operation's mapper, the same class whose name the factory uses
        // as the registry key.
        return (Class<T>) getServiceMapper().getDataClazz();
    }

    @Override
    public T get(Serializable idKey)
    {
        return dataOperate.get(idKey);
    }

    @Override
    public Serializable create(T entity)
    {
        return dataOperate.create(entity);

    }

    /**
     * Delegates exactly as create(Condition, T) does.
     */
    public Serializable createCondition(Condition condition, T entity)
    {
        return dataOperate.create(condition, entity);
    }

    @Override
    public int update(T entity)
    {
        return dataOperate.update(entity);
    }

    @Override
    public int remove(Serializable idKey)
    {
        return dataOperate.remove(idKey);
    }

    @Override
    public int batch(Condition condition, T... entities)
    {
        // A null condition becomes Condition.empty() before it is wrapped.
        InvokeCondition ic = new InvokeCondition(buildCondition(condition));
        if (entities != null && entities.length > 0)
        {
            // Only the first entity becomes the target, and any further varargs are ignored. With
            // no entities, setTargets is not called.
            ic.setTargets(entities[0]);
        }

        if (condition != null)
        {
            // Filter, like and sort are copied only when present and non-empty.
            if (condition.getFilter() != null
                    && condition.getFilter().size() > 0)
            {
                ic.filter(condition.getFilter());
            }
            if (condition.getLike() != null && condition.getLike().size() > 0)
            {
                ic.like(condition.getLike());
            }
            if (condition.getSort() != null && condition.getSort().size() > 0)
            {
                ic.sort(condition.getSort());
            }
        }

        return dataOperate.batch(ic);
    }

    @Override
    public List<T> query(Condition condition)
    {
        List<T> results = dataOperate.query(condition);

        return results != null ? results : new ArrayList<T>();
    }

    @Override
    public List<T> page(Condition condition, int pageNo, int pageSize)
    {
        // pageNo and pageSize are passed through unchanged, so the operation decides their base
        // and range.
        List<T> p = dataOperate.page(condition, pageNo, pageSize);
        return p != null ? p : new ArrayList<T>();
    }

    @Override
    public <F> List<F> queryFor(Condition condition, Class<F> clazz) {
        // BaseDataService.queryForList converts the raw values returned here to the requested
        // type.
        return dataOperate.queryFor(condition, clazz);
    }

    protected ServiceMapper getServiceMapper()
    {

        return dataOperate.getServiceMapper();
    }

    @Override
    public Serializable create(Condition condition, T entity)
    {
        return dataOperate.create(condition, entity);
    }

    @Override
    public String getString(Serializable idKey)
    {
        return dataOperate.getString(idKey);
    }

    @Override
    public int update(Condition condition)
    {
        return dataOperate.update(condition);
    }

    @Override
    public int remove(Condition condition)
    {
        return dataOperate.remove(condition);
    }

    @Override
    public int pBatch(Condition condition, List<T> list)
    {
        // The InvokeCondition is built once and reused. Only its target changes from one entity to
        // the next.
        InvokeCondition ic = new InvokeCondition(buildCondition(condition));

        if (condition != null)
        {
            if (condition.getFilter() != null
                    && condition.getFilter().size() > 0)
            {
                ic.filter(condition.getFilter());
            }
            if (condition.getLike() != null && condition.getLike().size() > 0)
            {
                ic.like(condition.getLike());
            }
            if (condition.getSort() != null && condition.getSort().size() > 0)
            {
                ic.sort(condition.getSort());
            }
        }
        int res = 0;
        if (list != null && list.size() > 0)
        {
            for (T entity : list)
            {
                ic.setTargets(entity);
                // The value each batch call returns is discarded. res counts entities processed,
                // so a list of three returns 3.
                dataOperate.batch(ic);
                res++;
            }
            return res;
        } else
        {
            // A null or empty list runs no batch and returns 0.
            return res;
        }

    }

}
