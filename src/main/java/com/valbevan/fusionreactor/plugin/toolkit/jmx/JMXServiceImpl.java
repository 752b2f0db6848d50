/*
 * Runs JMX queries, attribute reads, invocations, proxy and metadata requests across the platform
 * MBean server plus any registered with MBeanServerFactory, merging the results into one
 * collection. Most per-bean JMX failures are logged and skipped instead of thrown, while a
 * malformed query string surfaces as MalformedObjectNameException. getBeanTree folds all object
 * names into nested maps sorted by node key, and setAttribute turns a string into a typed value
 * before writing it on the platform server. Logging goes to an optional OSGi LogService, or to
 * System.out when none is bound.
 */
package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import com.valbevan.fusionreactor.toolkit.jmx.ObjectNameTokenizer;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMX;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

/**
 * The component is activated as soon as it can be rather than on first use, takes no
 * configuration, and is published as IJMXService.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IJMXService.class)
public class JMXServiceImpl implements IJMXService {

    /**
     * Optional and dynamic, so the log service may be absent or change at runtime; log() copies it
     * to a local before use.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile LogService logService;

    /**
     * A set holds the names, so a name registered on more than one server appears once; order is
     * unspecified, and the set is empty when nothing matches.
     */
    @Override
    public final Collection<String> queryJMX( String objectQuery, QueryExp queryExp ) throws MalformedObjectNameException {
        Set<String> ret = new HashSet<String>();

        Collection<MBeanServer> servers = getMBeanServers();
        // objectQuery may be a pattern such as java.lang:type=*; it is parsed before any server is
        // queried.
        ObjectName oName = new ObjectName( objectQuery );

        for ( MBeanServer server : servers ) {
            Set<ObjectInstance> objectInstances = server.queryMBeans( oName, queryExp );
            for ( ObjectInstance objectInstance : objectInstances ) {
                ret.add( objectInstance.getObjectName().toString() );
            }
        }

        return ret;

    }

    /**
     * Asks each server in turn and returns the first value one gives; a server that lacks the bean
     * or attribute is logged and the next is tried. Null means no server answered or the value
     * itself is null. Server order comes from a HashSet, so when the same name exists on several
     * servers, which one's value is returned is unspecified.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final <T> T getAttribute(String objectName, String attributeName) throws MalformedObjectNameException {
        ObjectName oName = new ObjectName(objectName);
        Collection<MBeanServer> mBeanServers = getMBeanServers();
        for (MBeanServer mBeanServer : mBeanServers) {
            try {
                return (T) mBeanServer.getAttribute(oName, attributeName);
            } catch (MBeanException e) {
                this.log(LogService.LOG_INFO, "Unable to find attribute: " + attributeName + ", on object: " + objectName);
            } catch (AttributeNotFoundException e) {
                this.log(LogService.LOG_INFO, "Unable to find attribute: " + attributeName + ", on object: " + objectName);
            } catch (InstanceNotFoundException e) {
                this.log(LogService.LOG_INFO, "Unable to find attribute: " + attributeName + ", on object: " + objectName);
            } catch (ReflectionException e) {
                this.log(LogService.LOG_INFO, "Unable to find attribute: " + attributeName + ", on object: " + objectName);
            }
        }

        return null;
    }

    /**
     * Invokes the operation on every matching bean on every server with the same params and
     * signature, the latter listing parameter type names. Only successful calls add a result, null
     * returns included, so with two matching beans of which one throws MBeanException the list
     * holds one element.
     */
    @Override
    public final <T> Collection<T> attemptInvoke( String objectQuery, QueryExp queryExp, String operationName, Object[] params, String[] signature ) throws MalformedObjectNameException {
        Collection<T> ret = new ArrayList<T>();

        ObjectName objectName = new ObjectName( objectQuery );

        Collection<MBeanServer> mBeanServers = getMBeanServers();

        for ( MBeanServer mBeanServer : mBeanServers ) {
            Set<ObjectInstance> objectInstances = mBeanServer.queryMBeans( objectName, queryExp );
            for ( ObjectInstance objectInstance : objectInstances ) {
                try {
                    ret.add( (T) mBeanServer.invoke( objectInstance.getObjectName(), operationName, params, signature ) );
                } catch ( InstanceNotFoundException e ) {
                    // The INFO line is a short notice and the DEBUG line repeats it with the stack
                    // trace; the same pairing recurs in later handlers.
                    this.log( LogService.LOG_INFO, "Unable to invoke method: " + operationName + "(" + Arrays.toString( signature ) + "), on object:" + objectName );
                    this.log( LogService.LOG_DEBUG, "Unable to invoke method: " + operationName + "(" + Arrays.toString( signature ) + "), on object:" + objectName, e );
                } catch ( MBeanException e ) {
                    this.log( LogService.LOG_INFO, "Unable to invoke method: " + operationName + "(" + Arrays.toString( signature ) + "), on object:" + objectName );
                    this.log( LogService.LOG_DEBUG, "Unable to invoke method: " + operationName + "(" + Arrays.toString( signature ) + "), on object:" + objectName, e );
                } catch ( ReflectionException e ) {
                    this.log( LogService.LOG_INFO, "Unable to invoke method: " + operationName + "(" + Arrays.toString( signature ) + "), on object:" + objectName );
                    this.log( LogService.LOG_DEBUG, "Unable to invoke method: " + operationName + "(" + Arrays.toString( signature ) + "), on object:" + objectName, e );
                }
            }
        }

        return ret;
    }

    /**
     * One MBeanInfo per readable matching bean on each server. MBeanInfo does not hold the object
     * name, so entries cannot be matched back to beans; queryJMX with attribute names keeps that
     * pairing in each JMXResult.
     */
    @Override
    public final Collection<MBeanInfo> getMetaData( String objectQuery, QueryExp queryExp ) throws MalformedObjectNameException {
        Collection<MBeanInfo> ret = new ArrayList<MBeanInfo>();
        ObjectName objectName = new ObjectName( objectQuery );
        Collection<MBeanServer> mBeanServers = getMBeanServers();

        for ( MBeanServer mBeanServer : mBeanServers ) {
            Set<ObjectInstance> objectInstances = mBeanServer.queryMBeans( objectName, queryExp );
            for ( ObjectInstance objectInstance : objectInstances ) {
                try {
                    MBeanInfo mBeanInfo = mBeanServer.getMBeanInfo( objectInstance.getObjectName() );
                    ret.add( mBeanInfo );
                } catch ( InstanceNotFoundException e ) {
                    this.log( LogService.LOG_INFO, "Unable to get meta data for JMX object: " + objectName );
                    this.log( LogService.LOG_DEBUG, "Unable to get meta data for JMX object: " + objectName, e );
                } catch ( IntrospectionException e ) {
                    this.log( LogService.LOG_INFO, "Unable to get meta data for JMX object: " + objectName );
                    this.log( LogService.LOG_DEBUG, "Unable to get meta data for JMX object: " + objectName, e );
                } catch ( ReflectionException e ) {
                    this.log( LogService.LOG_INFO, "Unable to get meta data for JMX object: " + objectName );
                    this.log( LogService.LOG_DEBUG, "Unable to get meta data for JMX object: " + objectName, e );
                }
            }
        }

        return ret;
    }

    /**
     * Builds one proxy per matching bean on each server. Proxy creation does not call the bean, so
     * an interface that does not fit only fails when a proxy method is used; notificationEmitter
     * true makes each proxy also implement NotificationEmitter.
     */
    @Override
    public final <T> Collection<T> createJMXProxies( String objectQuery, QueryExp queryExp, Class<T> interfaceClass, boolean notificationEmitter, boolean mxBean ) throws MalformedObjectNameException {
        Collection<T> ret = new ArrayList<T>();

        ObjectName objectName = new ObjectName( objectQuery );

        Collection<MBeanServer> mBeanServers = getMBeanServers();

        for ( MBeanServer mBeanServer : mBeanServers ) {
            Set<ObjectInstance> objectInstances = mBeanServer.queryMBeans( objectName, queryExp );
            for ( ObjectInstance objectInstance : objectInstances ) {
                T t;
                // JMX.newMXBeanProxy throws IllegalArgumentException for an interface that is not
                // a compliant MXBean interface, and nothing here catches it.
                if ( mxBean ) {
                    t = JMX.newMXBeanProxy( mBeanServer, objectInstance.getObjectName(), interfaceClass, notificationEmitter );
                } else {
                    t = JMX.newMBeanProxy( mBeanServer, objectInstance.getObjectName(), interfaceClass, notificationEmitter );
                }
                ret.add( t );
            }
        }

        return ret;
    }

    /**
     * One JMXResult per matching bean per server, in a list, so unlike the name-only overload a
     * name registered on two servers yields two results. Each carries the MBeanInfo when readable
     * and an entry for every requested name, null when the read failed: for java.lang:type=Memory
     * with HeapMemoryUsage and a name the bean lacks, it holds the heap value and a null.
     */
    @Override
    public final Collection<JMXResult> queryJMX( String objectQuery, QueryExp queryExp, String... attributeNames ) throws MalformedObjectNameException {
        final Collection<JMXResult> ret = new ArrayList<JMXResult>();

        Collection<MBeanServer> servers = getMBeanServers();
        ObjectName oName = new ObjectName( objectQuery );

        for ( MBeanServer server : servers ) {
            Set<ObjectInstance> objectInstances = server.queryMBeans( oName, queryExp );
            for ( ObjectInstance objectInstance : objectInstances ) {
                ObjectName objectName = objectInstance.getObjectName();
                JMXResult jmxResult = new JMXResult( objectName.toString() );

                // A metadata failure keeps the bean with a null MBeanInfo, so getAttributeInfo on
                // its result returns null.
                try {
                    MBeanInfo mBeanInfo = server.getMBeanInfo( objectName );
                    jmxResult.setMBeanInfo( mBeanInfo );
                } catch ( InstanceNotFoundException e ) {
                    this.log( LogService.LOG_INFO, "Unable to get meta data for JMX object: " + objectName );
                    this.log( LogService.LOG_DEBUG, "Unable to get meta data for JMX object: " + objectName, e );
                } catch ( IntrospectionException e ) {
                    this.log( LogService.LOG_INFO, "Unable to get meta data for JMX object: " + objectName );
                    this.log( LogService.LOG_DEBUG, "Unable to get meta data for JMX object: " + objectName, e );
                } catch ( ReflectionException e ) {
                    this.log( LogService.LOG_INFO, "Unable to get meta data for JMX object: " + objectName );
                    this.log( LogService.LOG_DEBUG, "Unable to get meta data for JMX object: " + objectName, e );
                }

                // Each attribute is read on its own, so one failing read leaves the others; the
                // RuntimeException handler also catches errors thrown by a bean's getter, so those
                // do not abort the query.
                for ( String attributeName : attributeNames ) {
                    try {
                        Object attribute = server.getAttribute( objectName, attributeName );
                        jmxResult.addAttribute( attributeName, attribute );
                    } catch ( AttributeNotFoundException e ) {
                        // The message names the query and every requested attribute rather than
                        // the one that failed.
                        this.log( LogService.LOG_INFO, "Unable to retrieve data from JMX. ObjectName: " + objectQuery + ", AttributeNames: " + Arrays.toString( attributeNames ) );
                        this.log( LogService.LOG_DEBUG, "Error fetching data from JMX", e );
                        jmxResult.addAttribute( attributeName, null );
                    } catch ( MBeanException e ) {
                        this.log( LogService.LOG_INFO, "Unable to retrieve data from JMX. ObjectName: " + objectQuery + ", AttributeNames: " + Arrays.toString( attributeNames ) );
                        this.log( LogService.LOG_DEBUG, "Error fetching data from JMX", e );
                        jmxResult.addAttribute( attributeName, null );
                    } catch ( ReflectionException e ) {
                        this.log( LogService.LOG_INFO, "Unable to retrieve data from JMX. ObjectName: " + objectQuery + ", AttributeNames: " + Arrays.toString( attributeNames ) );
                        this.log( LogService.LOG_DEBUG, "Error fetching data from JMX", e );
                        jmxResult.addAttribute( attributeName, null );
                    } catch ( InstanceNotFoundException e ) {
                        this.log( LogService.LOG_INFO, "Unable to retrieve data from JMX. ObjectName: " + objectQuery + ", AttributeNames: " + Arrays.toString( attributeNames ) );
                        this.log( LogService.LOG_DEBUG, "Error fetching data from JMX", e );
                        jmxResult.addAttribute( attributeName, null );
                    } catch ( RuntimeException e ) {
                        this.log( LogService.LOG_INFO, "Unable to retrieve data from JMX. ObjectName: " + objectQuery + ", AttributeNames: " + Arrays.toString( attributeNames ) );
                        this.log( LogService.LOG_DEBUG, "Error fetching data from JMX", e );
                        jmxResult.addAttribute( attributeName, null );
                    }
                }
                ret.add( jmxResult );
            }
        }

        return ret;
    }

    protected void log( int level, String message ) {
        log( level, message, null );
    }

    /**
     * Reads the volatile field once, so an unbind between the null check and the call cannot cause
     * a NullPointerException. Without a LogService the level is ignored and every message, DEBUG
     * included, goes to System.out.
     */
    protected void log( int level, String message, Throwable t ) {
        LogService logger = logService;
        if ( logger == null ) {
            System.out.println( message );
            if ( t != null ) {
                t.printStackTrace( System.out );
            }
            return;
        }
        if ( t == null ) {
            logger.log( level, message );
        } else {
            logger.log( level, message, t );
        }
    }

    /**
     * A new set on each call; if the platform server is also in the factory's list, the set keeps
     * it once, so callers do not query it twice.
     */
    @Override
    public final Collection<MBeanServer> getMBeanServers() {
        Collection<MBeanServer> servers = new HashSet<MBeanServer>();
        servers.add( ManagementFactory.getPlatformMBeanServer() );
        servers.addAll( MBeanServerFactory.findMBeanServer( null ) );
        return servers;
    }

    /**
     * The top level holds one node per domain, built with a null object name, each mapping to that
     * domain's beans. A bean with several key properties becomes a path, one level per property
     * value, in the entry order of the map ObjectNameTokenizer returns. Nodes match by getKey()
     * alone, so a domain seen on several servers, or a value repeated at one level, merges into a
     * single node. Every value is such a map, empty for a leaf.
     */
    @Override
    public final Map<BeanTreeNode, Object> getBeanTree() {
        Map<BeanTreeNode, Object> map = newTree();
        Collection<MBeanServer> mBeanServers = getMBeanServers();

        for(MBeanServer mBeanServer: mBeanServers){
            String[] domains = mBeanServer.getDomains();

            for(String domain: domains){
                DomainQueryExp domainQueryExp = new DomainQueryExp(domain);
                BeanTreeNode domainNode = new BeanTreeNode(domain, null);
                final Map<BeanTreeNode, Object> domainMap;
                // Reuses the subtree when another server already added this domain; the lookup
                // node only needs an equal getKey().
                if (map.containsKey(domainNode)) {
                    domainMap = (Map<BeanTreeNode, Object>) map.get(domainNode);
                } else {
                    domainMap = newTree();
                    map.put(domainNode, domainMap);
                }
                // A null name matches every bean and the expression keeps this domain's, giving
                // one query per domain per server.
                Set<ObjectName> objectNames = mBeanServer.queryNames(null, domainQueryExp);
                for (ObjectName objectName : objectNames) {
                    Map<String, String> keyPropertyList = buildPropertyList(objectName);
                    Map<BeanTreeNode, Object> destMap;
                    // a bean with a single key property becomes a leaf directly under its domain
                    if (keyPropertyList.size() == 1) {
                        // Only the value names the node: java.lang:type=Memory becomes node Memory
                        // under java.lang, and the key name type is dropped.
                        String value = keyPropertyList.values().iterator().next();
                        // An existing node keeps its object name and the subtree already under it.
                        domainMap.putIfAbsent(new BeanTreeNode(value, objectName.toString()), newTree());
                    } else {

                        destMap = domainMap;

                        Set<Map.Entry<String, String>> entries = keyPropertyList.entrySet();
                        for (Map.Entry<String, String> attribute : entries) {
                            // An existing node is followed, so beans sharing leading values share
                            // a branch; a missing node takes this bean's object name. With
                            // a:type=X,name=1 then a:type=X,name=2 in that entry order, node X
                            // holds a:type=X,name=1 and gets children 1 and 2.
                            if (destMap.containsKey(new BeanTreeNode(attribute.getValue(), null))) {
                                destMap = (Map) destMap.get(new BeanTreeNode(attribute.getValue(), null));
                            } else {
                                final Map<BeanTreeNode, Object> childMap = newTree();
                                destMap.put(new BeanTreeNode(attribute.getValue(), objectName.toString()), childMap);
                                destMap = childMap;
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Writes on the platform server only, unlike the query methods. The seven listed primitive
     * names are parsed with wrapper parse methods; any other name is loaded and built through a
     * public one-String constructor, e.g. java.lang.Integer. Returns true once the write succeeds
     * and false after logging a handled failure: type int with value abc fails parsing, and char
     * is not listed and cannot be loaded by Class.forName.
     */
    @Override
    public boolean setAttribute(String objectName, String attribute, String classType, String value) {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            Object classObject;
            if (classType.equals("boolean")) {
                // Any text other than true, ignoring case, parses to false, so a misspelled value
                // writes false instead of failing.
                classObject = Boolean.parseBoolean(value);
            }
            else if (classType.equals("int")) {
                classObject = Integer.parseInt(value);
            }
            else if (classType.equals("byte")){
                classObject = Byte.parseByte(value);
            }
            else if (classType.equals("short")){
                classObject = Short.parseShort(value);
            }
            else if (classType.equals("long")){
                classObject = Long.parseLong(value);
            }
            else if (classType.equals("float")){
                classObject = Float.parseFloat(value);
            }
            else if (classType.equals("double")){
                classObject = Double.parseDouble(value);
            }
            else {
                // Class.forName resolves against this class's loader, so under OSGi a type not
                // visible to this bundle fails with ClassNotFoundException.
                Class classInstance = Class.forName(classType);
                Constructor constructor = classInstance.getConstructor(String.class);
                classObject = constructor.newInstance(value);
            }

            // The value's type must fit the declared attribute, e.g. Integer for an int attribute;
            // a rejection lands in one of the handlers below.
            server.setAttribute(new ObjectName(objectName), new Attribute(attribute, classObject));
            return true;
        } catch (RuntimeException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (ClassNotFoundException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (InstantiationException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (IllegalAccessException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (NoSuchMethodException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (ReflectionException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (InstanceNotFoundException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (InvalidAttributeValueException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (AttributeNotFoundException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (MBeanException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (MalformedObjectNameException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        } catch (InvocationTargetException e) {
            log(LogService.LOG_ERROR, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value");
            log(LogService.LOG_DEBUG, "unable to change bean (\"" + objectName + "\") attribute (\"" + attribute + "\") value", e);
        }
        return false;
    }

    /**
     * Tokenizes the name's string form; a malformed name yields null instead of an exception.
     */
    static Map<String, String> buildPropertyList( ObjectName objectName ) {
        return buildPropertyList( objectName.toString() );
    }

    static Map<String, String> buildPropertyList( String objectName ) {
        try {
            return ObjectNameTokenizer.readAsPropertyList( objectName );
        } catch ( MalformedObjectNameException e ) {
            return null;
        }
    }

    /**
     * Entries are ordered and found by getKey() alone, ignoring the object name, so nodes with
     * equal keys are one entry and children list in key order.
     */
    private Map<BeanTreeNode, Object> newTree() {
        return new TreeMap<BeanTreeNode, Object>( new Comparator<BeanTreeNode>() {
            @Override
            public int compare( BeanTreeNode o1, BeanTreeNode o2 ) {
                return o1.getKey().compareTo( o2.getKey() );
            }
        } );
    }

    protected void bindLogService( LogService logService ) {
        this.logService = logService;
    }

    /**
     * Clears the field only when the departing service is the one held, so a replacement bound
     * before the old one left is kept.
     */
    protected void unbindLogService( LogService service ) {
        if(logService == service) {
            logService = null;
        }
    }
}
