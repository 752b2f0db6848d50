/*
 * Filters MBean names to one domain by exact, case-sensitive comparison; getBeanTree passes it to
 * queryNames with a null name to list every bean of one domain.
 */
package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import javax.management.BadAttributeValueExpException;
import javax.management.BadBinaryOpValueExpException;
import javax.management.BadStringOperationException;
import javax.management.InvalidApplicationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class DomainQueryExp implements QueryExp {
    private final String domain;

    public DomainQueryExp( final String domain ) {
        this.domain = domain;
    }

    @Override
    public boolean apply( final ObjectName name ) throws BadStringOperationException, BadBinaryOpValueExpException, BadAttributeValueExpException, InvalidApplicationException {
        return name.getDomain().equals( domain );
    }

    /**
     * Nothing here needs the server, so the server that JMX hands over is ignored.
     */
    @Override
    public void setMBeanServer( MBeanServer server ) {
    }
}
