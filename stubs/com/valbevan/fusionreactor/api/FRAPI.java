/* Stand-in for the host agent's API (not part of the toolkit): the host API entry point */
package com.valbevan.fusionreactor.api;

import org.openjdk.jol.info.GraphLayout;
import org.openjdk.jol.vm.VM;

/**
 * Object sizes are measured by JOL.
 */
public class FRAPI {
  private static final FRAPI INSTANCE = new FRAPI();

  public static FRAPI getInstance() {
    return INSTANCE;
  }

  public long getObjectSize(Object object) {
    return VM.current().sizeOf(object);
  }

  public long getDeepObjectSize(Object object) {
    return GraphLayout.parseInstance(object).totalSize();
  }
}
