package com.zenronix.uda.resolver.mq.metaq;

import com.taobao.metamorphosis.client.extension.spring.DefaultMessageListener;

/**
 * 默认的Metaq消息服务监听器
 * @param <T> 消息体类型
 */
public abstract class DefaultMesListener<T> extends
        DefaultMessageListener<T> {

}
