package org.evnovex.jaf.security.server;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * Holds bean-method unambiguous pair. Many bean types can contain another's
 * bean instances, but only one bean instance could be present in runtime bean
 * factory registry.
 * 
 * <p>
 * Class is immutable after creation.
 * 
 */
public class BeanMethod implements Serializable {
   
   private static final long serialVersionUID = -4827618766471273410L;
   
   /**
    * Final fields plus the null checks keep the pair fixed for its whole life, so one instance can
    * be passed to the metadata source without being copied.
    */
   private final String beanName;
   
   private final String methodName;
   
   /**
    * Constructs bean method object specified by passed arguments.
    * @param beanName {@link #beanName}.
    * @param methodName {@link #methodName}.
    */
   public BeanMethod(final String beanName, final String methodName) {
      // Both names are required because the pair is the lookup key into the definition source; a
      // null part would never match a stored entry.
      Validate.notNull(beanName);
      Validate.notNull(methodName);
      this.beanName = beanName;
      this.methodName = methodName;
   }
   
   /**
    * @return Name of bean instance in bean factory registry, owner of the method.
    */
   public final String getBeanName() {
      return this.beanName;
   }
   
   /**
    * @return Name of method in exposed bean, included to object-role definition.
    */
   public final String getMethodName() {
      return this.methodName;
   }   

}
