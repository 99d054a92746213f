package com.zenronix.uda.service;

import com.zenronix.uda.core.Condition;

import java.io.Serializable;
import java.util.List;

/**
 * 数据服务接口，提供数据操作方法。具体实现类通过{@link DataServiceFactory#getDataService(String)}获取
 * 
 *
 * @param <T> 数据接口实体类型
 * @see S
 * @see DataServiceFactory
 */
public interface DataService<T> {

    /**
     * 通过对象主键获取实体
     *
     * @param id 主键标识
     * @return 实体
     */
	T get(Serializable id);

    /**
     * 通过对象主键获取字符串结果
     *
     * @param id 主键标识
     * @return 字符串结果
     */
	String getString(Serializable id);

    /**
     * 创建实体模型
     *
     * @param data 界面实体模型
     * @return 实体模型ID
     */
	Serializable create(T data);

	/**
	 * 创建实体模型，自定义Condition
	 *
	 * @param parent 父prepared Condition
	 * @param data 界面实体模型
	 * @return 实体模型ID
	 */
	Serializable create(Condition parent, T data);

    /**
     * 更新实体模型
     *
     * @param data 界面实体模型
     * @return 更新数量
     */
	int update(T data);

    /**
     * 更新，自定义Condition
     *
     * @param parent 父prepared Condition
     * @return 更新数量
     */
	int update(Condition parent);

    /**
     * 删除实体模型
     *
     * @param id 实体模型ID
     * @return 删除数量
     */
	int remove(Serializable id);

    /**
     * 删除，自定义Condition
     *
     * @param parent 父prepared Condition
     * @return 删除数量
     */
	int remove(Condition parent);

    /**
     * 批量操作
     * @param parent 父prepared Condition
     * @param datas         同一个parent,不同数据体，客户端为多个实体类的实例数组
     * @return 批量成功数量
     */
    public int batch(Condition parent, T... datas) ;

    /**
     * 查询，自定义Condition
     *
     * @param parent 父prepared Condition
     * @return 实体模型集
     */
	List<T> query(Condition parent);

    /**
     * 获取实体模型，自定义Condition
     *
     * @param parent 父prepared Condition
     * @return 实体模型
     */
	T queryFirst(Condition parent);

    /**
     * 分页，自定义Condition
     *
     * @param parent 父prepared Condition
     * @param pageNo 页号
     * @param pageSize 页大小
     * @return 当前页的实体模型集
     */
	List<T> page(Condition parent,int pageNo,int pageSize);

    /**
     * 获取{@link QueryForService}查询器
     *
     * @return QueryForService
     */
	QueryForService queryFor();

    /**
     * 获取实体类型
     *
     * @return 实体类型
     */
	Class<T> getDataClazz();
	
    /**
     * 批量操作
     * @param parent 父prepared Condition
     * @param data         同一个parent,不同数据体
     * @return 批量成功数量
     */
	public int pBatch(Condition parent, List<T> data) ;
	
}
