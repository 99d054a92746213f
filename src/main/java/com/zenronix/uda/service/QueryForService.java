package com.zenronix.uda.service;

import com.zenronix.uda.core.Condition;

import java.util.Date;
import java.util.List;

/**
 * 按自定义{@link Condition}查询任意类型的返回结果
 *
 * @see Condition
 */
public interface QueryForService{

    /**
     * 获取Int值返回结果
     *
     * @return 结果
     */
	Integer queryForInt(Condition condition);

    /**
     * 获取Long值返回结果
     *
     * @return 结果
     */
	Long queryForLong(Condition condition);
	
    /**
     * 获取Float值返回结果
     *
     * @return 结果
     */
	Float queryForFloat(Condition condition);
	
    /**
     * 获取Double值返回结果
     *
     * @return 结果
     */
	Double queryForDouble(Condition condition);

    /**
     * 获取String值返回结果
     *
     * @return 结果
     */
	String queryForString(Condition condition);

    /**
     * 获取Date值返回结果
     *
     * @return 结果
     */
	Date queryForDate(Condition condition);

    /**
     * 用于返回单个对象
     *
     * @param condition Condition条件对象
     * @param clazz 返回的类型类
     * @return 返回对象值
     */
	<T> T queryForObject(Condition condition, Class<T> clazz);

    /**
     * 获取List值返回结果
     *
     * @return 返回对象集合列表
     */
    <T> List<T> queryForList(Condition condition, Class<T> clazz);
}
