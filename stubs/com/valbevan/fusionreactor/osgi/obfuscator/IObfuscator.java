/* Stand-in for the host agent's API (not part of the toolkit): the host obfuscator type */
package com.valbevan.fusionreactor.osgi.obfuscator;

public interface IObfuscator {
}
