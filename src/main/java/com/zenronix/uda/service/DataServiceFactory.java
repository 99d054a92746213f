package com.zenronix.uda.service;

import com.zenronix.uda.core.DataOperateResolver;
import com.zenronix.uda.core.IdGenerator;

/**
 * 服务提供者工厂接口，负责DataService注册查找
 *
 * @see DataService
 */
public interface DataServiceFactory {

    /**
     * 注册数据服务接口解析器
     *
     * @param resolver 解析器{@link DataOperateResolver}
     */
	void addResolver(DataOperateResolver resolver);

    /**
     * 注册自定义ID生成器
     *
     * @param idGenerator ID生成器{@link IdGenerator}
     */
	void addIdGenerator(IdGenerator idGenerator);

    /**
     * 获取服务提供者
     *
     * @param name 对象名称
     * @return 服务提供者
     */
	<T> DataService<T> getDataService(String name);

    /**
     * 获取服务提供者
     *
     * @param clazz 数据对象的类型
     * @return 服务提供者
     */
	<T> DataService<T> getDataService(Class<T> clazz);
}
