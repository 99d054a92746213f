/*
 * Chooses a Metaq partition from the message body, so messages with identical bytes go to the same
 * partition and keep their order. The body is decoded as a String with the platform charset, and
 * its hashCode is reduced modulo the partition count.
 */
package com.zenronix.uda.resolver.mq.metaq;

import com.taobao.metamorphosis.Message;
import com.taobao.metamorphosis.client.extension.producer.OrderedMessagePartitionSelector;
import com.taobao.metamorphosis.cluster.Partition;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * <p>Title: DefaultMetaqPartitionSelector</p>  
 * <p>Description: 需要满足顺序消息的Metaq分区选择器，按消息内容的hashCode选择分区 </p>  
 */

public class DefaultMetaqPartitionSelector extends OrderedMessagePartitionSelector{
    static final Log log = LogFactory.getLog(DefaultMetaqPartitionSelector.class);
	@Override
	protected Partition choosePartition(String topic, List<Partition> partitions, Message message) {
		int hashCode =new String(message.getData()).hashCode();
		log.info("-------------------------message data hashCode :"+hashCode);
		if(hashCode < 0){
			
			hashCode = 0 - hashCode;
		}		
			
		// For example, a hash of -7 is negated to 7, and with 3 partitions 7 % 3 selects partition
		// 1.
		int partitionNo = Math.abs(hashCode % partitions.size());
		log.info("------------------------DefaultMetaqPartitionSelector partitionNo  :"+ partitionNo);
		if(partitions != null && partitions.size()>0){
			log.info("---------------------partitions list size=:"+partitions.size());
			for(int i= 0;i<partitions.size();i++){
				log.info("------------------------partitions value=:"+i+partitions.get(i));
			}
		}
		return partitions.get(partitionNo);
	}

}
