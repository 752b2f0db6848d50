/*
 * Turns one BaseTransaction into an ordered map of short keys from IStandardTransactionConstants,
 * ready to be written out as JSON. serialize reads identity, timing, heap, naming, status and
 * selected request and response properties from the transaction. It then adds optional object
 * sizes, a cull count, profile and snapshot ids, summary aggregates and tracing ids, and returns
 * the map. The options map is checked only for which keys it contains. Header values are copied
 * only for flavours in HEADER_FLAVOURS, and only for the names held in the shared static arrays
 * requestHeaderKeys and responseHeaderKeys, which addHeaders walks for both directions.
 */
package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.api.FRAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class DefaultTransactionSerializer implements ITransactionSerializer {
    /**
     * Fetched once when the serializer is created and used only for the optional shallow and deep
     * object-size figures.
     */
    private final FRAPI frapi = FRAPI.getInstance();

    private static final List<String> HEADER_FLAVOURS = Arrays.asList("WebRequest", "OkHttp", "HttpClient", "Vertx", "Micronaut", "JettyHandler");

    /**
     * Public, static and mutable, so any array assigned here is used by every instance on its next
     * serialize call. Entries are trimmed, and blank ones are skipped.
     */
    public static String[] requestHeaderKeys = {""},
            responseHeaderKeys = {""};

    private static final String REQUEST_HEADERS_PROPERTY_PREFIX = "Request/Header/";
    private static final String RESPONSE_HEADERS_PROPERTY_PREFIX = "Response/Header/";

    @Override
    public Map<String, Object> serialize(final BaseTransaction txn,
                                         final Map<String, Object> options,
                                         final BundleContext context) throws SerializerException {
        // Only the presence of each option key counts, so an entry mapped to false or null still
        // switches the feature on.
        final boolean shallowSize = options.containsKey( IStandardTransactionConstants.ISerializerOptions.CALCULATE_SHALLOW_SIZE );
        final boolean deepSize = options.containsKey( IStandardTransactionConstants.ISerializerOptions.CALCULATE_DEEP_SIZE );
        final boolean obfuscate = options.containsKey( IStandardTransactionConstants.ISerializerOptions.OBFUSCATE );

        // LinkedHashMap keeps keys in the order they are put below, so the output order is fixed.
        final Map<String, Object> txnDetail = new LinkedHashMap<>();

        txnDetail.put(IStandardTransactionConstants.FLAVOR, txn.getFlavor());

        if(txn.getSubFlavour() != null ){
            txnDetail.put(IStandardTransactionConstants.SUBFLAVOR, txn.getSubFlavour());
        }

        if(txn.getTrappedThrowable() != null ){
            txnDetail.put(IStandardTransactionConstants.THROWABLES, AConversionTools.mapThrowables(txn));
        }
        if(txn.getInternalProperty(IStandardTransactionConstants.SUBTRANSACTIONS_TRUNCATED) != null ){
            txnDetail.put(IStandardTransactionConstants.SUBTRANSACTIONS_TRUNCATED, txn.getInternalProperty(IStandardTransactionConstants.SUBTRANSACTIONS_TRUNCATED));
        }

        if(txn.getInternalProperty(IStandardTransactionConstants.ITransactionProperties.ITT_SELECTION_REASON) != null ){
            txnDetail.put(IStandardTransactionConstants.REASON, txn.getInternalProperty(IStandardTransactionConstants.ITransactionProperties.ITT_SELECTION_REASON));
        }

        txnDetail.put(IStandardTransactionConstants.FULL_ID, txn.getFullTransactionId());
        txnDetail.put(IStandardTransactionConstants.PER_TXN_FLAVOR_ID, txn.getPerFlavorTransactionId());
        txnDetail.put(IStandardTransactionConstants.THREAD_ID, txn.getThreadId());
        txnDetail.put(IStandardTransactionConstants.THREAD_NAME, txn.getThreadName());

        if(obfuscate){
            txnDetail.put(IStandardTransactionConstants.DESCRIPTION, txn.getSecureDescription());
        } else {
            txnDetail.put(IStandardTransactionConstants.DESCRIPTION, txn.getDescription());
        }

        final ThreadMemorySnapshot threadMemory = txn.getThreadMemorySnapshotDelta();

        // A negative allocated-byte count is left out of the map rather than written.
        if(threadMemory != null && threadMemory.getAllocatedBytes() >= 0){
            txnDetail.put(IStandardTransactionConstants.THREAD_ALLOCATED_BYTES, threadMemory.getAllocatedBytes());
        }

        txnDetail.put(IStandardTransactionConstants.DURATION, txn.getDuration());
        txnDetail.put(IStandardTransactionConstants.START_TS, txn.getStartTime());
        txnDetail.put(IStandardTransactionConstants.END_TS, txn.getEndTime());

        MemorySnapshot start = txn.getGlobalHeapStart(), end = txn.getGlobalHeapEnd();

        if(start != null){
            txnDetail.put(IStandardTransactionConstants.GLOBAL_HEAP_START, AConversionTools.memSnapshotToMap(start));
        }
        if(end != null){
            txnDetail.put(IStandardTransactionConstants.GLOBAL_HEAP_STOP, AConversionTools.memSnapshotToMap(end));
        }

        // These keys are always written, with a null value when there is no master or parent
        // transaction.
        txnDetail.put(IStandardTransactionConstants.MASTER_TXN_ID, txn.getMasterTransaction() == null ? null : txn.getMasterTransaction().getFullTransactionId());
        txnDetail.put(IStandardTransactionConstants.PARENT_TXN_ID, txn.getParent()  == null ? null : txn.getParent().getFullTransactionId());
        txnDetail.put(IStandardTransactionConstants.APP_NAME, txn.getApplicationName().getName());
        txnDetail.put(IStandardTransactionConstants.APP_NAME_SOURCE, String.valueOf(txn.getApplicationName().getSource()));
        txnDetail.put(IStandardTransactionConstants.TXN_NAME, txn.getTransactionName().getName());
        txnDetail.put(IStandardTransactionConstants.TXN_NAME_SOURCE, String.valueOf(txn.getTransactionName().getSource()));

        final ETransactionStatus status = txn.getStatus();

        // At most one flag becomes true, since the status can match at most one branch, and any
        // other status leaves all three false. Each flag is written as the string true or false
        // rather than as a boolean.
        boolean aborted = false, stopped = false, softKilled = false;

        if(status.equals(ETransactionStatus.REJECTED)){
            aborted = true;
        }
        else if(status.equals(ETransactionStatus.KILLED)){
            stopped = true;
        } else if(status.equals(ETransactionStatus.SOFT_KILLED)){
            softKilled = true;
        }

        txnDetail.put(IStandardTransactionConstants.REJECTED, String.valueOf(aborted));
        txnDetail.put(IStandardTransactionConstants.STOPPED, String.valueOf(stopped));
        txnDetail.put(IStandardTransactionConstants.SOFTKILLED, String.valueOf(softKilled));
        txnDetail.put(IStandardTransactionConstants.METRICS_INHIBITED, String.valueOf(txn._getInhibitExtendedMetrics()));

        txnDetail.put(IStandardTransactionConstants.COMPRESSED, AConversionTools.getTransactionProperty(txn, "WasCompressed", obfuscate));
        txnDetail.put(IStandardTransactionConstants.CONTENT_TYPE, AConversionTools.getTransactionProperty(txn, "ContentType", obfuscate));
        txnDetail.put(IStandardTransactionConstants.CONTEXT_PATH, AConversionTools.getTransactionProperty(txn, "Request/ContextPath", obfuscate));
        txnDetail.put(IStandardTransactionConstants.PROTOCOL, AConversionTools.getTransactionProperty(txn, "Request/Protocol", obfuscate));
        txnDetail.put(IStandardTransactionConstants.SESSION_ID, AConversionTools.getTransactionProperty(txn, "Request/RequestedSessionId", obfuscate));
        txnDetail.put(IStandardTransactionConstants.SECURE, AConversionTools.getTransactionProperty(txn, "Request/Secure", obfuscate));

        Map<String, String> requestHeaders = new HashMap<String, String>();
        Map<String, String> responseHeaders = new HashMap<String, String>();
        // Flavours outside the list get no header lookups at all, and each header map is written
        // only if at least one value was found for it.
        if (HEADER_FLAVOURS.contains(txn.getFlavor())) {
            addRequestHeaders(txn, requestHeaders);
            addResponseHeaders(txn, responseHeaders);
        }
        if (!requestHeaders.isEmpty()) txnDetail.put(IStandardTransactionConstants.REQUEST_HEADERS, requestHeaders);
        if (!responseHeaders.isEmpty()) txnDetail.put(IStandardTransactionConstants.RESPONSE_HEADERS, responseHeaders);

        txnDetail.put(IStandardTransactionConstants.BUFFER_SIZE, AConversionTools.getTransactionProperty(txn, "Response/BufferSize", obfuscate));
        txnDetail.put(IStandardTransactionConstants.ENCODING, AConversionTools.getTransactionProperty(txn, "Response/CharacterEncoding", obfuscate));
        txnDetail.put(IStandardTransactionConstants.COMMITTED, AConversionTools.getTransactionProperty(txn, "Response/Committed", obfuscate));

        if(shallowSize){
            txnDetail.put(IStandardTransactionConstants.SHALLOW_SIZE, frapi.getObjectSize(txn));
        }
        if(deepSize){
            txnDetail.put(IStandardTransactionConstants.DEEP_SIZE, frapi.getDeepObjectSize(txn));
        }
        // The stored count is cast to Long and, when present, takes priority over the computed one
        // below.
        final Long count = (Long) txn.getInternalProperty(IStandardTransactionConstants.ITransactionProperties.CULLED_TRANASCTION_COUNT);

        if (count != null) {
            txnDetail.put(IStandardTransactionConstants.CULL_COUNT, count);
        } else if (txn.isMasterTransaction()) {
            final Aggregate execAg = txn.getAggregate("jdbc.exec.time");
            if (execAg != null) {
                long pruned = execAg.getCount() - txn.getChildren("JDBCRequest").size();
                txnDetail.put(IStandardTransactionConstants.CULL_COUNT, pruned);
            }
        }

        // The context is looked up by its class name. When present, its pid payload entry is
        // written even if that entry is null.
        final Context profile = txn.getContext( "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext" );
        if (profile != null) {
            final Object pid = profile.getPayload().get("pid");
            txnDetail.put(IStandardTransactionConstants.PROFILE_ID, pid);
        }

        // Same pattern as the profile lookup: the event_snapshot_id payload entry is written
        // whenever the context exists, null or not.
        final Context eventSnapshot = txn.getContext( "com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.ThreadSnapshotContext" );
        if (eventSnapshot != null) {
            final Object eventSnapshotId = eventSnapshot.getPayload().get("event_snapshot_id");
            txnDetail.put(IStandardTransactionConstants.EVENT_SNAPSHOT_ID, eventSnapshotId);
        }

        final List<Map<String, Object>> flvStatsList = new ArrayList<>();

        final List<Aggregate> aggregates = txn.getAggregates();

        // Only aggregates whose name starts with frsummary2 are kept. Each one's id, minus the
        // frsummary2. prefix, is split on slashes, and the first two segments form the entry id.
        // Example: frsummary2.WebRequest/GET/extra gives WebRequest/GET, and frsummary2.WebRequest
        // gives WebRequest/__NONE.
        for ( Aggregate aggregate : aggregates ) {
            if (aggregate.getName().startsWith("frsummary2")){
                final Map<String, Object> singleAgMap = new LinkedHashMap<>();
                final String[] splits = aggregate.getId().substring( "frsummary2.".length() ).split("/");
                String name = String.format( "%s/%s", splits[0], splits.length > 1 ? splits[1] : "__NONE" );
                singleAgMap.put("id", name);
                singleAgMap.put("aggregate", aggregate.asJsonObject());
                flvStatsList.add(singleAgMap);
            }
        }
        // Written even when no aggregate matched, as an empty list.
        txnDetail.put(IStandardTransactionConstants.FLV_STATS, flvStatsList);

        // Trace and span ids are added only for sampled transactions, and each one only when it is
        // non-null.
        if(txn.isSampled()){
            final String traceID = txn.getTraceID();
            if(traceID != null){
                txnDetail.put(IStandardTransactionConstants.TRACE_ID, traceID);
            }
            final String spanID = txn.getSpanID();
            if(spanID != null){
                txnDetail.put(IStandardTransactionConstants.SPAN_ID, spanID);
            }
        }

        return txnDetail;
    }

    private void addRequestHeaders(BaseTransaction txn, Map headerMap) {
        addHeaders(txn, headerMap, requestHeaderKeys, REQUEST_HEADERS_PROPERTY_PREFIX);
    }

    private void addResponseHeaders(BaseTransaction txn, Map headerMap) {
        addHeaders(txn, headerMap, responseHeaderKeys, RESPONSE_HEADERS_PROPERTY_PREFIX);
    }

    private void addHeaders(BaseTransaction txn, Map headerMap, String[] headerKeys, String propertyPrefix) {
        for (String headerName : headerKeys) {
            headerName = headerName.trim();
            if(!headerName.isEmpty()) {
                String headerValue = AConversionTools.getTransactionProperty(txn, propertyPrefix+headerName, false);
                if(!headerValue.isEmpty())
                    headerMap.put(headerName, headerValue);
            }
        }
    }
}
