/*
 * Looks up OSGi services by class for code that holds no bundle context of its own. The
 * declarative-services runtime constructs this component, which records itself in a static field.
 * Activate then stores the component context that lookups read, and deactivate clears it, so
 * static lookups rely on an active component.
 */
package com.valbevan.fusionreactor.plugin.toolkit.services;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class OSGIServiceFinder {

    /**
     * Set by the constructor; findService delegates to it.
     */
    private static OSGIServiceFinder instance;

    private ComponentContext component;

    public static <T> T findService( final Class<T> clazz ) {
        return instance.getService( clazz );
    }

    public OSGIServiceFinder() {
        instance = this;
    }

    @org.apache.felix.scr.annotations.Activate protected void activate(
            final ComponentContext component ) {
        this.component = component;
    }

    @org.apache.felix.scr.annotations.Deactivate
    protected void deactivate( final ComponentContext component ) {
        this.component = null;
    }

    /**
     * Asks the component's bundle context for this class's service reference and returns the
     * service, or null when there is no context or no registered service.
     */
    private < T > T getService( final Class< T > classToFind ) {
        final BundleContext bundleContext = component.getBundleContext();
        if ( bundleContext != null ) {
            final ServiceReference< T > serviceReference = bundleContext.getServiceReference( classToFind );
            if ( serviceReference != null ) {
                return bundleContext.getService( serviceReference );
            }
        }
        return null;
    }

    /**
     * Same lookup against a caller-supplied context, independent of the static instance and
     * component state.
     */
    public static <T> T findServiceSafe( Class<T> clazz, BundleContext context ) {
        final ServiceReference sr = context.getServiceReference( clazz );
        if (sr != null) {
            return (T) context.getService( sr );
        }
        return null;
    }
}
