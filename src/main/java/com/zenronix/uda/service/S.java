/*
 * Static facade that gives business code its data services through one Spring-managed instance.
 * afterPropertiesSet stores the bean in INSTANCE, and from then on get delegates straight to the
 * configured DataServiceFactory. Calls made earlier get a DataServiceProxy whose provider reads
 * INSTANCE only when invoked, and the provider throws if INSTANCE is still unset. refresh
 * re-registers every XmlDataServiceFactory bean definition in the factory's application context
 * and creates those beans again.
 */
package com.zenronix.uda.service;

import com.zenronix.uda.service.factory.XmlDataServiceFactory;
import com.zenronix.uda.service.support.DataServiceFactoryProvider;
import com.zenronix.uda.service.support.DataServiceProxy;

import java.sql.SQLException;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 服务静态工厂，本类可作为数据操作的门面<p>
 * 业务代码统一使用此类进行数据操作<br>
 * </p>
 */
public class S implements InitializingBean, FactoryBean<S> {

    /**
     * 单例工厂
     */
    private static S INSTANCE=null;

    /**
     * 数据操作工厂
     */
    private DataServiceFactory dataServiceFactory;

    /**
     * 获取数据操作对象；未初始化时返回延迟获取工厂的代理
     *
     * @param clazz 数据实体类型
     * @param <T> 数据实体类型
     * @return 数据操作对象
     */
    public static <T> DataService<T> get(final Class<T> clazz){
        // A null INSTANCE means afterPropertiesSet has not run yet; the proxy keeps the class and
        // leaves the factory lookup to the provider below.
        if(INSTANCE==null){
            return new DataServiceProxy<T>(clazz,new DataServiceFactoryProvider() {
				@Override
				public DataServiceFactory getDataServiceFactory() {
					// Checked again at lookup time, because INSTANCE may have been set between the
					// proxy's creation and its use.
					if(INSTANCE==null){
						throw new RuntimeException("S instance has not been initialized");
					}
					return INSTANCE.getDataServiceFactory();
				}
			});
        }
        return INSTANCE.getDataServiceFactory().getDataService(clazz);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // If several S beans initialise, the last one wins; get, getObject and refresh all read
        // this static.
        INSTANCE=this;
    }

    @Override
    public S getObject() throws Exception {
        // Returns the static INSTANCE rather than this, so the FactoryBean exposes whichever S
        // initialised last.
        return INSTANCE;
    }

    @Override
	public Class<?> getObjectType() {
		return S.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	public DataServiceFactory getDataServiceFactory() {
		return dataServiceFactory;
	}

	public void setDataServiceFactory(DataServiceFactory dataServiceFactory) {
		this.dataServiceFactory = dataServiceFactory;
	}
	
    public static void refresh() throws SQLException, InstantiationException, IllegalAccessException {
    	
		// Both casts require the factory to be an XmlDataServiceFactory inside a
		// ClassPathXmlApplicationContext; anything else throws ClassCastException.
		XmlDataServiceFactory xmlFactory =  (XmlDataServiceFactory)INSTANCE.dataServiceFactory;
		ClassPathXmlApplicationContext context = (ClassPathXmlApplicationContext)xmlFactory.getApplicationContext();
		String[] beanNames = context.getBeanNamesForType(XmlDataServiceFactory.class);
		for (String name : beanNames) {
				DefaultListableBeanFactory factory = (DefaultListableBeanFactory) context.getBeanFactory();
				BeanDefinition beanDefine = factory.getBeanDefinition(name);
				beanDefine.setBeanClassName(XmlDataServiceFactory.class.getName());
				// Registering a definition under an existing name replaces it when overriding is
				// allowed and resets the cached singleton, so the getBean call below builds a
				// fresh instance.
				factory.registerBeanDefinition(name, beanDefine);
				System.out.println("refresh|" + name);
				context.getBean(name);
		}
	}
}
