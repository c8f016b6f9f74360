package org.evnovex.jaf.security.server;

import java.util.Map;

/**
 * Provides information about current autenticated session rights.
 * 
 */
public interface MethodSecurityChecker {
      
	/**
    * Evaluates and returns accessibility of methods of each bean instances.
    * @return Map by bean name string keys and bean method accessibilities as value.
    */
   Map<String, Map<String, Boolean>> getBeansMethodsAccessibilities();
   
   /**
    * Evaluates and returns accessibility of methods of specified bean instance.
    * @param beanName Name of bean instance in runtime registry.
    * @return Map by method name string keys and method accessibility as value.
    */
   Map<String, Boolean> getBeanMethodsAccessibilities(String beanName);
   
   /**
    * Evaluates and returns accessibility of specified method of specified bean instance.
    * @param beanName Name of bean instance in runtime registry.
    * @param methodName Name of the method in the bean
    * @return YES if bean method is accessible in current auth. session, or no otherwise.
    */
   Boolean getBeanMethodAccessibility(String beanName, String methodName);

}
