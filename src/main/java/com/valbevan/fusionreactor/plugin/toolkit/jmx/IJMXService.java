package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import java.util.Collection;
import java.util.Map;

import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.QueryExp;

/**
 * This API is to be used for accessing, modifying and extending on the JVM's JMX capabilities.
 */
public interface IJMXService {

    /**
     * Returns a set of all MBeanServers available in the Java VM.
     *
     * @return a Collection of MBeanServers that are available in the Java VM
     */
    Collection<MBeanServer> getMBeanServers();

    /**
     * Gets a collection of JMX proxies corresponding to the passed in object name.
     *
     * @param objectQuery       the object name string to query with
     * @param queryExp          a QueryExp to perform further filtering on the object names; all mbeanservers in the vm
     *                          are queried.
     * @param interfaceClass    the expected interface of the proxy
     * @return a collection of proxies
     * @throws MalformedObjectNameException if the passed string does not produce a well formed object name
     */
    <T> Collection<T> createJMXProxies( String objectQuery, QueryExp queryExp, Class<T> interfaceClass, boolean notificationEmitter, boolean mxBean ) throws MalformedObjectNameException;

    /**
     * Attempts to invoke a method on a given object.
     *
     * @param objectQuery the string of the object to be found
     * @param queryExp         a QueryExp to perform further filtering on the object names; all mbeanservers in the vm
     *                         are queried.
     * @param operationName    the string name of the operation to attempt
     * @param params           the parameters to send to the method
     * @param signature        the signature of the method
     * @return the results returned by each invocation
     * @throws MalformedObjectNameException if the passed objectQuery does not produce a well formed object name
     */
    <T> Collection<T> attemptInvoke( String objectQuery, QueryExp queryExp, String operationName, Object[] params, String[] signature ) throws MalformedObjectNameException;

    /**
     * Gets an attribute object from a specific bean.
     *
     * @param objectName    the string of the object to be found
     * @param attributeName that string name of the attribute to be retrieved
     * @return the object that is desired
     * @throws MalformedObjectNameException if the passed object name does not produce a well formed object name
     */
    <T> T getAttribute( String objectName, String attributeName ) throws MalformedObjectNameException;

    /**
     * Gets a meta data object for the desired bean(s).
     *
     * @param objectQuery the string of the object to be found
     * @param queryExp         a QueryExp to perform further filtering on the object names; all mbeanservers in the vm
     *                         are queried.
     * @return the collection of meta data for all of the matching objects after filtering
     * @throws MalformedObjectNameException if the passed object name does not produce a well formed object name
     */
    Collection<MBeanInfo> getMetaData( String objectQuery, QueryExp queryExp ) throws MalformedObjectNameException;

    /**
     * Allows the user to search for JMX MBeans that match the given object query.
     *
     * @param objectQuery the string of the object to be found
     * @param queryExp         a QueryExp to perform further filtering on the object names; all mbeanservers in the vm
     *                         are queried.
     * @return the collection of found objects after filtering objectQuery and queryExp
     * @throws MalformedObjectNameException if the passed object name does not produce a well formed object name
     */
    Collection<JMXResult> queryJMX( String objectQuery, QueryExp queryExp, String... attributeNames ) throws MalformedObjectNameException;

    /**
     * Allows the user to search for JMX MBeans that match the given object query and return just the beannames.
     *
     * @param objectQuery the string of the object to be found
     * @param queryExp a QueryExp to perform further filtering on the object names; all mbeanservers in the vm
     *                 are queried.
     * @return the collection of found objects after filtering objectQuery and queryExp
     * @throws MalformedObjectNameException if the passed object name does not produce a well formed object name
     */
    Collection<String> queryJMX( String objectQuery, QueryExp queryExp ) throws MalformedObjectNameException;

    /**
     * Returns a tree of the beans where the first nodes are based on the bean domains.
     *
     * @return Map where the keys are the tree nodes and the values are the maps of their child nodes.
     */
    public Map<BeanTreeNode, Object> getBeanTree();

    /**
     * Sets one attribute on the platform MBeanServer only, not on the other servers from
     * getMBeanServers. parameterType is either a primitive name ("boolean", "int", "byte",
     * "short", "long", "float" or "double"), parsed with the matching wrapper's parse method, or a
     * fully qualified class name with a public single-String constructor; for example "int" with
     * "42" sends Integer 42. Unlike the query methods, a malformed bean name is not thrown: it is
     * parsed inside and treated like any other failure. Every failure, including a bad number, an
     * unknown type, a missing bean or a rejected value, is logged and returns false. True means
     * the server accepted the call.
     */
    boolean setAttribute( String beanName, String parameterName, String parameterType, String parameterObject );
}
