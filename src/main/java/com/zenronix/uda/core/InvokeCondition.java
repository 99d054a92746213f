/*
 * Condition carrying an arbitrary targets object; its constructor copies only the given
 * condition's name, not its maps.
 */
package com.zenronix.uda.core;

public class InvokeCondition extends Condition{
	
    private Object targets;
	
	public InvokeCondition(Condition condition){
		super(condition.getName());
	}
	
	public void setTargets(Object targets){
		this.targets = targets;
	}
	
	public Object getTargets(){
		return this.targets;
	}
	

}
