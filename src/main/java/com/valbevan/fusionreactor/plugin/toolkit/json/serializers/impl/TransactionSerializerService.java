/*
 * An OSGi component that turns transactions into lists of string-keyed maps, optionally culling
 * some first and recursing into their children. On activation it subscribes to the
 * "transactionHeadersConfigEvent" topic and copies the configured request and response header
 * names into static fields of DefaultTransactionSerializer; every such event repeats that copy.
 * serialize culls, runs an optional visitor, then hands each unculled transaction to convert.
 * convert picks a serializer whose "flavor" service property matches the transaction, or the
 * default, and walks the direct children depth-first, nesting them under "subs". Context
 * serializers are found the same way by their "context_id" property, and the log and configuration
 * arrive through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.toolkit.json.serializers.impl;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.CompleteTransactionFlavor;
import com.valbevan.apm.transit.txn.TransactionTraverser;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.DefaultTransactionContextSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.DefaultTransactionSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionContextSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializerService;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.SerializerException;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.SubtransactionMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * The component is created as soon as its references are satisfied, without waiting for a
 * consumer, ignores any stored configuration and is published as ITransactionSerializerService.
 */
@Component(policy = ConfigurationPolicy.IGNORE, immediate=true)
@Service(ITransactionSerializerService.class)
public class TransactionSerializerService implements ITransactionSerializerService, EventHandler {
    /**
     * Set only in activate; every serializer lookup goes through its bundle context, so an
     * instance built with the log-only constructor and never activated fails in findSerializerFor
     * unless that method is overridden.
     */
    protected ComponentContext context;

    /**
     * Mandatory, so the component is not activated until a LogService is bound; volatile so a bind
     * or unbind from another thread is seen by later calls.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile LogService log;

    /**
     * Read on activation and on each configuration event to refresh the header keys.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile IConfiguration iConfiguration;

    /**
     * Kept so that shutdown can withdraw the handler; it stays null if activate never ran.
     */
    private ServiceRegistration<EventHandler> eventHandlerServiceRegistration;

    protected void activate(final ComponentContext context) {
        this.context = context;

        // register event handler so that we know when configuration changes
        final Dictionary<String,Object> props = new Hashtable<String, Object>(1);
        // Only events posted on this topic reach handleEvent, and the event's contents are not
        // read.
        props.put(EventConstants.EVENT_TOPIC, "transactionHeadersConfigEvent");

        eventHandlerServiceRegistration = context.getBundleContext().registerService(
                EventHandler.class, this, props);
        // The handler is registered first and the keys are read afterwards, so an event arriving
        // in between just triggers a second read of the same configuration.
        setDefaultTxnSerializerHeaderKeys();
        startup();
    }

    /**
     * Only the event handler is withdrawn; the header keys already copied into
     * DefaultTransactionSerializer stay as last set.
     */
    protected void deactivate(final ComponentContext context) {
        shutdown();
    }

    /**
     * Default constructor
     */
    public TransactionSerializerService() {
    }

    /**
     * Creates the service with an already available log.
     *
     * @param injectedLog the log to use
     */
    public TransactionSerializerService(final LogService injectedLog) {
        log = injectedLog;
    }

    /**
     * A limit of -1 turns culling off, while any other value, including 0, goes to the marker. The
     * options are flags checked with containsKey, so their values are ignored except for the
     * custom visitor. A null options map becomes an empty immutable map, which is safe because
     * none of its flags are then present and nothing is written back.
     */
    public List<Map<String, Object>> serialize(List<BaseTransaction> transactions, boolean recursively, int limit, Map<String, Object> serializerOptions) throws NullPointerException {
        if (serializerOptions == null) {
            serializerOptions = Collections.emptyMap();
        }

        if (transactions == null) {
            throw new NullPointerException("Transaction list must not be null");
        }

        log.log(LogService.LOG_DEBUG, String.format("Serialize: %d transactions, recurse: %b, limit: %d, opts: %s", transactions.size(), recursively, limit, serializerOptions.keySet().toString()));

        // An empty input returns a fresh empty list before any culling or visitor pass.
        if (transactions.size() == 0) {
            return new ArrayList<Map<String, Object>>();
        }

        // cull, if needed
        int culled = 0;
        if (limit != -1) {
            // The presence of the OPT_CULL_MASTERS key alone enables it, whatever its value.
            long culledCount = cull(transactions, limit, serializerOptions.containsKey("OPT_CULL_MASTERS"));
            // Clamped so the reported count cannot wrap: 3,000,000,000 marked becomes
            // Integer.MAX_VALUE.
            culled = (culledCount > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) culledCount;
        }

        // do the custom visitor closure pass here
        if (serializerOptions.containsKey("OPT_CUSTOM_VISITOR")) {
            // An unchecked cast, so a value of another type fails with ClassCastException here.
            // The visitor sees every top-level transaction, culled or not, before any of them is
            // serialized.
            TransactionTraverser.TransactionVisitor<BaseTransaction> visitor = (TransactionTraverser.TransactionVisitor<BaseTransaction>) serializerOptions.get("OPT_CUSTOM_VISITOR");
            for (final BaseTransaction transaction : transactions) {
                new TransactionTraverser().traverse(visitor, transaction, null);
            }
        }

        // Sized to the input, but culled and failing transactions are skipped, so the result can
        // be shorter and its indices need not match the input's.
        List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>(transactions.size());

        for (final BaseTransaction transaction : transactions) {
            // Any non-null value of this internal property counts as culled.
            if (transaction.getInternalProperty("dp.culled") != null) {
                continue;
            }

            try {
                final Map<String, Object> converted = convert(transaction, recursively, serializerOptions);
                if (converted != null) {
                    returnList.add(converted);
                }
            }
            catch (SerializerException e) {
                // we log but don't mark transaction as final attempt
                System.err.println("Could not serialize transaction " + transaction);
                // A transaction that fails to serialize is left out and reported on stderr, and
                // the loop carries on with the rest.
                e.printStackTrace();
            }
        }

        if (serializerOptions.containsKey("OPT_OUTPUT_ADVISE_CULL_COUNT")) {
            // The count is written back into the caller's map as an Integer, so the caller must
            // pass a mutable map when asking for it.
            serializerOptions.put("OPT_OUTPUT_CULL_COUNT", culled);
        }

        return returnList;
    }

    public Map<String, Object> serialize(BaseTransaction transaction, boolean recursively, int limit, Map<String, Object> serializerOptions) throws NullPointerException {
        if (transaction == null) {
            throw new NullPointerException("The passed transaction must not be null");
        }

        // If the transaction is culled or fails to serialize, the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        return serialize(Collections.singletonList(transaction), recursively, limit, serializerOptions).get(0);
    }

    private void startup() {
        log.log(LogService.LOG_DEBUG, "Starting up.");
    }

    private void shutdown() {
        log.log(LogService.LOG_DEBUG, "Shutting down.");
        // Null when activate never ran, for example after the log-only constructor.
        if (eventHandlerServiceRegistration != null) {
            eventHandlerServiceRegistration.unregister();
        }
    }

    /**
     * Returns null for a culled transaction. Otherwise it returns the serializer's map with the
     * converted children added, so the recursion is as deep as the transaction tree.
     */
    private Map<String, Object> convert(BaseTransaction transaction, boolean recursively, Map<String, Object> serializerOptions) throws SerializerException {
        // if culled, just return null
        if (transaction.getInternalProperty("dp.culled") != null) {
            return null;
        }

        // do the dance with the serializer first
        final ITransactionSerializer serializer = findSerializerFor(transaction);
        // The returned map must be mutable, because "subs" is put into it afterwards.
        final Map<String, Object> serializedTransaction = serializer.serialize(transaction, serializerOptions, context.getBundleContext());

        // Process contexts
        convertContexts(transaction);

        // if we're going recursive, do it but AFTER other parameters
        if (recursively && transaction.hasChildren()) {
            // Put into the map even when every child was skipped, so recursive output for a
            // transaction with children always has "subs", possibly empty.
            List<Map<String, Object>> subs = new ArrayList<Map<String, Object>>();
            for (final BaseTransaction child : transaction.getDirectChildren()) {
                // if culled, then we skip processing it altogether
                if (child.getInternalProperty("dp.culled") != null) {
                    continue;
                }

                // skip uem transactions
                if (child.getFlavor().startsWith("uem")) {
                    continue;
                }

                final Map<String, Object> converted = convert(child, recursively, serializerOptions);
                if (converted != null) {
                    subs.add(converted);
                }
            }

            // Added after the serializer ran, so this replaces any "subs" entry the serializer
            // produced itself.
            serializedTransaction.put("subs", subs);
        }

        return serializedTransaction;
    }

    private long cull(List<BaseTransaction> transactions, int limit, boolean isCullMasters) {
        // mark transactions for cull
        SubtransactionMarker marker = new SubtransactionMarker();
        // A new marker for each call; the count it returns becomes the reported cull count.
        return marker.mark(transactions, limit, isCullMasters);
    }

    /**
     * Scans every registered serializer, because a null filter matches all of them, and returns
     * the first one whose "flavor" matches the transaction's flavor, ignoring case. The property
     * may be a String or a String[]. A match whose service can no longer be obtained is passed
     * over and the search goes on. When none matches, a new DefaultTransactionSerializer is
     * returned on each call.
     */
    protected ITransactionSerializer findSerializerFor(final BaseTransaction transaction) {
        try {
            final CompleteTransactionFlavor transactionFlavor = transaction.getCompleteTransactionFlavour();
            for (final ServiceReference<ITransactionSerializer> ref : context.getBundleContext().getServiceReferences(ITransactionSerializer.class, null)) {
                if(ref.getProperty("flavor") instanceof String[]) {
                    String[] flavours = (String[]) ref.getProperty("flavor");
                    for (String flavour : flavours) {
                        if (flavour.equalsIgnoreCase(transactionFlavor.getFlavor())) {
                            final ITransactionSerializer tss = context.getBundleContext().getService(ref);
                            if (tss != null) {
                                return tss;
                            }
                        }
                    }
                } else {
                    final String serializerFlavor = (String) ref.getProperty("flavor");

                    if (serializerFlavor == null) {
                        // Warned only for the single-string form; an array property never reaches
                        // this check.
                        log.log(LogService.LOG_WARNING, String.format("Transaction serializer service %s has no 'Flavor' property.", ref.toString()));
                        continue;
                    }

                    if (serializerFlavor.equalsIgnoreCase(transactionFlavor.getFlavor())) {
                        final ITransactionSerializer tss = context.getBundleContext().getService(ref);
                        if (tss != null) {
                            return tss;
                        }
                    }
                }
            }
        }
        catch (InvalidSyntaxException ignore) {
            // we can safely ignore this
        }

        // fallback
        return new DefaultTransactionSerializer();
    }

    /**
     * Each context is serialized by the serializer registered for its id, and null results are
     * dropped from the list.
     */
    private List<Map<String, Object>> convertContexts(final BaseTransaction transaction) {
        List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();

        for (final Context context : transaction.getContexts()) {
            final ITransactionContextSerializer contextSerializer = findContextSerializerFor(context.getId());
            final Map<String, Object> serializedContext = contextSerializer.serialize(context, null);
            if (serializedContext != null) {
                returnList.add(serializedContext);
            }
        }

        return returnList;
    }

    /**
     * Flags are stored as keys with a null value, matching the containsKey checks in serialize.
     */
    private final static void addOptionIfTrue(final Map<String, String> serializerOptions, final String optionName, final boolean optionValue) {
        if (optionValue) {
            serializerOptions.put(optionName, null);
        }
    }

    /**
     * Same lookup as findSerializerFor, but keyed by the single-string "context_id" property, with
     * the default context serializer as fallback.
     */
    protected ITransactionContextSerializer findContextSerializerFor(final String id) {
        try {
            for (final ServiceReference<ITransactionContextSerializer> ref : context.getBundleContext().getServiceReferences(ITransactionContextSerializer.class, null)) {
                final String contextId = (String) ref.getProperty("context_id");
                if (contextId == null) {
                    log.log(LogService.LOG_WARNING, String.format("Transaction context serializer service %s has no '%s' property.", ref.toString(), "context_id"));
                    continue;
                }

                if (contextId.equalsIgnoreCase(id)) {
                    final ITransactionContextSerializer css = context.getBundleContext().getService(ref);
                    if (css != null) {
                        return css;
                    }
                }
            }
        }
        catch (InvalidSyntaxException ignore) {
            // we can safely ignore this
        }

        // fallback
        return new DefaultTransactionContextSerializer();
    }

    /**
     * Whatever the event carries, it only causes the header names to be read again from
     * configuration.
     */
    public void handleEvent(final Event event) {
        setDefaultTxnSerializerHeaderKeys();
    }

    /**
     * Updates request and response header keys defined in config for transaction serialization for cloud serializers.
     */
    private void setDefaultTxnSerializerHeaderKeys() {
        if (iConfiguration == null) {
            // The keys already in DefaultTransactionSerializer are left as they were.
            log.log(LogService.LOG_WARNING, "Unable to set transaction request/response headers for cloud serializers, reconfigure in request settings.");
            return;
        }

        // The fields are static, so every DefaultTransactionSerializer sees them. Both ',' and ';'
        // separate names and surrounding spaces are kept: "Accept,Host;User-Agent" gives
        // ["Accept", "Host", "User-Agent"].
        DefaultTransactionSerializer.requestHeaderKeys = iConfiguration.getStringValueOrDefault("request.header.names", "").split("[,;]");
        DefaultTransactionSerializer.responseHeaderKeys = iConfiguration.getStringValueOrDefault("response.header.names", "").split("[,;]");
    }

    protected void bindLog(LogService log) {
        this.log = log;
    }

    protected void unbindLog(LogService service) {
        // Cleared only if the departing service is the one held, so a late unbind of a replaced
        // service cannot wipe its successor.
        if (log == service) {
            log = null;
        }
    }

    protected void bindIConfiguration(IConfiguration iConfiguration) {
        this.iConfiguration = iConfiguration;
    }

    protected void unbindIConfiguration(IConfiguration iConfiguration) {
        if (this.iConfiguration == iConfiguration) {
            this.iConfiguration = null;
        }
    }
}
