/*
 * Declares an OSGi component that activates immediately and ignores configuration, with no
 * members.
 */
package com.valbevan.test;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class OsgiClassloaderValidationTarget {
}
