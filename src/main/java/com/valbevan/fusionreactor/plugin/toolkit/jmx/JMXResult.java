/*
 * Holds one MBean's query result: its object name as a string, the requested attribute values
 * keyed by name, and optionally its MBeanInfo, filled in by the service through package-private
 * methods.
 */
package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

public final class JMXResult {
    private final String objectName;
    /**
     * JMXServiceImpl stores null for a read that failed, so getAttribute returns null both for a
     * failed read and for a name never requested.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private MBeanInfo mBeanInfo;

    JMXResult(String objectName) {
        this.objectName = objectName;
    }

    final void addAttribute(String attributeName, Object value) {
        attributes.put(attributeName, value);
    }

    /**
     * The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public final <T> T getAttribute(String attributeName) {
        return (T) attributes.get(attributeName);
    }

    public final Object getAttributeObject(String attributeName) {
        return attributes.get(attributeName);
    }

    public final String cutObjectName(Pattern regex) {
        return cutObjectName(regex, 1);
    }

    /**
     * matches() must cover the whole name, e.g. java\.lang:type=(.*) on java.lang:type=Memory
     * gives Memory; a name that does not match comes back unchanged, and the one-argument form
     * uses group 1.
     */
    public final String cutObjectName(Pattern regex, int group) {
        Matcher matcher = regex.matcher(objectName);
        if (!matcher.matches()) {
            return objectName;
        }
        return matcher.group(group);
    }

    public final String getObjectName() {
        return objectName;
    }

    void setMBeanInfo(MBeanInfo mBeanInfo) {
        this.mBeanInfo = mBeanInfo;
    }

    public final MBeanInfo getMBeanInfo() {
        return mBeanInfo;
    }

    /**
     * Linear scan by exact name; gives null when no MBeanInfo was set or no attribute matches.
     */
    public final MBeanAttributeInfo getAttributeInfo(String attributeName) {
        if (mBeanInfo == null) {
            return null;
        }
        MBeanAttributeInfo[] attributeInfos = mBeanInfo.getAttributes();
        for (MBeanAttributeInfo attributeInfo : attributeInfos) {
            if (attributeInfo.getName().equals(attributeName)) {
                return attributeInfo;
            }
        }
        return null;
    }
}
