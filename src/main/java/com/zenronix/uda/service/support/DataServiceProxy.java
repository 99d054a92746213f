/*
 * Stands in for the data service of one entity class. It resolves the real service from the
 * provider's factory on first use and forwards each call to it. Because the lookup is deferred, a
 * proxy can be created before the factory has built its repository. The service found on that
 * first lookup is cached and reused.
 */
package com.zenronix.uda.service.support;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.service.DataService;

import java.io.Serializable;
import java.util.List;

public class DataServiceProxy<T> extends BaseDataService<T>
{

    private final Class<T> dataClazz;
    private final DataServiceFactoryProvider factoryProvider;
    /**
     * Filled on the first call and reused afterwards. A lookup that throws leaves it null, so the
     * next call tries again.
     */
    private DataService<T> dataService;

    public DataServiceProxy(Class<T> dataClazz, DataServiceFactoryProvider factoryProvider)
    {
        this.dataClazz = dataClazz;
        this.factoryProvider = factoryProvider;
    }

    private DataService<T> getDataService()
    {
        if (dataService != null)
        {
            return dataService;
        }

        // With DefaultDataServiceFactory, a class with no registered service throws here.
        this.dataService = this.factoryProvider.getDataServiceFactory().getDataService(dataClazz);

        return dataService;
    }

    public Class<T> getDataClazz()
    {
        // Asks the resolved service for its class, which forces the lookup, instead of returning
        // the dataClazz field.
        return getDataService().getDataClazz();
    }

    public T get(Serializable idKey)
    {
        return getDataService().get(idKey);
    }

    public Serializable create(T entity)
    {
        return getDataService().create(entity);
    }

    public int update(T entity)
    {
        return getDataService().update(entity);
    }

    public int remove(Serializable idKey)
    {
        return getDataService().remove(idKey);
    }

    public int batch(Condition condition, T... entities)
    {
        return getDataService().batch(condition, entities);
    }

    public List<T> query(Condition condition)
    {
        return getDataService().query(condition);
    }

    public List<T> page(Condition condition, int pageNo, int pageSize)
    {
        return getDataService().page(condition, pageNo, pageSize);
    }

    @Override
    protected <F> List<F> queryFor(Condition condition, Class<F> clazz)
    {
        return null;
    }

    @Override
    public <F> List<F> queryForList(Condition condition, Class<F> clazz)
    {
        // Overridden so that queryForInt, queryForDate and the other scalar helpers inherited from
        // BaseDataService forward to the real service's conversion.
        return getDataService().queryFor().queryForList(condition, clazz);
    }

    @Override
    public Serializable create(Condition condition, T entity)
    {
        return getDataService().create(condition, entity);
    }

    @Override
    public String getString(Serializable idKey)
    {
        return getDataService().getString(idKey);
    }

    @Override
    public int update(Condition condition)
    {
        return getDataService().update(condition);
    }

    @Override
    public int remove(Condition condition)
    {
        return getDataService().remove(condition);
    }

    @Override
    public int pBatch(Condition condition, List<T> list)
    {
        return getDataService().pBatch(condition, list);
    }

}
