/* Stand-in for the host agent's transaction API (not part of the toolkit): a transaction */
package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One transaction with its properties and children. A caller builds one with the setters and
 * addChild, which sets the child's parent and master.
 */
public class BaseTransaction {
  public static class PathException extends Exception {
    public PathException(String message) {
      super(message);
    }
  }

  /**
   * A name with where it came from, such as "default" or "api".
   */
  public static class SourcedName {
    private final String name;
    private final String source;

    public SourcedName(String name, String source) {
      this.name = name;
      this.source = source;
    }

    public String getName() {
      return name;
    }

    public String getSource() {
      return source;
    }
  }

  private final String flavor;
  private final String fullTransactionId;
  private String subFlavour;
  private long perFlavorTransactionId;
  private long threadId;
  private String threadName;
  private String description;
  private String secureDescription;
  private long startTime;
  private long endTime;
  private ETransactionStatus status = ETransactionStatus.NORMAL;
  private SourcedName applicationName = new SourcedName("", "default");
  private SourcedName transactionName = new SourcedName("", "default");
  private Throwable trappedThrowable;
  private MemorySnapshot globalHeapStart;
  private MemorySnapshot globalHeapEnd;
  private ThreadMemorySnapshot threadMemorySnapshotDelta;
  private boolean inhibitExtendedMetrics;
  private boolean sampled;
  private String traceID;
  private String spanID;
  private BaseTransaction parent;
  private final Map<String, Object> properties = new HashMap<String, Object>();
  private final Map<String, Object> secureProperties = new HashMap<String, Object>();
  private final Map<String, Object> internalProperties = new HashMap<String, Object>();
  private final List<BaseTransaction> children = new ArrayList<BaseTransaction>();
  private final List<Aggregate> aggregates = new ArrayList<Aggregate>();
  private final List<Context> contexts = new ArrayList<Context>();

  public BaseTransaction(String flavor, String fullTransactionId) {
    this.flavor = flavor;
    this.fullTransactionId = fullTransactionId;
  }

  public void addChild(BaseTransaction child) {
    child.parent = this;
    children.add(child);
  }

  public Object getProperty(String path) throws PathException {
    if (path == null || path.isEmpty()) {
      throw new PathException("No property path");
    }
    return properties.get(path);
  }

  public Object getPropertyUnsafe(String path) {
    return properties.get(path);
  }

  public void setProperty(String path, Object value) {
    properties.put(path, value);
  }

  /**
   * The value with sensitive data removed, as the host stores it beside the plain one.
   */
  public Object getSecurePropertyUnsafe(String path) {
    return secureProperties.get(path);
  }

  public void setSecureProperty(String path, Object value) {
    secureProperties.put(path, value);
  }

  public Object getInternalProperty(String name) {
    return internalProperties.get(name);
  }

  public void setInternalProperty(String name, Object value) {
    internalProperties.put(name, value);
  }

  public String getFlavor() {
    return flavor;
  }

  public String getSubFlavour() {
    return subFlavour;
  }

  public void setSubFlavour(String subFlavour) {
    this.subFlavour = subFlavour;
  }

  public CompleteTransactionFlavor getCompleteTransactionFlavour() {
    return new CompleteTransactionFlavor(flavor, subFlavour);
  }

  public String getFullTransactionId() {
    return fullTransactionId;
  }

  public long getPerFlavorTransactionId() {
    return perFlavorTransactionId;
  }

  public void setPerFlavorTransactionId(long perFlavorTransactionId) {
    this.perFlavorTransactionId = perFlavorTransactionId;
  }

  public long getThreadId() {
    return threadId;
  }

  public String getThreadName() {
    return threadName;
  }

  public void setThread(Thread thread) {
    this.threadId = thread.getId();
    this.threadName = thread.getName();
  }

  public String getDescription() {
    return description;
  }

  public String getSecureDescription() {
    return secureDescription;
  }

  public void setDescription(String description, String secureDescription) {
    this.description = description;
    this.secureDescription = secureDescription;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public long getDuration() {
    return endTime - startTime;
  }

  public void setTimes(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public ETransactionStatus getStatus() {
    return status;
  }

  public void setStatus(ETransactionStatus status) {
    this.status = status;
  }

  public SourcedName getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(SourcedName applicationName) {
    this.applicationName = applicationName;
  }

  public SourcedName getTransactionName() {
    return transactionName;
  }

  public void setTransactionName(SourcedName transactionName) {
    this.transactionName = transactionName;
  }

  public Throwable getTrappedThrowable() {
    return trappedThrowable;
  }

  public void setTrappedThrowable(Throwable trappedThrowable) {
    this.trappedThrowable = trappedThrowable;
  }

  public MemorySnapshot getGlobalHeapStart() {
    return globalHeapStart;
  }

  public MemorySnapshot getGlobalHeapEnd() {
    return globalHeapEnd;
  }

  public void setGlobalHeap(MemorySnapshot start, MemorySnapshot end) {
    this.globalHeapStart = start;
    this.globalHeapEnd = end;
  }

  public ThreadMemorySnapshot getThreadMemorySnapshotDelta() {
    return threadMemorySnapshotDelta;
  }

  public void setThreadMemorySnapshotDelta(ThreadMemorySnapshot threadMemorySnapshotDelta) {
    this.threadMemorySnapshotDelta = threadMemorySnapshotDelta;
  }

  public boolean _getInhibitExtendedMetrics() {
    return inhibitExtendedMetrics;
  }

  public void setInhibitExtendedMetrics(boolean inhibitExtendedMetrics) {
    this.inhibitExtendedMetrics = inhibitExtendedMetrics;
  }

  public boolean isSampled() {
    return sampled;
  }

  public String getTraceID() {
    return traceID;
  }

  public String getSpanID() {
    return spanID;
  }

  public void setTrace(boolean sampled, String traceID, String spanID) {
    this.sampled = sampled;
    this.traceID = traceID;
    this.spanID = spanID;
  }

  public BaseTransaction getParent() {
    return parent;
  }

  /**
   * The root of this transaction's tree; null on the root itself.
   */
  public BaseTransaction getMasterTransaction() {
    return parent == null ? null : parent.isMasterTransaction() ? parent : parent.getMasterTransaction();
  }

  public boolean isMasterTransaction() {
    return parent == null;
  }

  public boolean hasChildren() {
    return !children.isEmpty();
  }

  public List<BaseTransaction> getDirectChildren() {
    return children;
  }

  /**
   * Every descendant of the given flavour, depth-first.
   */
  public List<BaseTransaction> getChildren(String flavor) {
    List<BaseTransaction> found = new ArrayList<BaseTransaction>();
    for (BaseTransaction child : children) {
      if (child.flavor.equals(flavor)) {
        found.add(child);
      }
      found.addAll(child.getChildren(flavor));
    }
    return found;
  }

  public List<Aggregate> getAggregates() {
    return aggregates;
  }

  public Aggregate getAggregate(String name) {
    for (Aggregate aggregate : aggregates) {
      if (aggregate.getName().equals(name)) {
        return aggregate;
      }
    }
    return null;
  }

  public void addAggregate(Aggregate aggregate) {
    aggregates.add(aggregate);
  }

  public List<Context> getContexts() {
    return contexts;
  }

  public Context getContext(String id) {
    for (Context context : contexts) {
      if (context.getId().equals(id)) {
        return context;
      }
    }
    return null;
  }

  public void addContext(Context context) {
    contexts.add(context);
  }

  @Override
  public String toString() {
    return flavor + " " + fullTransactionId;
  }
}
