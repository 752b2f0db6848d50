package com.valbevan.fusionreactor.plugin.toolkit.jmx;

/**
 * One node of the bean tree: a domain or a key-property value, with the object name of the bean
 * that created the node (null on lookup nodes). Order and equality come from the comparator the
 * tree map is given.
 */
public class BeanTreeNode {
    private final String key;
    private final String objectName;

    public BeanTreeNode( final String key, final String objectName ) {
        this.key = key;
        this.objectName = objectName;
    }

    public String getKey() {
        return key;
    }

    public String getObjectName() {
        return objectName;
    }

    @Override
    public String toString() {
        return key;
    }
}
